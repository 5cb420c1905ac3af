/*
 * Shows a read-only fare summary. The origin, destination and price strings arrive as the extras
 * txtNmOrigem, txtNmDestino and txtVlPreco and are copied unchanged into the text views with the
 * same ids. The close button plays the key click and finishes.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Mostra a tarifa estimada por MapaDestinoActivity: partida, destino e preço.
 */
public class SalesActivity extends AppCompatActivity {

    private MediaPlayer soundTeclado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        // No parsing or formatting happens here, so the caller must send the price already
        // formatted for display.
        Intent it = getIntent();
        ((TextView) findViewById(R.id.txtNmOrigem)).setText(it.getStringExtra("txtNmOrigem"));
        ((TextView) findViewById(R.id.txtNmDestino)).setText(it.getStringExtra("txtNmDestino"));
        ((TextView) findViewById(R.id.txtVlPreco)).setText(it.getStringExtra("txtVlPreco"));

        // Closing only finishes; no result is set, because this screen returns nothing to its
        // caller.
        findViewById(R.id.BtnFecharPreco).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                finish();
            }
        });
    }
}
