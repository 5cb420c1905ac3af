/*
 * Lets the user enter a company code and password, checks them on a background task through
 * Empresa, and saves the returned company name, cost centre, user name and manager flag in the
 * shared preferences file. onCreate fills the fields from those preferences and hides the clear
 * button when no company name is stored. The validate button runs ValidarEmpresa, which checks the
 * required fields and connectivity before starting EmpresaTask. The task writes its results into
 * this activity's fields and the preferences, and onPostExecute reports them in a dialog.
 * mAuthTask blocks a second validation until the running one ends or is cancelled, and Back or the
 * home button leads to MenuMainActivity.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Empresa;

@SuppressLint("NewApi")
public class EmpresaActivity extends AppCompatActivity {

    /**
     * Shared by onCreate, LimparEmpresa and the background task, which all read or write the same
     * keys: empresa, nom_empresa, centro_custo, nom_usuario, ind_gestor, password_empresa and
     * password_empresa_os.
     */
    private SharedPreferences prefs;
    /**
     * Click sound played on every button and dialog press; it is released in onDestroy.
     */
    private MediaPlayer soundTeclado;
    /**
     * Same preferences file name as LembrarSenhaActivity uses, so both screens see the same stored
     * values.
     */
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    /**
     * The next six fields hold the typed input and the server's answer; doInBackground writes the
     * names on the worker thread and onPostExecute reads them for the success dialog.
     */
    private String mCdEmpresa;
    private String mNmEmpresa;
    private String mNmCC;
    private String mNmUsuario;
    private String mIndGestor;
    private String mPassword;
    /**
     * Non-null only while a validation runs; ValidarEmpresa returns early in that case, and
     * onPostExecute or onCancelled set it back to null.
     */
    private EmpresaTask mAuthTask = null;
    private EditText mCdEmpresaView;
    private EditText mNmEmpresaView;
    private EditText mNmCCView;
    private EditText mNmUsuarioView;
    private EditText mPasswordView;
    private TextView mLoginStatusMessageView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private Button mBtnLimparEmpresaView;

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empresa);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        //relaciona os objetos com os widgets
        mCdEmpresaView = (EditText) findViewById(R.id.CdEmpresa);
        mNmEmpresaView = (EditText) findViewById(R.id.NmEmpresa);
        mNmCCView = (EditText) findViewById(R.id.NmCC);
        mNmUsuarioView = (EditText) findViewById(R.id.NmUsuario);
        mPasswordView = (EditText) findViewById(R.id.password);
        //Carrega as variaveis de acesso
        mCdEmpresa = prefs.getString("empresa", null);
        mNmEmpresa = prefs.getString("nom_empresa", null);
        mNmCC = prefs.getString("centro_custo", null);
        mNmUsuario = prefs.getString("nom_usuario", null);
        //Seta os campos com os dados obtidos do arquivo de propriedades
        mCdEmpresaView.setText(mCdEmpresa);
        mNmEmpresaView.setText(mNmEmpresa);
        mNmCCView.setText(mNmCC);
        mNmUsuarioView.setText(mNmUsuario);
        // The password is never prefilled, even when one was saved by an earlier validation.
        mPasswordView.setText(null);
        //Atribui valores aos outros campos do layout
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        mBtnLimparEmpresaView = (Button) findViewById(R.id.BtnLimparEmpresa);
        //Atribuindo ação ao botão Limpar Empresa
        mBtnLimparEmpresaView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                soundTeclado.start();
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(EmpresaActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage("Confirma a limpeza?");
                alt.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                        LimparEmpresa();
                    }
                });
                alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                    }
                });
                alt.show();
            }
        });
        //Atribui ação ao botão Validar Empresa
        findViewById(R.id.BtnValidarEmpresa).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                soundTeclado.start();
                ValidarEmpresa();

            }
        });
        //Coloca o foco no campo Senha caso já tenha sido logado antes.
        if (mNmEmpresa == null) {
            mCdEmpresaView.requestFocus();
            mBtnLimparEmpresaView.setVisibility(View.GONE);
        } else {
            mPasswordView.requestFocus();
            mBtnLimparEmpresaView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces the default back behaviour, so Back opens the main menu instead of returning to the
     * previous screen.
     */
    public void onBackPressed() {
        MenuConsulta();
    }

    private void MenuConsulta() {
        // This activity is finished after starting the menu, so it is not left in the back stack.
        Intent it = new Intent(EmpresaActivity.this, MenuMainActivity.class);
        startActivity(it);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the home press; any other item is handed to the superclass.
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                MenuConsulta();
                break;

            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }


    /**
     * Clears the five fields and removes all seven stored keys; apply writes them asynchronously,
     * and hiding the button restores the same state onCreate shows with no company stored.
     */
    private void LimparEmpresa() {
        try {
            mCdEmpresaView.setText("");
            mPasswordView.setText("");
            mNmEmpresaView.setText("");
            mNmCCView.setText("");
            mNmUsuarioView.setText("");
            //Limpa arquivo de propriedades
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("empresa", null);
            editor.putString("nom_empresa", null);
            editor.putString("centro_custo", null);
            editor.putString("nom_usuario", null);
            editor.putString("ind_gestor", null);
            editor.putString("password_empresa", null);
            editor.putString("password_empresa_os", null);
            editor.apply();
            mBtnLimparEmpresaView.setVisibility(View.GONE);
        } catch (Exception erro) {
        }
    }

    private void ValidarEmpresa() {
        try {
            // A validation is already running, so the click is ignored.
            if (mAuthTask != null) {
                return;
            }
            // Reseta erros.
            mCdEmpresaView.setError(null);
            mPasswordView.setError(null);
            // Obtem dados do campos informados.
            mCdEmpresa = mCdEmpresaView.getText().toString();
            mPassword = mPasswordView.getText().toString();
            boolean cancel = false;
            View focusView = null;
            // Verificando se os campos estão vazios.
            if (TextUtils.isEmpty(mCdEmpresa)) {
                mCdEmpresaView.setError(getString(R.string.error_field_required));
                focusView = mCdEmpresaView;
                cancel = true;
            }
            // The !cancel test flags one field at a time, with the code taking precedence: if both
            // are empty, only the code field gets the error and the focus.
            if (TextUtils.isEmpty(mPassword) && !cancel) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }
            if (cancel) {
                // focusView is set whenever cancel is true, because both branches that set cancel
                // also set it.
                focusView.requestFocus();
            } else {
                if (ValidaConnection()) {
                    // mostra a barra de progresso e inicia a task de login
                    mLoginStatusMessageView.setText(R.string.login_progress_empresa);
                    showProgress(true);
                    mAuthTask = new EmpresaTask();
                    // From Honeycomb on, the task runs on the thread pool instead of the default
                    // serial executor; older versions use execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mAuthTask.execute((Void) null);
                    }
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception erro) {
        }
    }

    private void showProgress(final boolean show) {
        // Ocultamos o formulário de login enquanto está em processo.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public class EmpresaTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server response code: "1" means success, "0" shows the invalid-login message, and
         * anything else, including null when an exception happened first, shows the generic
         * failure message.
         */
        String CdResp;
        Boolean Flag = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The Empresa constructor does the check with the typed code and password; if
                // getCdResp returns null, equals throws, the exception is caught, and Flag stays
                // false.
                Empresa oEmp = new Empresa(mCdEmpresa, mPassword);
                if (oEmp.getCdResp().equals("1")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    CdResp = "1";
                    mNmEmpresa = oEmp.getNmEmpresa();
                    mNmCC = oEmp.getNmCC();
                    mNmUsuario = oEmp.getNmUsuario();
                    mIndGestor = oEmp.getIndGestor();
                    // The typed code is stored rather than a returned one, and the password is
                    // written under two keys.
                    editor.putString("empresa", mCdEmpresa);
                    editor.putString("nom_empresa", mNmEmpresa);
                    editor.putString("centro_custo", mNmCC);
                    editor.putString("nom_usuario", mNmUsuario);
                    editor.putString("ind_gestor", mIndGestor);
                    editor.putString("password_empresa", mPassword);
                    editor.putString("password_empresa_os", mPassword);
                    editor.apply();
                    Flag = true;
                } else {
                    CdResp = oEmp.getCdResp();
                    Flag = false;
                }
            } catch (Exception erro) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared first, so the user can validate again after any outcome.
            mAuthTask = null;
            showProgress(false);
            if (success) {
                Toast.makeText(EmpresaActivity.this, "Gravação da Empresa realizada com sucesso.", Toast.LENGTH_LONG).show();
                String texto = "Empresa: " + mNmEmpresa + "\n" + "Usuário: " + mNmUsuario + "\n" + "Centro de Custo: " + mNmCC;
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(EmpresaActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage(texto);
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                        // Closing the success dialog finishes this activity, returning to whatever
                        // screen started it.
                        finish();
                    }
                });
                alt.show();
            } else {
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(EmpresaActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                    }
                });
                // The constant-first equals also copes with a null CdResp.
                if ("0".equals(CdResp)) {
                    alt.setMessage("Login inválido da empresa.");
                } else {
                    alt.setMessage("Falha na verificação. Por favor, tente de novo.");
                }
                alt.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation restores the form and clears the guard just as completion does.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; from Lollipop on it walks
     * getAllNetworks, on older versions getAllNetworkInfo. Any exception, including one from a
     * null manager on the newer path, gives false.
     */
    private boolean ValidaConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                NetworkInfo networkInfo;
                for (Network mNetwork : networks) {
                    networkInfo = cm.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                if (cm != null) {
                    NetworkInfo[] info = cm.getAllNetworkInfo();
                    if (info != null)
                        for (NetworkInfo anInfo : info)
                            if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }

                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the sound player created in onCreate.
        soundTeclado.release();
        super.onDestroy();
    }
}
