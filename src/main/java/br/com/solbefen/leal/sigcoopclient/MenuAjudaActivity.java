/*
 * Shows a help menu whose buttons each play a key-click sound and then leave this screen. Three of
 * them open another activity first: the password reminder, the password change or the about
 * screen. The cancel button only closes. Leaving by finish() keeps this menu off the back stack
 * behind the screen it opened.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;

@SuppressLint("NewApi")
public class MenuAjudaActivity extends Activity {

	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	private MediaPlayer soundTeclado;

	@Override
	@SuppressLint({ "NewApi", "InlinedApi" }) 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_ajuda);
		getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		@SuppressWarnings("unused")
		SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
		// The click player lives as long as the activity. It is created here and released in
		// onDestroy, and every button handler starts it before acting.
		soundTeclado = MediaPlayer.create(this, R.raw.teclado);
		
		findViewById(R.id.BtnMenuEsqueceu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuAjudaActivity.this,LembrarSenhaActivity.class);
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMenuTrocarSenha).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuAjudaActivity.this,AlterarSenhaActivity.class);
				startActivity(it);
				finish();
			}
		});

		
		findViewById(R.id.BtnMenuSobre).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				Intent it = new Intent(MenuAjudaActivity.this,SobreActivity.class);
				startActivity(it);
				finish();
			}
		});


		findViewById(R.id.BtnMenuCancelarAjuda).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				finish();
			}
		});


	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		super.onDestroy();
	}
}
