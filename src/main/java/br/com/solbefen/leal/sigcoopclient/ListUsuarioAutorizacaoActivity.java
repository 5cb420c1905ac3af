/*
 * Loads, in the background, the users a company account may authorize and lets the user pick one,
 * which is handed back to the calling screen as an activity result. onCreate reads the company
 * code and password from private preferences, wires the list and progress views, and starts the
 * first load through OSList; the refresh action repeats it. OSTask queries Empresa off the main
 * thread and keeps the JSON array in mVetAut, and onPostExecute turns it into list rows or a
 * warning dialog. mOSTask is non-null while a load runs, so extra refreshes are ignored until the
 * task finishes or is cancelled.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.adapters.UsuarioAdapter;
import br.com.solbefen.leal.sigcoop.classe.Empresa;
import br.com.solbefen.leal.sigcoop.classe.UsuarioListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ListUsuarioAutorizacaoActivity extends AppCompatActivity {

	/**
	 * Name of the preferences file holding the stored company code and password;
	 * ListVoucherMesAnteriorActivity reads the same file.
	 */
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";

	/**
	 * Key-click sound played on taps; created in onCreate and released in onDestroy.
	 */
	private MediaPlayer soundTeclado;

	private String mCdEmpresa;
	private String mPassword;
	/**
	 * Authorization rows from the server; written by doInBackground and read in onPostExecute only
	 * after a successful manager query.
	 */
	private JSONArray mVetAut;

	/**
	 * Running load, or null when idle; OSList starts a new one only when this is null, and both
	 * onPostExecute and onCancelled reset it.
	 */
	private OSTask mOSTask = null;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private ListView mListMsgView;
	/**
	 * Set when the options menu is inflated, so it may still be null when the first load starts
	 * from onCreate; that is why the task callbacks check it.
	 */
	private MenuItem refreshMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SharedPreferences prefs = getSharedPreferences(
				ListUsuarioAutorizacaoActivity.PREFS_PRIVATE,
				Context.MODE_PRIVATE);

		setContentView(R.layout.activity_lista);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// mDisplayOptions is a bitmask of display options you should
			// manipulate
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
		}

		soundTeclado = MediaPlayer.create(ListUsuarioAutorizacaoActivity.this,
				R.raw.teclado);

		// "-1" marks a missing value; doInBackground treats a company code of "-1" as a failure
		// without building an Empresa.
		mCdEmpresa = prefs.getString("empresa", "-1");
		mPassword = prefs.getString("password_empresa", "-1");

		mListMsgView = (ListView) findViewById(R.id.listViewPadrao);
		mListMsgView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				soundTeclado.start();
				// The adapter holds the UsuarioListView items built in onPostExecute, which is
				// what makes this cast match.
				UsuarioListView vo = (UsuarioListView) parent.getAdapter()
						.getItem(position);

				// The intent has no target class; it only carries the chosen user's fields back to
				// the activity that started this one for a result.
				Intent it = new Intent();
				it.putExtra("NmUsuario", vo.getNmUsuario());
				it.putExtra("TxtSenha", vo.getTxtSenha());
				it.putExtra("TxtCentroCusto", vo.getTxtCentroCusto());
				it.putExtra("IndGestor", vo.getIndGestor());
				setResult(RESULT_OK, it);
				// Finishing right after setResult delivers RESULT_OK and these four extras to the
				// caller.
				finish();
			}
		});

		mLoginStatusView = findViewById(R.id.ProgStatus);
		mLoginStatusMessageView = (TextView) findViewById(R.id.TxtStatusMessage);

		OSList();
	}

	// botao back
	@Override
	public void onBackPressed() {
		// Back does not return to the caller with a choice: it opens MenuMainActivity and closes
		// this screen without calling setResult.
		MenuConsulta();
	}

	private void MenuConsulta() {
		Intent it = new Intent(ListUsuarioAutorizacaoActivity.this,
				MenuMainActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_os, menu);
		// Kept so the task can swap the refresh icon for a spinner while a load runs.
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		return true;
	}

	// botao onde voltar com back
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean Retorno = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				soundTeclado.start();
				MenuConsulta();
				break;
			case R.id.action_refresh:
				OSList();
				break;
			default:
				Retorno = super.onOptionsItemSelected(item);
				break;
		}

		return Retorno;
	}

	/**
	 * Starts a load only when none is running and some network is connected; otherwise it shows a
	 * short toast about lost signal. The progress view replaces the list before the task starts.
	 */
	private void OSList() {
		if (mOSTask == null) {
			try {

				if (ValidaConnection()) {

					mLoginStatusMessageView.setText(R.string.carregrando_usuario);
					showProgress(true);
					mOSTask = new OSTask();

					// From Honeycomb on, executeOnExecutor with the thread pool runs the task in
					// parallel rather than on the shared serial executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {


						mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {

						mOSTask.execute((Void) null);
					}

				} else {
					Toast.makeText(
							ListUsuarioAutorizacaoActivity.this,
							"Perda de sinal de internet.",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {

			}
		}
	}

	private class OSTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set to "S" or "N" on every path where doInBackground returns true, so it has a value
		 * whenever onPostExecute sees success.
		 */
		private	String	indGestor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (refreshMenuItem != null) {
				// Show a spinner in the action bar; it is reset in
				// onPostExecute or onCancelled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.setActionView(refreshMenuItem,
							R.layout.action_progressbar);
					MenuItemCompat.expandActionView(refreshMenuItem);
				} else {
					refreshMenuItem.setIcon(R.drawable.ativo_dados);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false unless a branch below completes; an exception from Empresa leaves it
			// false, and the screen then shows the communication-failure toast.
			Boolean Flag = false;

			try {

				if (!mCdEmpresa.equals("-1")) {

					final Empresa oEmp = new Empresa(mCdEmpresa, mPassword);
					// A non-manager account counts as success but yields no list; onPostExecute
					// then shows a warning dialog instead of rows.
					if (!oEmp.getIndGestor().equals("S")) {
						indGestor 	= "N";
						Flag = true;

					} else {

						indGestor 	= "S";
						oEmp.MontarEmpresaAutorizacao();

						// Only response code "1" is accepted; any other code ends as a failure.
						if (oEmp.getCdResp().equals("1")) {
							mVetAut = oEmp.getVetJSON();
							Flag = true;

						} else {
							Flag = false;
						}
					}
				} else {
					Flag = false;
				}

			} catch (Exception e) {

			}

			return Flag;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that a refresh tapped from here on can start a new load.
			mOSTask = null;
			showProgress(false);

			if (refreshMenuItem != null) {
				// Reset the refresh action button
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				} else {
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}

			if (success) {
				// Reached only on success, when doInBackground has assigned indGestor.
				if (indGestor.equals("N")) {
					AlertDialog.Builder alt = new AlertDialog.Builder(
							new ContextThemeWrapper(
									ListUsuarioAutorizacaoActivity.this,
									R.style.dialogStyle));
					alt.setIcon(android.R.drawable.ic_dialog_alert);
					alt.setTitle("Aten\u00e7\u00e3o"); // Mensagem
												// de
												// cabecalho
					alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							soundTeclado.start();
						}
					});
					alt
							.setMessage("Usu\u00e1rio n\u00e3o tem direito de gestor do contrato."); // Mensagem
																		// de
																		// texto
					alt.show();

				} else {

					final ArrayList<UsuarioListView> itens = new ArrayList<UsuarioListView>();

					try {
						// Each JSON object becomes one row, with label prefixes added here; a
						// JSONException stops the loop, and the rows parsed before it are still
						// shown.
						for (int i = 0; i < mVetAut.length(); i++) {

							final JSONObject obj = mVetAut.getJSONObject(i);

							final String txtUsuario 	= "Usu\u00e1rio: "+obj.getString("NomUsuario");
							final String txtSenha 		= "Senha: "+obj.getString("TxtSenha");
							final String txtCentroCusto = "CC: "+obj.getString("NmCC");
							final String txtGestor 		= "Gestor: "+obj.getString("IndGestor");

							final UsuarioListView item = new UsuarioListView(txtUsuario, txtSenha, txtCentroCusto, txtGestor);
							itens.add(item);
						}
					} catch (JSONException e) {

					}

					final UsuarioAdapter usuarioAdapter = new UsuarioAdapter(ListUsuarioAutorizacaoActivity.this, itens);
					mListMsgView.setAdapter(usuarioAdapter);
					// ListView takes the divider height from the new drawable, so the one-pixel
					// height is applied after setDivider.
					mListMsgView.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(),R.color.gray91)));
					mListMsgView.setDividerHeight(1);
				}
			} else {
				Toast.makeText(ListUsuarioAutorizacaoActivity.this, "Falha de comunica\u00e7\u00e3o. Tente de novo.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Same reset as onPostExecute but leaves the list alone, so a cancelled load leaves
			// the screen ready for another refresh.
			mOSTask = null;
			showProgress(false);

			if (refreshMenuItem != null) {
				// Reset the refresh action button
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				} else {
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}
		}
	}

	/**
	 * Shows the progress UI and hides the list.
	 */
	private void showProgress(final boolean show) {
		// The progress view and the list are never visible at the same time.
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mListMsgView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Valida se esta conectado
	 */
	private boolean ValidaConnection() {
		NetworkInfo[] info;
		try {

			final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// Lollipop and newer enumerate networks with getAllNetworks; older versions use
			// getAllNetworkInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = conn.getAllNetworks();

				NetworkInfo networkInfo = null;

				for (Network mNetwork : networks) {
					networkInfo = conn.getNetworkInfo(mNetwork);

					// Returns on the first network in the CONNECTED state; if none matches, or any
					// exception is thrown, the method returns false.
					if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						return true;
					}
				}

			} else {

				info = conn.getAllNetworkInfo();
				if (info != null) {

					for (NetworkInfo anInfo : info) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {

		}

		return false;
	}

	@Override
	protected void onDestroy() {
		// Frees the media player created in onCreate.
		soundTeclado.release();
		super.onDestroy();
	}
}
