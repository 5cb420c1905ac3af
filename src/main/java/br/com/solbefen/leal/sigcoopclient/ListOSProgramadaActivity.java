/*
 * Shows the scheduled service orders (O.S.) of the client stored in the "SIGCOOPGPS" preferences
 * and lets the user cancel one of them. onCreate starts ProgramacaoServico, sets up the image
 * loader and calls OSList, which checks connectivity and runs OSTask in the background; OSTask
 * asks Cliente for the orders as JSON and, back on the UI thread, turns each object into an
 * OSItemListView for a ProgramadaAdapte. Tapping a row stores that order's code and number in
 * fields, and two dialogs later CancelarOSTask sends them to OrdemServico.Cancelar and reloads the
 * list on success. The fields mOSTask and mCancelarOSTask hold the running task: a new one is
 * started only while the field is null, and each task clears its field in onPostExecute or
 * onCancelled.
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
import android.os.Handler;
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

import br.com.solbefen.leal.sigcoop.adapters.ProgramadaAdapte;
import br.com.solbefen.leal.sigcoop.classe.Cliente;
import br.com.solbefen.leal.sigcoop.classe.OSItemListView;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import br.com.service.ProgramacaoServico;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint checks are silenced for the whole class; the newer calls such as getAllNetworks,
 * executeOnExecutor and action views are instead gated at run time by Build.VERSION.SDK_INT
 * checks.
 */
