package br.com.solbefen.leal.sigcoopclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Abertura: mostra a arte do título e abre a tela de login. O login automático é decidido lá,
 * pela pref "tela" ("L" quando se volta do login para cá).
 */
public class SplashActivity extends AppCompatActivity {

    private static final int TEMPO_SPLASH = 2000;
    private final Handler handler = new Handler();

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        handler.postDelayed(runnable, TEMPO_SPLASH);
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(runnable);
        finish();
    }
}
