/*
 * Lets the client whose code is stored in SharedPreferences change their password. The send button
 * validates the three fields, and when they pass and a network is connected, an AsyncTask calls
 * Cliente.AlterarSenha with the old and new passwords off the UI thread. On a response of "1" the
 * new password is written back to the preferences and the screen closes. mAuthTask is the guard
 * that keeps a second request from starting, and onPostExecute and onCancelled clear it and
 * restore the form. Otherwise a dialog picks its message from the client code and the response.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Cliente;

@SuppressLint("NewApi")
public class AlterarSenhaActivity extends AppCompatActivity {

	private SharedPreferences prefs;
	/**
	 * Name of the private preferences file that supplies cod_cliente and receives the updated
	 * password.
	 */
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";

	// UI references.
	private EditText mPasswordOldView;
	private EditText mPasswordNewView;
	private EditText mPasswordOkView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private String mCdCliente;
	private String mPasswordNew;
	private String mPasswordOk;
	private String mPasswordOld;
    private String mResp;
	
	/**
	 * Keypress sound for the send button and the dialog's close button; created in onCreate and
	 * released in onDestroy.
	 */
	private MediaPlayer soundTeclado;
	
	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alterar_senha);
		
		// Keeps the soft keyboard hidden when the screen opens, so it doesn't cover the form on
		// entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = getSupportActionBar();
		
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }
		
		soundTeclado = MediaPlayer.create(this, R.raw.teclado);		
		
		prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

		// Falls back to "-2" when nothing is stored; a value not above zero makes the task skip
		// the server call and report failure.
		mCdCliente = prefs.getString("cod_cliente", "-2");
		
		// Set up the login form.
		mPasswordOldView = (EditText) findViewById(R.id.password_old);
		
		// Set up the login form.
		mPasswordNewView = (EditText) findViewById(R.id.password_new);
		mPasswordOkView = (EditText) findViewById(R.id.password_ok);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.btn_enviar).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					soundTeclado.start();
					attemptEnviar();

				}
			});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	/**
	 * Back is ignored, so the screen closes through the action bar's up button (finish) or after a
	 * successful change.
	 */
	@Override
	public void onBackPressed() {
		// Botão voltar desativado nesta tela
		return;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	finish();
		        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Validates the password change form and, if valid, sends the change.
	 * If there are form errors (missing fields, short password, mismatch),
	 * the errors are presented and nothing is sent.
	 */
	private void attemptEnviar() {
		// A task is already running; a second tap during the progress view would otherwise start a
		// duplicate request.
		if (mAuthTask != null) {
			return;
		}
		
		try{

		// Reset errors.
		mPasswordOldView.setError(null);
		mPasswordNewView.setError(null);
		mPasswordOkView.setError(null);

		// Store values at the time of the attempt.
		mPasswordOld= mPasswordOldView.getText().toString();
		mPasswordNew= mPasswordNewView.getText().toString();
		mPasswordOk= mPasswordOkView.getText().toString();

		boolean cancel = false;
		View focusView = null;
		// Check for valid passwords.
		
		if (TextUtils.isEmpty(mPasswordOld) && !cancel) {
			mPasswordOldView.setError(getString(R.string.error_field_required));
			 focusView = mPasswordOldView;
			 cancel = true;	
		}		
		
		if (TextUtils.isEmpty(mPasswordNew) && !cancel) {
			mPasswordNewView.setError(getString(R.string.error_field_required));
			 focusView = mPasswordNewView;
			 cancel = true;	
		}
		else if (mPasswordNew.length() < 4 && !cancel) {
			mPasswordNewView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordNewView;
			cancel = true;
		}		

		if (TextUtils.isEmpty(mPasswordOk) && !cancel) {
			mPasswordOkView.setError(getString(R.string.error_field_required));
			focusView = mPasswordOkView;
			cancel = true;				
		}
		else if (!mPasswordNew.equals(mPasswordOk) && !cancel) {
			mPasswordOkView.setError(getString(R.string.error_invalid_password_new));
			focusView = mPasswordOkView;
			cancel = true;
		}
				
		if (cancel) {
			// There was an error; don't send and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			if (ValidaConnection()) {
				// Show a progress spinner, and kick off a background task to send the password change.
				mLoginStatusMessageView.setText(R.string.login_progress_alterar_senha);
				showProgress(true);
				mAuthTask = new UserLoginTask();
				// From HONEYCOMB on, execute runs tasks one at a time on a shared executor, so the
				// thread pool is used to avoid waiting behind other AsyncTasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}else{
					mAuthTask.execute((Void) null);
				}
			} else {
			Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
			}
		}
		}catch(Exception e){}
	}

	/**
	 * Running password change task, or null when none is running.
	 */
	private UserLoginTask mAuthTask = null;

	/**
	 * Shows the progress UI and hides the form.
	 */
	private void showProgress(final boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	   /**
	    * Returns true as soon as any network reports CONNECTED, walking getAllNetworks on LOLLIPOP
	    * and later and getAllNetworkInfo before it. Any exception ends in false.
	    */
	   private boolean ValidaConnection() {
		   try{
			   
			   ConnectivityManager oConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			       Network[] networks = oConn.getAllNetworks();
			       NetworkInfo networkInfo;
			       for (Network mNetwork : networks) {
			           networkInfo = oConn.getNetworkInfo(mNetwork);
			           if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			        	   return true;
			           	}
			       }
			   }else {
			       if (oConn != null) {
			           NetworkInfo[] networkInfo = oConn.getAllNetworkInfo();
			           if (networkInfo != null)
			               for (NetworkInfo anInfo : networkInfo)
			                   if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
			                	   return true;
			                   }
			       }                      
			   }
		   }catch(Exception e){}
	       return false;
	   }


	/**
	 * Asynchronous task that sends the password change.
	 */
	private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
		   Boolean Flag = true;

		   try{
			   // Starts as false so every path that doesn't receive "1" reports failure.
			   Flag = false;
			   if (Integer.parseInt(mCdCliente)>0){
				Cliente oCli = new Cliente(mCdCliente);
				   oCli.AlterarSenha(mPasswordOld,mPasswordNew);
				   mResp = oCli.getCdResp();
				   // Only "1" counts as success; mResp is kept so onPostExecute can choose the
				   // message, where "-1" shows "Senha inválida.".
				   Flag =  (mResp.equals("1"))?true:false;
			   }
			   if (Flag){
				   //Atualiza a senha salva
					SharedPreferences.Editor editor = prefs.edit();
					// Saves mPasswordOk, which equals mPasswordNew after validation, so the saved
					// password matches the new one.
					editor.putString("password", mPasswordOk);
					editor.apply();
			   }
		   }catch(Exception e){
			   // A response of "0" leads to the generic retry message unless the client code is
			   // "0".
			   mResp = "0";
			   Flag = false;
		   }
			return Flag;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the guard first lets the user try again after a failure.
			mAuthTask = null;
			showProgress(false);
			if (success) {
				Toast.makeText(AlterarSenhaActivity.this,"Gravação da senha realizada com sucesso.",Toast.LENGTH_LONG).show();				
				finish();
			} else {
				 AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AlterarSenhaActivity.this, R.style.dialogStyle));
				 alt.setIcon (android.R.drawable.ic_dialog_alert);
				 alt.setTitle ("Atenção");
				 alt.setNeutralButton ("Fechar", new android.content.DialogInterface.OnClickListener () {
				 @Override
				 public void onClick (DialogInterface dialogInterface, int i) {
					 soundTeclado.start();
		     }  });		           
				 // A client code of "0" gets its own message; the task never calls the server for
				 // it, since it requires a code above zero.
				 if (mCdCliente.equals("0")){
					 alt.setMessage("Cliente não cadastrado.");				               
				  }else{
					  if ("-1".equals(mResp))
						  alt.setMessage("Senha inválida.");
					  else
						  alt.setMessage("Falha no envio. Por favor, tente de novo.");				               				               
				  }
	            alt.show();
				
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}
	

	@Override
	protected void onDestroy() {
		// Frees the MediaPlayer created in onCreate; it must not be started after this.
		soundTeclado.release();
		super.onDestroy();
	}
}
