/*
 * Shows a card-payment authorization screen for the service order whose id and year are read from
 * shared preferences, and keeps it current by polling the server. OSTask loads the order in the
 * background, then on the UI thread fills the vehicle, brand, card number and value fields. When
 * the value or authorization number changes, it opens a value-confirmation screen or a
 * looping-sound alert, and for some billing codes it jumps to the rating screen. CartaoTask sends
 * either a chat confirmation of the authorization or the confirmed fare value, chosen by whether
 * mNrAutorizacao is empty. Each task field is set on start and cleared in onPostExecute or
 * onCancelled, so a request made while one runs is dropped.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Chat;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;

@SuppressLint("NewApi")
public class AutorizacaoCCActivity extends AppCompatActivity {

	/**
	 * Preferences file holding "cdos" and "num_ano", the current order's id and year.
	 */
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";

	/**
	 * Request codes: RETORNO_OS for the credit card screen, RETORNO_VL for the value confirmation
	 * screen, both handled in onActivityResult.
	 */
	private static final int RETORNO_OS = 1;
	private static final int RETORNO_VL = 6;
	private static final int REQUEST_PERMISSION_CALL_PHONE = 4;
	/**
	 * Static, so it is shared by every instance of this screen. It blocks a second CALL_PHONE
	 * request while one is pending and is reset when the result arrives.
	 */
	private static boolean FlagPermission = true;

	/**
	 * "-1" when preferences hold no order; both tasks check this before any server call.
	 */
	private String mCdOS;
	private String mNumAno;
	private String mVTR;
	/**
	 * Raw document number from the order, reformatted in place into dotted groups after each
	 * fetch.
	 */
	private String mNumeroCartao;
	/**
	 * Billing code from the order, used to pick the brand label and to decide whether card
	 * authorization is skipped.
	 */
	private String mCdCobranca;
	private String mNrAutorizacao;
	/**
	 * Authorization number from the last order fetch ("null" when none); mNrAutorizacao holds the
	 * one a send confirms.
	 */
	private String mNrAutorizacaoOS;
	/**
	 * Value returned by the confirmation screen; CartaoTask sends it when no authorization number
	 * is given.
	 */
	private String mVlCorrida;
	/**
	 * Order value as text; "0,00" is treated as no value to confirm.
	 */
	private String mVlCartao;
	private Boolean mIndNaoAutorizado;

	private Button mBtnCartaoView;
	private Button mBtnConfirmaView;
	private EditText mTxtVTRView;
	private EditText mNmBandeiraView;
	private EditText mNumeroCartaoView;
	private EditText mNrAutorizacaoView;
	private EditText mVlCartaoView;

	private MediaPlayer soundTeclado;
	private MediaPlayer soundChat;
	private PowerManager.WakeLock wakeLock;

	private CartaoTask mCartaoTask = null;
	private OSTask mOSTask = null;

	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	private Runnable runnable;
	private final Handler handler = new Handler();

	private SharedPreferences prefs;
	private MenuItem refreshMenuItem;

	@SuppressLint({ "NewApi", "InlinedApi", "Wakelock" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autorizacao);

		// Both players are created once; soundChat is replaced by a new player each time an alert
		// plays.
		soundTeclado = MediaPlayer.create(this, R.raw.teclado);
		soundChat = MediaPlayer.create(this, R.raw.chat);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final PowerManager pm =  (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is acquired without a timeout and released in onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
		}

		prefs = this.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

		// "-1" default marks that no order is stored.
		mCdOS = prefs.getString("cdos", "-1");
		mNumAno = prefs.getString("num_ano", "-1");

		EditText mNrOSView = (EditText) findViewById(R.id.NrOS);
		mTxtVTRView = (EditText) findViewById(R.id.txtVTR);
		mNmBandeiraView = (EditText) findViewById(R.id.NmBandeira);
		mNumeroCartaoView = (EditText) findViewById(R.id.NumeroCartao);
		mNrAutorizacaoView = (EditText) findViewById(R.id.NrAutorizacao);
		mVlCartaoView = (EditText) findViewById(R.id.VlCartao);

		String txtHint = "O.S.: " + mCdOS + "/" + mNumAno;
		mNrOSView.setText(txtHint);
		// mNumeroCartao is still null before the first fetch, so the field starts empty.
		mNumeroCartaoView.setText(mNumeroCartao);
		// Both fields start empty because OSTask detects new data by comparing the server value
		// with the field text, so the first fetch always counts as a change.
		mNrAutorizacaoView.setText(null);
		mVlCartaoView.setText(null);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		mBtnCartaoView = (Button) findViewById(R.id.BtnCartao);
		// Hidden until a fetch reports the card as not authorized.
		mBtnCartaoView.setVisibility(View.GONE);
		mBtnCartaoView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				soundTeclado.start();
				CartaoCredito();
			}
		});

		mBtnConfirmaView = (Button) findViewById(R.id.BtnConfirma);
		mBtnConfirmaView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				soundTeclado.start();
				// The refusal text in the field is no authorization: with it, the fare is sent.
				ConfirmaCartao(mBtnCartaoView.getVisibility() == View.VISIBLE ? "" : mNrAutorizacaoView.getText().toString());
			}
		});
		// Fetch once right away, then every 10 s. The runnable reposts itself and is removed when
		// the screen opens the rating screen or is destroyed.
		ConsultaValor();

		runnable = new Runnable() {
			@Override 
			public void run() {
				ConsultaValor();
				handler.postDelayed(this, 10000);
			}
		};
		handler.postDelayed(runnable, 10000);
	}

	/**
	 * Starts OSTask unless one is still running. Offline, it shows a toast and skips this round;
	 * the next poll tries again. Any exception is swallowed.
	 */
	private void ConsultaValor() {
		if (mOSTask == null) {
			try {
				if (ValidaConnection()) {
					mOSTask = new OSTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The thread pool executor lets OSTask and CartaoTask run side by side
						// instead of waiting on the default serial executor.
						mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						mOSTask.execute((Void) null);
					}
				} else {
					Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Opens the card screen with the billing code; an OK result comes back as RETORNO_OS.
	 */
	private void CartaoCredito() {
		Intent it = new Intent(this, CartaoCreditoActivity.class);
		it.putExtra("CdCobranca", mCdCobranca);
		it.putExtra("CdResp", "1");
		startActivityForResult(it, RETORNO_OS);
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling runnable from reposting before the wake lock and players are released.
		handler.removeCallbacks(runnable);
		wakeLock.release();
		soundTeclado.release();
		soundChat.release();
		super.onDestroy();
	}

	/**
	 * Back is disabled, so the screen closes only through the finish calls in the two tasks.
	 */
	public void onBackPressed() {
		//Disable back button
	}

	/**
	 * Resetting the flag lets a later call ask again. On grant, LigarSede runs again, now finds
	 * the permission and dials.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION_CALL_PHONE) {
			FlagPermission = true;
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LigarSede();
			}
		}
	}

	/**
	 * Looks the code up in BandeiraValues and shows the label at the same index in Bandeira, so
	 * the two arrays must be parallel. With no match, pos stays 0 and the first label is shown. A
	 * code found at index 2, for example, shows Bandeira[2].
	 */
	private void SetFormaPagto(String mCdBandeira) {
		String[] Bandeira;
		String[] BandeiraValues;

		Bandeira = getResources().getStringArray(R.array.Bandeira);
		BandeiraValues = getResources().getStringArray(R.array.BandeiraValues);

		if (mCdBandeira != null) {
			int i;
			Integer pos = 0;
			for(i=0;i<BandeiraValues.length;i++) {
				if (BandeiraValues[i].equals(mCdBandeira)) {
					pos = i;
					break;
				}
			}
			mNmBandeiraView.setText(Bandeira[pos]);
		}
	}

	/**
	 * With an authorization number given this confirms it via chat; with an empty one it sends the
	 * fare value. Does nothing while a previous send is still running.
	 */
	private void ConfirmaCartao(String nrAutorizacao) {
		if (mCartaoTask == null) {
			try {
				// Stored before the task starts, because CartaoTask reads it both in the
				// background and in onPostExecute. Unlike ConsultaValor, nothing is shown when
				// offline.
				mNrAutorizacao = nrAutorizacao;
				if (ValidaConnection()) {
					mCartaoTask = new CartaoTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mCartaoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						mCartaoTask.execute((Void) null);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RETORNO_OS == requestCode && resultCode == Activity.RESULT_OK) {
			// Clearing the field lets the next poll treat any authorization number, or a standing
			// refusal, as new and alert again.
			mNrAutorizacaoView.setText(null);
			mBtnCartaoView.setVisibility(View.GONE);
		}
		if (RETORNO_VL == requestCode && resultCode == Activity.RESULT_OK) {
			try {
				// The value confirmed on that screen is kept and sent at once through the
				// empty-authorization branch of CartaoTask.
				mVlCorrida = data.getStringExtra("vl_corrida");
				ConfirmaCartao("");
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_vtr, menu);
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case R.id.menuCall:
			LigarSede();
			ret = true;
			break;
		case R.id.menuChat:
			Chat();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void Chat() {
		startActivity(new Intent(this, ChatActivity.class).putExtra("IndSentido", "S"));
	}

	/**
	 * On M and above without permission, this only asks for it, once while FlagPermission is set,
	 * and the call is placed later from onRequestPermissionsResult. Below M the permission is
	 * granted at install, so it dials directly. Errors are swallowed.
	 */
	private void LigarSede() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
					if(FlagPermission) {
						FlagPermission = false;
						ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE);
					}
				} else {
					Intent i = new Intent(Intent.ACTION_CALL);
					String p = "tel:" + getString(R.string.phone_number);
					i.setData(Uri.parse(p));
					startActivity(i);
				}
			} else {
				Intent i = new Intent(Intent.ACTION_CALL);
				String p = "tel:" + getString(R.string.phone_number);
				i.setData(Uri.parse(p));
				startActivity(i);
			}
		} catch (Exception ignore) {
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	private boolean ValidaConnection() {
		boolean Flag = false;
		NetworkInfo info;
		try {
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks;
				networks = conn.getAllNetworks();
				for (Network mNetwork : networks) {
					info = conn.getNetworkInfo(mNetwork);
					if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
						Flag = true;
						break;
					}
				}
			} else {
				NetworkInfo[] infos;
				infos = conn.getAllNetworkInfo();
				if (infos != null) {
					for (NetworkInfo anInfo : infos) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							Flag = true;
							break;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return Flag;
	}

	private class OSTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Shows a spinner in the refresh item during the fetch; onPostExecute and
					// onCancelled restore it.
					MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progressbar);
					MenuItemCompat.expandActionView(refreshMenuItem);
				} else {
					refreshMenuItem.setIcon(R.drawable.ativo_dados);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean Flag;
			try {
				if (!mCdOS.equals("-1")) {
					OrdemServico oOS = new OrdemServico(mCdOS, mNumAno);
					if (oOS != null) {
						if (oOS.getCdVTR() != null) {
							mVTR = oOS.getCdVTR() + " - " + oOS.getNomPrimeiro();
						}
						mCdCobranca = oOS.getCdCobranca();
						mNumeroCartao = oOS.getNumDocumento();
						mNrAutorizacaoOS = oOS.getNumAutorizacao();
						mIndNaoAutorizado = oOS.getIndNaoAutorizado();
						mVlCartao = oOS.getVlOS();
					}
				}
				Flag = true;
			} catch (Exception e) {
				Flag = false;
			}
			return Flag;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so the next poll can start even if the handling below throws.
			mOSTask = null;
			if (refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				} else {
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}
			if (success) {
				try {
					if (mVTR != null) {
						mTxtVTRView.setText(mVTR);
					}
					if (mNumeroCartao != null) {
						// Groups the digits in fours, e.g. "1234567812345678" becomes
						// "1234.5678.1234.5678". Any exception here ends the whole block through
						// the catch below.
						mNumeroCartao = mNumeroCartao.substring(0, 4) + "."
								+ mNumeroCartao.substring(4, 8) + "."
								+ mNumeroCartao.substring(8, 12) + "."
								+ mNumeroCartao.substring(12, mNumeroCartao.length());
						mNumeroCartaoView.setText(mNumeroCartao);
					}
					if (!mVlCartao.equals("0,00")) {
						// Opens the confirmation screen only when the value differs from the
						// field, so the same value on later polls does not reopen it.
						if (!(mCdOS.equals("-1")) && !mVlCartao.equals(mVlCartaoView.getText().toString())) {
							mVlCartaoView.setText(mVlCartao);
							Intent it = new Intent(AutorizacaoCCActivity.this, ConfirmaValorActivity.class);
							it.putExtra("VlCorrida", mVlCartao);
							startActivityForResult(it, RETORNO_VL);
						}
					}
					if (mCdCobranca != null) {
						SetFormaPagto(mCdCobranca);
					}

					// The literal string "null" means the order has no authorization number.
					if (!mNrAutorizacaoOS.equals("null")) {
						if (!(mCdOS.equals("-1")) && !mNrAutorizacaoOS.equals(mNrAutorizacaoView.getText().toString())) {
							mNrAutorizacaoView.setText(mNrAutorizacaoOS);

							// The previous player may have been stopped, and a stopped MediaPlayer
							// needs prepare before it can start again, so a fresh one is created.
							// It loops until the dialog button is pressed.
							soundChat.release();
							soundChat = MediaPlayer.create(AutorizacaoCCActivity.this, R.raw.chat);
							soundChat.start();
							soundChat.setLooping(true);

							AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AutorizacaoCCActivity.this, R.style.dialogStyle));
							alt.setIcon(android.R.drawable.ic_dialog_alert);
							alt.setTitle("Atenção");
							alt.setMessage("AUTORIZAÇÃO NO.: " + mNrAutorizacaoOS);
							alt.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									soundChat.setLooping(false);
									soundChat.stop();
									// Sends the number shown in the field, so CartaoTask takes the
									// chat confirmation branch.
									ConfirmaCartao(mNrAutorizacaoView.getText().toString());
								}
							});
							alt.show();
						}
					}
					if (mIndNaoAutorizado) {
						if (!mCdOS.equals("-1")) {
							if (mIndNaoAutorizado) {
								// Only an empty field triggers the refusal text and alert, so it
								// fires once until the field is cleared again.
								if (mNrAutorizacaoView.getText().toString().length() == 0) {
									mNrAutorizacaoView.setText("NÃO AUTORIZADO.");
									mBtnCartaoView.setVisibility(View.VISIBLE);

									soundChat.release();
									soundChat = MediaPlayer.create(AutorizacaoCCActivity.this, R.raw.chat);
									soundChat.start();
									soundChat.setLooping(true);

									AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AutorizacaoCCActivity.this, R.style.dialogStyle));
									alt.setIcon(android.R.drawable.ic_dialog_alert);
									alt.setTitle("Atenção");
									alt.setMessage("NÃO AUTORIZADO.");
									alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											soundChat.setLooping(false);
											soundChat.stop();
										}
									});
									alt.show();
								}
							}
						}
					}
					if (!mCdOS.equals("-1")) {
						// For these billing codes no card authorization is needed. Polling stops,
						// and the flow moves straight to the rating screen.
						if (mCdCobranca.equals("1") || mCdCobranca.equals("2") || mCdCobranca.equals("3")
								|| mCdCobranca.equals("11")) {
							handler.removeCallbacks(runnable);
							Intent it = new Intent(AutorizacaoCCActivity.this, AvaliacaoActivity.class);
							startActivity(it);
							AutorizacaoCCActivity.this.finish();
						}
					}
				} catch (Exception ignored) {
				}
			} else {
				// On failure without an order the screen closes; with an order the next poll
				// retries.
				if (mCdOS.equals("-1")) {
					AutorizacaoCCActivity.this.finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mOSTask = null;
			if (refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				} else {
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}
		}
	}

	private class CartaoTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Message shown in the failure dialog.
		 */
		String txtMsgErro;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoginStatusMessageView.setText(R.string.login_progress_cartao_credito);
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false when no order is set, so nothing is sent and the failure dialog shows.
			Boolean Flag = false;
			try  {
				if (!mCdOS.equals("-1")) {
					if (!TextUtils.isEmpty(mNrAutorizacao)) {
						Chat oChat = new Chat(mCdOS, mNumAno);
						oChat.GravarChat("S", "CLIENTE CONFIRMA AUTORIZAÇÃO DO CARTÃO.", true);
						// Success only when the response code is "1".
						Flag = oChat.getCdResp().equals("1");
						txtMsgErro = "Erro no envio. Tente de novo.";
					} else {
						OrdemServico oOS = new OrdemServico();

						// Replaces each dot with a comma, e.g. "25.50" becomes "25,50".
						mVlCorrida = mVlCorrida.replaceAll("[.]", ",");

						oOS.GravarAlterarValor(mCdOS, mNumAno, mVlCorrida);

						Flag = oOS.getCdResp().equals("1");
						txtMsgErro = oOS.getTxtMsgErro();
					}
				}
			} catch (Exception e) {
				txtMsgErro = "Erro no envio. Tente de novo.";
			}
			return Flag;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so a new send is accepted as soon as this one ends.
			mCartaoTask = null;
			showProgress(false);
			if (success) {
				// Only a confirmed authorization leaves the screen; after a successful value send
				// the screen stays and polling goes on.
				if (!TextUtils.isEmpty(mNrAutorizacao)) {
					handler.removeCallbacks(runnable);

					Toast.makeText(AutorizacaoCCActivity.this, "Confirmação realizado com sucesso.", Toast.LENGTH_LONG).show();

					Intent it = new Intent(AutorizacaoCCActivity.this, AvaliacaoActivity.class);
					startActivity(it);
					AutorizacaoCCActivity.this.finish();
				}
			}else{
				if (!TextUtils.isEmpty(mNrAutorizacao)) {
					// Shows the confirm button again so the authorization can be resent.
					mBtnConfirmaView.setVisibility(View.VISIBLE);
				}
				AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AutorizacaoCCActivity.this, R.style.dialogStyle));
				alt.setIcon(android.R.drawable.ic_dialog_alert);
				alt.setTitle("Atenção");
				alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						soundTeclado.start();
					}
				});
				alt.setMessage(txtMsgErro);
				alt.show();
			}
		}

		@Override
		protected void onCancelled() {
			mCartaoTask = null;
			showProgress(false);
		}
	}
}
