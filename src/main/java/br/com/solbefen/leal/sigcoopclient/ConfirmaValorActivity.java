/*
 * Shows a ride value passed in the "VlCorrida" extra and loops a chat sound until the user reacts.
 * The change button stops the sound and enables the field for editing. The confirm button returns
 * the field's text as "vl_corrida" with RESULT_OK, so callers must read that lowercase key. Back
 * is ignored, so this screen never returns a result through the back button.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

@SuppressLint("NewApi")
public class ConfirmaValorActivity extends Activity {
    // Chave do cache para salvar local
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";

    // Dados do Player Activity
    private MediaPlayer soundTeclado;
    private MediaPlayer soundChat;
    EditText mVlCorridaView;

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirma_valor);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        soundChat = MediaPlayer.create(this, R.raw.chat);
        soundChat = MediaPlayer.create(this, R.raw.chat);
        soundChat.start();
        // The loop runs until either button turns it off and stops playback.
        soundChat.setLooping(true);

        mVlCorridaView = findViewById(R.id.VlCorrida);

        findViewById(R.id.BtnAlterarValor).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        soundChat.setLooping(false);
                        soundChat.stop();
                        soundTeclado.start();
                        // Only enables the field; the value is returned only when the confirm
                        // button is pressed.
                        mVlCorridaView.setEnabled(true);
                    }
                });

        findViewById(R.id.BtnConfirmarValor).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        soundChat.setLooping(false);
                        soundChat.stop();
                        soundTeclado.start();
                        // Returns the current field text, edited or not.
                        setResult(RESULT_OK, new Intent().putExtra("vl_corrida", mVlCorridaView.getText().toString()));
                        finish();
                    }
                });

        Intent it = getIntent();

        // A missing extra gives null and leaves the field empty.
        if(it != null)
            mVlCorridaView.setText(it.getStringExtra("VlCorrida"));
    }

    @Override
    protected void onDestroy() {
        soundTeclado.release();
        soundChat.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Voltar desabilitado: o valor deve ser confirmado ou alterado
    }
}
