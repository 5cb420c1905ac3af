/*
 * Loads the logged-in client's service orders for the previous month in the background and shows
 * them in a list. The client code comes from the SIGCOOPGPS preferences, where "-2" means none is
 * stored. OSList starts an OSTask only when none is running and a network is connected. The task
 * puts a progress view on the refresh item, fills mVetOS through Cliente.MontarOSAnt off the UI
 * thread, and onPostExecute turns each JSON object into an OSItemListView for OSAdapte. Leaving by
 * back or the home arrow opens MenuMainActivity.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.adapters.OSAdapte;
import br.com.solbefen.leal.sigcoop.classe.Cliente;
import br.com.solbefen.leal.sigcoop.classe.OSItemListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ListOSMesAnteriorActivity extends AppCompatActivity {
	private static final String PREFS_PRIVATE = "SIGCOOPGPS";
	private String mCdCliente;
	private MediaPlayer soundTeclado;
	/**
	 * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread,
	 * which AsyncTask runs only after the background step has returned.
	 */
	private JSONArray mVetOS;

	// Views
	private ListView mListMsgView;
	/**
	 * Set in onCreateOptionsMenu, but the first load starts from onCreate, so the task's callbacks
	 * may run before it exists; that is why every use checks for null.
	 */
	private MenuItem refreshMenuItem;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	/**
	 * Non-null only while a load is running; OSList uses it to refuse a second load, and
	 * onPostExecute and onCancelled clear it.
	 */
	private OSTask mOSTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Esconde o teclado ao abrir a activity
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE,
				Context.MODE_PRIVATE);

		setContentView(R.layout.activity_lista);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_TITLE);
		}
		// Inicia audio
		this.soundTeclado = MediaPlayer.create(this, R.raw.teclado);

		// With no stored code, doInBackground skips the fetch and reports failure, so the list
		// stays empty.
		mCdCliente = prefs.getString("cod_cliente", "-2");

		// Find the views
		mListMsgView = (ListView) findViewById(R.id.listViewPadrao);
		mLoginStatusView = findViewById(R.id.ProgStatus);
		mLoginStatusMessageView = (TextView) findViewById(R.id.TxtStatusMessage);

		// Chamar tarefa
		this.OSList();

	}

	@Override
	protected void onDestroy() {
		soundTeclado.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Voltar para a tela menu consultas
		MenuConsulta();
	}

	private void MenuConsulta() {
		// Opens the menu screen as a new activity and finishes this one, so back and home lead to
		// the menu rather than to the previous screen.
		Intent it = new Intent(this, MenuMainActivity.class);
		startActivity(it);
		finish();
	}

	// Cria menu action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main_os, menu);
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Click no voltar
		case android.R.id.home:
			soundTeclado.start();
			MenuConsulta();
			return true;
			// Click no atualizar
		case R.id.action_refresh:
			// Refresh reuses OSList, so a tap while a load is running does nothing.
			this.OSList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Chama tarefa
	private void OSList() {
		if (mOSTask == null) {
			try {
				// Validar Conexão
				if (this.ValidaConnection()) {
					mLoginStatusMessageView.setText(R.string.carregrando_os);
					// Mostra progress bar
					this.showProgress(true);

					mOSTask = new OSTask();
					// On Honeycomb and later the task goes to the thread pool, so it is not queued
					// behind other AsyncTasks on the default serial executor; earlier versions use
					// plain execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						mOSTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					else
						mOSTask.execute((Void) null);

				} else {
					// Without a network no task starts and the progress view is not shown, so the
					// list view is left as it is.
					Toast.makeText(this, "Perda de sinal de internet.",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception ex) {
			}

		}
	}

	// Esconde ou mostra o progressbar
	private void showProgress(final boolean show) {
		// The progress view and the list are shown exclusively: while loading, the list is hidden.
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mListMsgView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	// Valida se existe conexão com a internet
	private boolean ValidaConnection() {
		NetworkInfo mNetwork;
		// Verificar conexão com internet
		try {
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Returns true at the first network whose state is CONNECTED. Lollipop and later walk
			// getAllNetworks, where getNetworkInfo can give null for a network; earlier versions
			// use getAllNetworkInfo. Any exception yields false.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lolipop mode
				Network allNetworks[] = conn.getAllNetworks();
				for (Network netWork : allNetworks) {
					mNetwork = conn.getNetworkInfo(netWork);
					if (mNetwork != null && mNetwork.getState()
							.equals(NetworkInfo.State.CONNECTED)) {
						return true;
					}
				}
			} else {
				NetworkInfo[] mInfo = conn.getAllNetworkInfo();
				if (mInfo != null) {
					for (NetworkInfo anInfo : mInfo) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}

		} catch (Exception ex) {
		}
		return false;
	}

	// ************************************************************************
	// ************************************************************************
	// Task lista de OS
	// ************************************************************************
	// ************************************************************************

	private class OSTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch: on Honeycomb and later the refresh item
			// shows the action_progressbar layout, otherwise its icon becomes ativo_dados.
			if (ListOSMesAnteriorActivity.this.refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat.setActionView(
							ListOSMesAnteriorActivity.this.refreshMenuItem,
							R.layout.action_progressbar);
					MenuItemCompat
							.expandActionView(ListOSMesAnteriorActivity.this.refreshMenuItem);
				} else {
					ListOSMesAnteriorActivity.this.refreshMenuItem
							.setIcon(R.drawable.ativo_dados);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Busca as OS do mes anterior do cliente
			Boolean Flag = false;
			try {
				if (!ListOSMesAnteriorActivity.this.mCdCliente.equals("-2")) {
					Cliente oCli = new Cliente(
							ListOSMesAnteriorActivity.this.mCdCliente);
					oCli.MontarOSAnt();

					// Only response code "1" counts as success; on any other code or an exception
					// the task returns false and mVetOS keeps its previous value.
					if (oCli.getCdResp().equals("1")) {
						// Preenche vetor status OS
						ListOSMesAnteriorActivity.this.mVetOS = oCli.getVetOS();
						Flag = true;
					} else {
						Flag = false;
					}
				}
			} catch (Exception ex) {
			}
			return Flag;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the next refresh is accepted.
			ListOSMesAnteriorActivity.this.mOSTask = null;
			ListOSMesAnteriorActivity.this.showProgress(false);

			// Undoes onPreExecute: it removes the progress view from the refresh item, or restores
			// the refresh icon on older versions.
			if (ListOSMesAnteriorActivity.this.refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat
							.collapseActionView(ListOSMesAnteriorActivity.this.refreshMenuItem);
					MenuItemCompat.setActionView(
							ListOSMesAnteriorActivity.this.refreshMenuItem,
							null);
				} else {
					ListOSMesAnteriorActivity.this.refreshMenuItem
							.setIcon(R.drawable.refresh);
				}
			}

			// On failure the previous adapter, if any, stays and is shown again by
			// showProgress(false).
			if (success) {
				ArrayList<OSItemListView> itens = new ArrayList<OSItemListView>();
				try {
					for (int i = 0; i < ListOSMesAnteriorActivity.this.mVetOS.length(); i++) {
						JSONObject obj = ListOSMesAnteriorActivity.this.mVetOS.getJSONObject(i);
						
						// For CdOS 12 and NumOS 3 the code reads "12/3". For CdVTR 7 and
						// FormaPagto Dinheiro, CdVTR becomes "7 - Dinheiro" and txtComplOS becomes
						// "VTR 7 - Dinheiro", and that combined CdVTR is also the last constructor
						// argument.
						String txtCdOS = obj.getString("CdOS") + "/" + obj.getString("NumOS");
						String NmOrigem = "Origem: " + obj.getString("NomOrigem");
						String NmDestino = "Destino: " + obj.getString("NomDestino");
						String CdVTR = obj.getString("CdVTR") + " - " + obj.getString("FormaPagto");
						String txtComplOS = "VTR " + CdVTR;
						String HrDespacho = obj.getString("DtCorrida") + " " + obj.getString("HrCorrida");
						String txtValor = "R$" + obj.getString("VlOS");

						OSItemListView item;
						item = new OSItemListView(txtCdOS, "0", "0", NmOrigem,
								NmDestino, txtComplOS, HrDespacho, txtValor,
								CdVTR);
						itens.add(item);
					}

				} catch (JSONException e) {
				}
				OSAdapte osAdapte = new OSAdapte(ListOSMesAnteriorActivity.this, itens);
				ListOSMesAnteriorActivity.this.mListMsgView.setAdapter(osAdapte);
				ListOSMesAnteriorActivity.this.mListMsgView.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(),
                        R.color.gray91)));

				// Divider height is given in pixels.
				ListOSMesAnteriorActivity.this.mListMsgView.setDividerHeight(1);
			}
		}

		@Override
		protected void onCancelled() {
			ListOSMesAnteriorActivity.this.mOSTask = null;
			ListOSMesAnteriorActivity.this.showProgress(false);

			if (ListOSMesAnteriorActivity.this.refreshMenuItem != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MenuItemCompat
							.collapseActionView(ListOSMesAnteriorActivity.this.refreshMenuItem);
					MenuItemCompat.setActionView(
							ListOSMesAnteriorActivity.this.refreshMenuItem,
							null);
				} else {
					ListOSMesAnteriorActivity.this.refreshMenuItem
							.setIcon(R.drawable.refresh);
				}
			}
		}
	}
}