@SuppressLint("NewApi")
public class ListOSProgramadaActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private ListView mListViewOS;
    private CancelarOSTask mCancelarOSTask = null;
    private OSTask mOSTask = null;
    /**
     * Holds the orders array from the last successful OSTask load; it is written in doInBackground
     * only when the server answers "1" and read in onPostExecute, so a failed load leaves the
     * previous value untouched.
     */
    private JSONArray mVetOS;
    private MediaPlayer soundTeclado;
    /**
     * mNumAno and mCdOS are set by the row click listener and read later by CancelarOSTask, so a
     * cancel always acts on the most recently tapped row.
     */
    private String mNumAno;
    private String mCdOS;
    /**
     * Client code read from preferences; the default "-2" means none is stored, and OSTask then
     * reports failure without contacting the server.
     */
    private String mCdCliente;
    private OSItemListView vo;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private Runnable runnable;
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private SharedPreferences prefs;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why OSTask checks it; the first load
     * started from onCreate can begin before the menu exists.
     */
    private MenuItem refreshMenuItem;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        setContentView(R.layout.activity_lista);
        // The same service is started again after every cancel attempt in
        // CancelarOSTask.onPostExecute.
        startService(new Intent(this, ProgramacaoServico.class));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // Any failure while configuring the image loader is swallowed, so the order list still
        // loads without it.
        try {
            // Create default options which will be used for every
            // displayImage(...) call if no options will be passed to this method
            DisplayImageOptions defaultOptions =
                    new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.titulo)
                            .showImageOnFail(R.drawable.titulo)
                            .showImageOnLoading(R.drawable.titulo)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
            ImageLoaderConfiguration config =
                    new ImageLoaderConfiguration.Builder(getApplicationContext())
                            .defaultDisplayImageOptions(defaultOptions)
                            .build();
            // ImageLoader.getInstance() returns a process-wide singleton, so this configuration
            // applies to every later displayImage call made through it.
            ImageLoader.getInstance().init(config);

        } catch (Exception ignored) {
        }


        // Key-click sound played on every button and row tap; it is released in onDestroy.
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        mCdCliente = prefs.getString("cod_cliente", "-2");
        mListViewOS = (ListView) findViewById(R.id.listViewPadrao);
        mListViewOS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                soundTeclado.start();
                // The adapter set by OSTask holds OSItemListView objects, so the cast matches the
                // items built there.
                vo = (OSItemListView) l.getAdapter().getItem(position);
                mCdOS = vo.getCdOS();
                // The order number arrives as an Integer parsed from the JSON field NumOS, e.g.
                // "57" becomes 57 and is kept here as "57" for the cancel call.
                mNumAno = String.valueOf(vo.getNumAno());
                String texto = "Escolha a opção O.S.: " + vo.getTxtCdOS();
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(ListOSProgramadaActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage(texto);

                // The positive button labelled "Cancelar" means cancel the order, not dismiss the
                // dialog; it leads to a second confirmation in CancelarOS.
                alt.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                        CancelarOS();
                    }
                });

                // Only plays the sound; the dialog dismisses itself when any of its buttons is
                // pressed.
                alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();

                    }
                });
                alt.show();
            }
        });
        mLoginStatusView = findViewById(R.id.ProgStatus);
        mLoginStatusMessageView = (TextView) findViewById(R.id.TxtStatusMessage);

        OSList();
    }

    @Override
    protected void onDestroy() {
        soundTeclado.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns to MenuMainActivity through MenuConsulta instead of the default pop, the
        // same path as the home button.
        MenuConsulta();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_os, menu);
        // Kept so OSTask can swap this item's view for a progress bar while a load runs.
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                soundTeclado.start();
                MenuConsulta();
                break;
            case R.id.action_refresh:
                // A second tap while a load is running does nothing, because OSList returns when
                // mOSTask is not null.
                OSList();
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    /**
     * Starts the main menu and finishes this activity, so this screen does not stay on the back
     * stack.
     */
    private void MenuConsulta() {
        Intent it = new Intent(this, MenuMainActivity.class);
        startActivity(it);
        ListOSProgramadaActivity.this.finish();
    }

    private void OSList() {
        if (mOSTask == null) {
            try {
                if (ValidaConnection()) {
                    // The full-screen progress panel is shown only when there is no adapter yet or
                    // the list is empty; a refresh over rows already shown keeps them visible and
                    // shows progress only on the menu item.
                    if (mListViewOS.getAdapter() != null) {
                        if (mListViewOS.getAdapter().getCount() == 0) {
                            mLoginStatusMessageView.setText(R.string.carregrando_os);
                            showProgress(true);
                        }
                    } else {
                        mLoginStatusMessageView.setText(R.string.carregrando_os);
                        showProgress(true);
                    }

                    mOSTask = new OSTask();
                    // From Honeycomb on, the task runs on the shared thread pool so it does not
                    // wait behind other AsyncTasks on the serial executor; older versions only
                    // have execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        mOSTask.execute(new Void[]{null});
                    }
                } else {
                    // With no network, mOSTask stays null, so the user can simply try again from
                    // the refresh button.
                    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The progress panel and the list are never shown at the same time: one is VISIBLE while the
     * other is GONE.
     */
    private void showProgress(final boolean show) {
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mListViewOS.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Connectivity is checked before the confirmation dialog, but the task itself is only created
     * when the user answers "SIM".
     */
    private void CancelarOS() {
        if (mCancelarOSTask == null) {
            try {
                if (ValidaConnection()) {

                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(ListOSProgramadaActivity.this, R.style.dialogStyle));

                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Confirma o cancelamento da O.S.?");

                    alt.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                            mCancelarOSTask = new CancelarOSTask();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mCancelarOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            } else {
                                mCancelarOSTask.execute(new Void[]{null});
                            }
                        }
                    });

                    alt.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            soundTeclado.start();
                        }
                    });

                    alt.show();
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Returns true as soon as any network reports CONNECTED and false when none does; any
     * exception from the connectivity service also yields false.
     */
    private boolean ValidaConnection() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            //Verificaçăo de link de dados para aparelhos Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, networks are queried one by one; older versions use
                // getAllNetworkInfo in the else branch.
                Network[] networks = conn.getAllNetworks();
                NetworkInfo networkInfo;
                for (Network mNetwork : networks) {
                    networkInfo = conn.getNetworkInfo(mNetwork);
                    // getNetworkInfo can return null for a network that has just gone away; such a
                    // network is skipped.
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                NetworkInfo[] info = conn.getAllNetworkInfo();

                // getAllNetworkInfo may return null, which is treated as no connection.
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Cancels the order held in mCdOS and mNumAno, showing the progress panel with the cancel
     * message while it runs.
     */
    private class CancelarOSTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoginStatusMessageView.setText(R.string.login_progress_cancelar);
            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {
                // An order code of "-1" is not sent; the task returns false and the failure dialog
                // is shown.
                if (!mCdOS.equals("-1")) {
                    OrdemServico oOS = new OrdemServico();
                    oOS.Cancelar(mCdOS, mNumAno);
                    // Success only when the server response code is "1"; an exception anywhere
                    // above leaves Flag false.
                    Flag = oOS.getCdResp().equals("1");
                } else {
                    Flag = false;
                }
            } catch (Exception ignored) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            try {
                // On success the list is reloaded through OSList so the cancelled order
                // disappears; otherwise a dialog asks the user to try again.
                if (success) {
                    Toast.makeText(ListOSProgramadaActivity.this, "Cancelamento realizado com sucesso.", Toast.LENGTH_LONG).show();
                    OSList();
                } else {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(ListOSProgramadaActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            soundTeclado.start();
                        }
                    });
                    alt.setMessage("Falha no envio. Por favor, tente de novo.");
                    alt.show();
                }
            } catch (Exception ignored) {
            }

            // The guard is cleared so another cancel can be started; the service is then restarted
            // whether or not the cancel succeeded.
            mCancelarOSTask = null;
            startService(new Intent(ListOSProgramadaActivity.this, ProgramacaoServico.class));
        }

        @Override
        protected void onCancelled() {
            mCancelarOSTask = null;
            showProgress(false);
        }
    }

    /**
     * Loads the client's scheduled orders and rebuilds the list adapter from them, showing
     * progress on the refresh menu item while it runs.
     */
    private class OSTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // From Honeycomb on the refresh item shows a progress-bar action view; older versions
            // only change its icon. Both are undone in onPostExecute and onCancelled.
            if (refreshMenuItem != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progressbar);
                    MenuItemCompat.expandActionView(refreshMenuItem);
                } else {
                    refreshMenuItem.setIcon(R.drawable.ativo_dados);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {

                // Without a stored client code the server is not called and the load fails.
                if (!mCdCliente.equals("-2")) {
                    Cliente oCli = new Cliente(mCdCliente);
                    oCli.MontarOSProgramada();
                    // Only response code "1" counts as success; anything else, or an exception,
                    // returns false and leaves mVetOS as it was.
                    if (oCli.getCdResp().equals("1")) {
                        mVetOS = oCli.getVetOS();
                        Flag = true;
                    } else {
                        Flag = false;
                    }
                } else {
                    Flag = false;
                }
            } catch (Exception ignored) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared first so a refresh can start again even if building the list
            // below fails.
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

            // On failure nothing is shown to the user and the previous adapter, if any, stays in
            // place.
            if (success) {
                ArrayList<OSItemListView> itens = new ArrayList<>();
                try {
                    for (int i = 0; i < mVetOS.length(); i++) {
                        JSONObject obj = mVetOS.getJSONObject(i);
                        String CdOS = obj.getString("CdOS");
                        // NumOS comes as a string and is parsed to an Integer, e.g. "57" becomes
                        // 57.
                        Integer NumAno = Integer.parseInt(obj.getString("NumOS"));
                        String NmOrigem = obj.getString("NomOrigem");
                        String NmDestino = obj.getString("NomDestino");
                        String FormaPagto = obj.getString("FormaPagto");
                        // Builds the display text from two fields; with DtCorrida d and HrCorrida
                        // h it becomes "Data :d Hora: h".
                        String HrDespacho = "Data :" + obj.getString("DtCorrida") + " Hora: " + obj.getString("HrCorrida");

                        OSItemListView item = new OSItemListView(
                                CdOS,
                                NumAno,
                                NmOrigem,
                                NmDestino,
                                FormaPagto,
                                HrDespacho
                        );

                        itens.add(item);
                    }
                    // A new adapter replaces the old one on every successful load, so the list
                    // always shows exactly the orders of the latest response.
                    ProgramadaAdapte despachoAdapte = new ProgramadaAdapte(ListOSProgramadaActivity.this, itens);
                    mListViewOS.setAdapter(despachoAdapte);
                    mListViewOS.setDivider(new ColorDrawable(ContextCompat.getColor(getBaseContext(), R.color.white)));

                } catch (JSONException ignored) {
                }
            }
        }

        @Override
        protected void onCancelled() {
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

}
