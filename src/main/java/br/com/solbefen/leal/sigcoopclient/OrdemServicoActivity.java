/*
 * Presents a small form for an address number, an address complement and notes, prefilled from
 * values stored in shared preferences, and hands the entered values back to the calling activity.
 * Salvar returns the edited text and Limpar returns empty strings, both as RESULT_OK under the
 * same three extra keys, so the caller cannot tell them apart by result code. The form does not
 * write the preferences itself. While it is open it also holds a partial wake lock, released in
 * onDestroy.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

public class OrdemServicoActivity extends AppCompatActivity  {

	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	private SharedPreferences prefs;
	private String mNrEndereco;
	private String mTxtComplEndereco;
	private String mTxtObs;
	private EditText mNrEnderecoView;
	private EditText mComplEnderecoView;
	private EditText mObsView;

	private MediaPlayer soundTeclado;
	private WakeLock wakeLock;
	
	private static ProgressDialog dialog;

	@SuppressLint({"NewApi", "InlinedApi", "Wakelock"}) 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The screen is kept on while this form is open. A partial wake lock is also acquired
		// here, and onDestroy releases it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running even if the screen turns off. It is acquired
		// once here and released once in onDestroy, so each acquire is matched.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();

        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME);
        }
		
		soundTeclado = MediaPlayer.create(this, R.raw.teclado);
		prefs = getSharedPreferences(PREFS_PRIVATE,MODE_PRIVATE);
		// Missing keys give empty fields.
		mNrEndereco			= prefs.getString("NrEndereco","");
		mTxtComplEndereco	= prefs.getString("TxtComplEndereco",""); 
		mTxtObs				= prefs.getString("TxtObs","");
		mNrEnderecoView 	= (EditText) findViewById(R.id.NrEndereco);
		mComplEnderecoView 	= (EditText) findViewById(R.id.TxtComplEndereco);
		mObsView 			= (EditText) findViewById(R.id.TxtObs);
		mNrEnderecoView.setText(mNrEndereco);
		mComplEnderecoView.setText(mTxtComplEndereco);
		mObsView.setText(mTxtObs);
		
        findViewById(R.id.BtnSalvar).setOnClickListener(
            new OnClickListener() {
                @Override
				public void onClick(View view) {
		            soundTeclado.start();
			        Salvar();
			    } 
		    } );

        findViewById(R.id.BtnLimpar).setOnClickListener(
        		new OnClickListener() {
        			@Override
        			public void onClick(View view) {
        				soundTeclado.start();
        				Limpar();
        			} 
        		} );

    }

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		wakeLock.release();
		super.onDestroy();
	}

	// Back is ignored; the screen is left only through Salvar or Limpar
	@Override
	public void onBackPressed() {
	}
	
	void Salvar() {
		try {
			// The fields are read at click time, so whatever is typed is returned, including empty
			// text.
			mNrEndereco 		= mNrEnderecoView.getText().toString();
			mTxtComplEndereco 	= mComplEnderecoView.getText().toString();
			mTxtObs 			= mObsView.getText().toString();
			Intent it = new Intent();
			it.putExtra("NrEndereco", mNrEndereco);
		    it.putExtra("TxtComplEndereco", mTxtComplEndereco);
		    it.putExtra("TxtObs", mTxtObs);
		    // setResult reaches only a caller that started this activity for a result, and finish
		    // delivers it.
		    setResult(RESULT_OK, it);
			finish();
		}
		catch (Exception e) {
		}
	}

	void Limpar() {
		try {
			mNrEndereco 		= "";
			mTxtComplEndereco 	= "";
			mTxtObs 			= "";
			mNrEnderecoView.setText(mNrEndereco);
			mComplEnderecoView.setText(mTxtComplEndereco);
			mObsView.setText(mTxtObs);
			// The result carries empty strings rather than leaving the keys out, so the caller
			// reads each extra as "" instead of null.
			Intent it = new Intent();
			it.putExtra("NrEndereco", mNrEndereco);
		    it.putExtra("TxtComplEndereco", mTxtComplEndereco);
		    it.putExtra("TxtObs", mTxtObs);
		    setResult(RESULT_OK, it);
			finish();
		}
		catch (Exception e) {
		}
	}
	
}
