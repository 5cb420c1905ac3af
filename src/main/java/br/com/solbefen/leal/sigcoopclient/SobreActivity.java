/*
 * Fills the about screen with the app name from string resources and a version line built from
 * "Versão " plus the versionName that PackageManager reports for this package. The close button
 * plays the key click and finishes.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Sobre: nome e versão do aplicativo.
 */
public class SobreActivity extends AppCompatActivity {

    private MediaPlayer soundTeclado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        ((TextView) findViewById(R.id.txtNomeApp)).setText(R.string.app_name);
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            String versao = "Versão " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txtVersaoApp)).setText(versao);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The screen sets no result and only finishes, returning to whichever screen opened it.
        findViewById(R.id.BtnFecharSobre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                finish();
            }
        });
    }
}
