/*
 * Loads, in the background, a list of order records for the stored client and company and shows
 * them read-only, each with user, requester, origin, destination, vehicle, date and time, and
 * amount. onCreate reads the client code, company code and password from private preferences and
 * starts the first load through OSList; the refresh action repeats it. OSTask calls
 * Empresa.MontarVoucherAnterior off the main thread, keeps the array in mVetOS, and onPostExecute
 * turns it into rows for OSAdapte. mOSTask is non-null while a load runs, so further refreshes are
 * ignored until it ends.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.adapters.OSAdapte;
import br.com.solbefen.leal.sigcoop.classe.Empresa;
import br.com.solbefen.leal.sigcoop.classe.OSItemListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ListVoucherMesAnteriorActivity extends AppCompatActivity {

	private static final String PREFS_PRIVATE = "SIGCOOPGPS";

	private MediaPlayer soundTeclado;

	/**
	 * Defaults to "-2" when absent; it is passed to Empresa as is, because only the company code
	 * is checked before querying.
	 */
	private String mCdCliente;
	private String mCdEmpresa;
	private String mPassword;
	/**
	 * Order rows written by doInBackground and read in onPostExecute only on success.
	 */
	private JSONArray mVetOS;

	/**
	 * Running load, or null when idle; OSList checks it, and onPostExecute and onCancelled clear
	 * it.
	 */
	private OSTask mOSTask = null;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private ListView mListMsgView;
	/**
	 * May still be null when the first load starts from onCreate, before the options menu is
	 * inflated.
	 */
	private MenuItem refreshMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SharedPreferences prefs = getSharedPreferences(
				ListVoucherMesAnteriorActivity.PREFS_PRIVATE,
				Context.MODE_PRIVATE);

		setContentView(R.layout.activity_lista);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_USE_LOGO);
		}

		soundTeclado = MediaPlayer.create(ListVoucherMesAnteriorActivity.this,
				R.raw.teclado);

		mCdCliente = prefs.getString("cod_cliente", "-2");
		// "-1" means no company is stored; doInBackground then fails without building an Empresa.
		mCdEmpresa = prefs.getString("empresa", "-1");
		mPassword = prefs.getString("password_empresa", "-1");

		// No item click listener is set, so the rows are only displayed.
		mListMsgView = (ListView) findViewById(R.id.listViewPadrao);
		mLoginStatusView = findViewById(R.id.ProgStatus);
		mLoginStatusMessageView = (TextView) findViewById(R.id.TxtStatusMessage);

		OSList();
	}

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		super.onDestroy();
	}

	// botao back
	@Override
	public void onBackPressed() {
		// Back and Up both open MenuMainActivity and finish this screen.
		MenuConsulta();
	}

	private void MenuConsulta() {
		final Intent it = new Intent(ListVoucherMesAnteriorActivity.this,
				MenuMainActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_os, menu);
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
	 * Starts a load only when none is running and a network is connected; otherwise it shows a
	 * short toast about lost signal.
	 */
	private void OSList() {
		if (mOSTask == null) {
			try {

				if (ValidaConnection()) {

					mLoginStatusMessageView.setText(R.string.carregrando_os);
					showProgress(true);
					mOSTask = new OSTask();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mOSTask.execute((Void) null);
					}

				} else {
					Toast.makeText(
							ListVoucherMesAnteriorActivity.this,
							"Perda de sinal de internet.",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// Exceptions while starting the load are only logged under the CLIENTE tag.
				Log.i("CLIENTE", e.getMessage());
			}
		}
	}

	private class OSTask extends AsyncTask<Void, Void, Boolean> {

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
			// Stays false unless the server replies with code "1"; any exception leaves it false.
			Boolean Flag = false;

			try {
				if (!mCdEmpresa.equals("-1")) {
					// This Empresa constructor also receives the client code, unlike the one used
					// for the authorization list.
					final Empresa oEmp = new Empresa(mCdCliente, mCdEmpresa, mPassword);

					oEmp.MontarVoucherAnterior();
					if (oEmp.getCdResp().equals("1")) {
						mVetOS = oEmp.getVetJSON();
						Flag = true;

					} else {
						Flag = false;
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
			mOSTask = null;
			showProgress(false);

			if (refreshMenuItem != null) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
					MenuItemCompat.setActionView(refreshMenuItem, null);
				} else {
					refreshMenuItem.setIcon(R.drawable.refresh);
				}
			}

			// On failure nothing is shown beyond hiding the progress view, so the list keeps its
			// previous adapter, or none on the first load.
			if (success) {

				final ArrayList<OSItemListView> itens = new ArrayList<OSItemListView>();

				try {
					// A JSONException stops this loop; the rows parsed before it are still shown.
					for (int i = 0; i < mVetOS.length(); i++) {
						final JSONObject obj = mVetOS.getJSONObject(i);

						// Joins two fields with a slash; for example, CdOS "10" and NumOS "7" give
						// "10/7".
						final String txtCdOS = obj.getString("CdOS") + "/"
								+ obj.getString("NumOS");
						final String txtUsuario = "Usu\u00e1rio: "
								+ obj.getString("NmUsuario");
						final String txtSolicitante = "Solicitante: "
								+ obj.getString("NmSolicitante");
						final String NmOrigem = "Origem: "
								+ obj.getString("NomOrigem");
						final String NmDestino = "Destino: "
								+ obj.getString("NomDestino");
						// The raw vehicle code goes to the item separately as well as inside the
						// "VTR " label.
						final String CdVTR = obj.getString("CdVTR");
						final String txtComplOS = "VTR " + CdVTR;
						final String HrDespacho = obj.getString("DtCorrida")
								+ " " + obj.getString("HrCorrida");
						// The amount is prefixed with "R$" but not otherwise formatted, so it
						// appears as the server sent it.
						final String txtValor = "R$" + obj.getString("VlOS");

						final OSItemListView item = new OSItemListView(txtCdOS,
								txtUsuario, txtSolicitante, NmOrigem, NmDestino,
								txtComplOS, HrDespacho, txtValor, CdVTR);
						itens.add(item);
					}
				} catch (JSONException e) {

				}

				final OSAdapte osAdapte = new OSAdapte(
						ListVoucherMesAnteriorActivity.this, itens);
				mListMsgView.setAdapter(osAdapte);
				// setDivider takes the height from the drawable, so the one-pixel height must be
				// set after it.
				mListMsgView.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(),R.color.gray91)));
				mListMsgView.setDividerHeight(1);
			}
		}

		@Override
		protected void onCancelled() {
			// Same reset as onPostExecute without touching the list, so another refresh can start.
			mOSTask = null;
			showProgress(false);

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
}
