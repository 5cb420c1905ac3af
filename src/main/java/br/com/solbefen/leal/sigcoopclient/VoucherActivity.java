/*
 * Screen where a customer confirms the voucher value of a service order (O.S.), whose number and
 * year come from shared preferences. onCreate fills the fields and runs ConsultaValor at once,
 * then again every 10 seconds through the Handler; each run starts an OSTask that reads the order
 * in the background. When the order's value differs from the one shown, the screen fills it in and
 * opens ConfirmaValorActivity; its result triggers ConfirmarVoucher, which starts a VoucheTask to
 * send the confirmation or the changed value. The mOSTask and mVoucheTask fields are non-null only
 * while a task runs, which stops a second one of the same kind from starting; the String fields
 * are written by doInBackground and read on the UI thread.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Chat;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;

@SuppressLint("NewApi")
public class VoucherActivity extends AppCompatActivity {

	private MediaPlayer soundTeclado;
	private SharedPreferences prefs;
	/**
	 * Name of the private preferences file from which onCreate reads the company, the user, the
	 * voucher password and the current O.S. number and year.
	 */
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";

	private EditText mTxtSenhaView;
	private EditText mTxtVTRView;
	private EditText mVlVoucherView;

	private Button mBtnConfirmaView;

	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	/**
	 * Null means no send is in progress; ConfirmarVoucher starts a task only then, and
	 * onPostExecute and onCancelled set it back to null.
	 */
	private VoucheTask mVoucheTask = null;
	/**
	 * Null means no lookup is running; ConsultaValor skips a poll while it is set, so lookups
	 * never overlap.
	 */
	private OSTask mOSTask = null;

	/**
	 * "-1" is the preferences default and means there is no order; both tasks skip their work and
	 * a failed lookup then closes the screen.
	 */
	private String mCdOS;
	private String mNumAno;
	private String mTxtSenhaVoucher;
	/**
	 * Text from the value field: ConfirmarVoucher turns "12,50" into "12.50", and VoucheTask turns
	 * it back into "12,50" before comparing.
	 */
	private String mVlVoucher;
	/** Value from the last O.S. lookup; mVlVoucher holds the one a send confirms. */
	private String mVlVoucherOS;
	/**
	 * Value returned by ConfirmaValorActivity under "vl_corrida"; VoucheTask compares it with
	 * mVlVoucher to decide what to send.
	 */
	private String mVlCorrida;
	private String mVTR;
	private String mCdCobranca;

	/**
	 * Request code for ConfirmaValorActivity; onActivityResult acts only on this code.
	 */
	private static final int RETORNO_VL=5;
	/**
	 * The Handler is created with the activity on the main thread, so the polling Runnable runs
	 * ConsultaValor and its Toast on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Acquired in onCreate and released in onDestroy, which keeps the CPU running so polling
	 * continues while the screen is open.
	 */
	private PowerManager.WakeLock wakeLock;

	@SuppressLint({"NewApi", "InlinedApi", "Wakelock"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher);

		soundTeclado = MediaPlayer.create(VoucherActivity.this, R.raw.teclado);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE); wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag"); wakeLock.acquire();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_USE_LOGO);
		}

		prefs = getSharedPreferences(PREFS_PRIVATE,	Context.MODE_PRIVATE);
		String mNmEmpresa = prefs.getString("nom_empresa", "NOME DA EMPRESA");
		String mNmUsuario = prefs.getString("nom_usuario", "USUÁRIO");

		// May be null when the key is absent; setText(null) then shows an empty field.
		mTxtSenhaVoucher = prefs.getString("senha_voucher", null);
		mCdOS = prefs.getString("cdos", "-1");
		mNumAno = prefs.getString("num_ano", "-1");

		EditText mNmEmpresaView = (EditText) findViewById(R.id.NmEmpresa);
		EditText mNmUsuarioView= (EditText) findViewById(R.id.NmUsuario);
		EditText mNrOSView = (EditText) findViewById(R.id.NrOS);
		mTxtSenhaView= (EditText) findViewById(R.id.TxtSenha);
		mTxtVTRView= (EditText) findViewById(R.id.txtVTR);
        mVlVoucherView = (EditText) findViewById(R.id.VlVoucher);

		mBtnConfirmaView = (Button) findViewById(R.id.BtnConfirma);
		mBtnConfirmaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundTeclado.start();
				ConfirmarVoucher();
			}
		});

		mNmEmpresaView.setText(mNmEmpresa);
		// With the preferences defaults this reads "O.S.: -1/-1".
		String txtHint="O.S.: " + mCdOS + "/" + mNumAno;
		mNrOSView.setText(txtHint);
		mTxtSenhaView.setText(mTxtSenhaVoucher);
		mNmUsuarioView.setText(mNmUsuario);
		// An empty field means the first lookup that returns a value other than "0,00" will differ
		// from it, fill it in and ask for confirmation.
		mVlVoucherView.setText(null);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		// The first lookup runs right away; the repeating one starts 10 seconds later.
		ConsultaValor();

		// Polls every 10 seconds for O.S. changes; it keeps rescheduling itself until removed
		// when the screen opens the rating screen or is destroyed.
		runnable = new Runnable() {
		     @Override 
		     public void run() { 
		    	 // Consulta o valor a cada 10 segundos
		    	 ConsultaValor();
		    	 handler.postDelayed(this, 10000);
		     } 
		};        
		handler.postDelayed(runnable, 10000);
	}
	
    @SuppressLint("NewApi")
	private void ConsultaValor(){
        if (mOSTask == null) {
        	try {
    			// Without a connection, no task starts and the next poll tries again.
    			if (ValidaConnection()){ //Confere a internet enquanto pode.
    				mOSTask = new OSTask();
    				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    					mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				}else{
    					mOSTask.execute((Void) null);
    				}
    			}else{
    			    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
    			}
        	} catch (Exception e) {   		
        	}    
    	} 
    }
    
    private Runnable runnable;
    
    private MenuItem refreshMenuItem;
	
	@Override 
	public void onBackPressed () {
		// Back is ignored, so the screen is left only through the finish calls after a lookup or a
		// send.
		return;
	}
	
	@Override 
	protected void onResume() { 
		super.onResume(); 
	} 

	@Override
	protected void onDestroy() {
		// The poll is removed first so it cannot fire on a destroyed activity; the wake lock and
		// the player are then released.
		handler.removeCallbacks(runnable);
		wakeLock.release();
		soundTeclado.release();
		super.onDestroy();
	}
	
	@Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// A cancelled confirmation leaves everything as it was and sends nothing.
		if (RETORNO_VL == requestCode && resultCode == Activity.RESULT_OK) {
			try {
				// If data is null this throws, and the empty catch drops the result without
				// sending.
				mVlCorrida = data.getStringExtra("vl_corrida");
				// The returned value is confirmed at once, without a second tap.
				ConfirmarVoucher();
			} catch (Exception e) {
			}
		}
	}
	
	private void ConfirmarVoucher(){
		// Taps while a send is running are ignored.
		if (mVoucheTask == null) {
			try{
				mVlVoucher = mVlVoucherView.getText().toString();
				mVlVoucher = mVlVoucher.replaceAll("[,]", ".");

				boolean cancel = false;
				// An empty field means no lookup has filled in a value yet, so the user is asked
				// to wait instead of sending.
				if (mVlVoucher.length() == 0) {
					cancel=true;
				}

				if (cancel)	{
					AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id){
							soundTeclado.start();
						}
					});
					alt.setMessage("Por favor, aguarde o valor.");
					alt.show();
				} else if (ValidaConnection()){
					mVoucheTask = new VoucheTask();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						mVoucheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						mVoucheTask.execute((Void) null);
					}

				}else{
					AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Atenção");
					alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id){
							soundTeclado.start();
						}
					});
					alt.setMessage("Perda de sinal de internet.");
					alt.show();
				}
			}catch(Exception e){
			}
		}
	}

    @Override 
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	getMenuInflater().inflate(R.menu.main_vtr, menu);
	        // Kept so OSTask can show progress on it; it stays null until the menu is created,
	        // which is why the tasks check for null.
	        refreshMenuItem = menu.findItem(R.id.action_refresh);
	        return true;
	    }

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menuCall:
				LigarSede();
			break;

			case R.id.menuChat:
				Chat();
			break;

			default:
				result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void Chat(){
	    // Opens the chat with "IndSentido" set to "S".
	    Intent psIntent = new Intent(this, ChatActivity.class).putExtra("IndSentido", "S");
	    startActivity(psIntent);
	}
	
	private void LigarSede(){
		Intent intent = new Intent(Intent.ACTION_CALL);
		String temp = "tel:" + getString(R.string.phone_number);
		intent.setData(Uri.parse(temp));
		// The call starts only if CALL_PHONE is already granted; otherwise nothing happens and no
		// permission is requested.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			startActivity(intent);
		}
	}

	/**
	 * Swaps the form for the status view; while shown, the confirm button cannot be tapped.
	 */
	private void showProgress(final boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED, using getAllNetworks on API 21 and
	 * later and getAllNetworkInfo before that; any exception gives false.
	 */
	private boolean ValidaConnection(){
        try{
 			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
 				for (Network mNetwork : conn.getAllNetworks()) {
 					NetworkInfo mNetworkInfo = conn.getNetworkInfo(mNetwork);
 					if (mNetworkInfo != null && mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
 						return true;
 					}
 				}
 			} else {
 		        NetworkInfo[] info = conn.getAllNetworkInfo();
 		        if (info != null) {   
 		            for (NetworkInfo anInfo : info) {
 		                if (anInfo.getState() == NetworkInfo.State.CONNECTED){
 		                    return true; 
 		                }
 		            }
 		        }         
 		     }
        }catch(Exception e){
        }
         return false;
	}
	
	
	/**
	 * Consulta em segundo plano os dados da O.S. (viatura, cobrança, senha e valor do voucher).
	 */
	private class OSTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {		
		 	super.onPreExecute();
		
			if (refreshMenuItem != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				    MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progressbar);
				    MenuItemCompat.expandActionView(refreshMenuItem);
				}
				else{
					refreshMenuItem.setIcon(R.drawable.ativo_dados);
				}
			}
		}
		
		@Override 
		protected Boolean doInBackground(Void... params) {			
			// True only when there is an order and building OrdemServico did not throw.
			Boolean Flag=false;
			try{	
				if (!mCdOS.equals("-1")) {
		            OrdemServico oOS = new OrdemServico(mCdOS,mNumAno);
		            if (oOS!=null) {
						if (oOS.getCdVTR()!=null){
							// Kept unchanged when the vehicle code is null, so the view keeps its
							// last value; the text is "<code> - <first name>".
							mVTR=oOS.getCdVTR() + " - " + oOS.getNomPrimeiro();
						}
						mCdCobranca=oOS.getCdCobranca();
						mTxtSenhaVoucher=oOS.getTxtSenhaVoucher();
						mVlVoucherOS=oOS.getVlOS();
		            }
		            Flag=true;
				}
			} catch(Exception e){//recebe exceção
			}
			return Flag;
		}		

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the next poll can start a new lookup.
			mOSTask = null;	
			
			if (refreshMenuItem != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				    MenuItemCompat.collapseActionView(refreshMenuItem);
				    MenuItemCompat.setActionView(refreshMenuItem, null);
				}
				else{
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}
	                    	
			if (success) {		
				try{
	              	if (mVTR!=null){
	              		mTxtVTRView.setText(mVTR);
	              	}

	              	if (mTxtSenhaVoucher!=null){
	              		mTxtSenhaView.setText(mTxtSenhaVoucher);
	              	}

	              	// Worked case: the lookup returns "25,00" and the field is empty, so the field
	              	// is set and confirmation opens; the next poll returns "25,00" again, which
	              	// equals the field, so nothing reopens.
	              	if(!mVlVoucherOS.equals("0,00") && !mCdOS.equals("-1") && !mVlVoucherOS.equals(mVlVoucherView.getText().toString())){
	              		mVlVoucherView.setText(mVlVoucherOS);
				        Intent it = new Intent(VoucherActivity.this, ConfirmaValorActivity.class);
				        it.putExtra("VlCorrida",mVlVoucherOS);
				        startActivityForResult(it, RETORNO_VL);
	              	}

		            // Billing codes 1, 2, 3 and 11 end the voucher flow from the poll itself: the
		            // poll stops and the rating screen replaces this one.
		            if (!mCdOS.equals("-1") && (mCdCobranca.equals("1")||mCdCobranca.equals("2")||mCdCobranca.equals("3")||mCdCobranca.equals("11"))) {
		            	handler.removeCallbacks(runnable);
		            	Intent it = new Intent(VoucherActivity.this, AvaliacaoActivity.class);
		            	startActivity(it);
		                finish();
		            }
			    } catch(Exception e){ //recebe exceção
			    }
			} else {
				// A failed lookup closes the screen when there is no order; with a real order it
				// is ignored and the next poll retries.
				if (mCdOS.equals("-1")){
				    finish();   	
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Cleared on cancel as well, or polling could never start a lookup again.
			mOSTask = null;
			
			if (refreshMenuItem != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				}
				else{
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}
		}
	}
	
	
	private class VoucheTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set in doInBackground and shown in the failure dialog.
		 */
		String txtMsgErro;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoginStatusMessageView.setText(R.string.login_progress_voucher);
			showProgress(true);
		}

		@Override 
		protected Boolean doInBackground(Void... params) {			
			Boolean Flag=false;
			try{	
				if (!mCdOS.equals("-1")) {
					mVlVoucher=mVlVoucher.replaceAll("[.]", ",");
					// If no confirmation result has arrived yet, mVlCorrida is null, this throws,
					// and the catch reports the generic send error.
					mVlCorrida=mVlCorrida.replaceAll("[.]", ",");

					// Same value: the confirmation is recorded as a chat message of type "V", and
					// response code "1" means success.
					if (mVlVoucher.equals(mVlCorrida)){ //não teve alteração
						Chat oChat = new Chat(mCdOS, mNumAno);
						oChat.GravarChat("V", "CLIENTE CONFIRMA O VALOR DO VOUCHER R$" + mVlVoucher,true);
						Flag=oChat.getCdResp().equals("1");
						txtMsgErro="Erro no envio. Tente de novo.";
					}else{ //houve a alteração
			            // Changed value: the value from ConfirmaValorActivity is written to the
			            // order; response code "1" means success, and any other code uses the
			            // order's error text.
			            OrdemServico oOS = new OrdemServico();
			            oOS.GravarAlterarValor(mCdOS, mNumAno,mVlCorrida);
			            
			            Flag=oOS.getCdResp().equals("1");
			            txtMsgErro=oOS.getTxtMsgErro();	// mensagem de erro
					}

				}
			} catch(Exception e){//recebe exceção
		        txtMsgErro="Erro no envio. Tente de novo.";
			}
			return Flag;
		}		

		@Override
		protected void onPostExecute(final Boolean success) {
			mVoucheTask = null;
			showProgress(false);
			
			if (success) {		
				// Polling stops before the rating screen replaces this one, so no lookup runs
				// after finish.
				handler.removeCallbacks(runnable);
		        
				Toast.makeText(VoucherActivity.this, "Confirmação realizado com sucesso.",	Toast.LENGTH_LONG).show();
				
	            Intent it = new Intent(VoucherActivity.this, AvaliacaoActivity.class);
	            startActivity(it);
	            finish();
			} else {
				// Shows the button again so the user can retry after the error.
				mBtnConfirmaView.setVisibility(View.VISIBLE);

				AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(VoucherActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                    }
                });            
                alt.setMessage(txtMsgErro);            
                alt.show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cleared and the form restored so a later tap can start a new send.
			mVoucheTask = null;
			showProgress(false);
		}
	}	

 }
