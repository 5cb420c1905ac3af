/*
 * Asks the server to email the client's password. The email field is prefilled from the stored
 * "email" key, and the client code comes from "cod_cliente", with "-2" when none is stored.
 * attemptEnviar checks that the email is non-empty and contains "@", then checks connectivity
 * before starting UserLoginTask. That task calls Cliente.EnviarEmail on a background thread; on
 * success a toast is shown and the screen closes, otherwise a dialog explains the failure. The
 * back key is ignored, so the action bar's home button is the way out.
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

/**
 * Tela que solicita o envio da senha para o email do cliente.
 */
@SuppressLint("NewApi")
public class LembrarSenhaActivity extends AppCompatActivity {

    /**
     * Same file name as EmpresaActivity's preferences, so the stored client values are shared.
     */
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private MediaPlayer soundTeclado;
    /**
     * Non-null while a send is running; attemptEnviar returns early then, and onPostExecute or
     * onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;
    private String mEmail;
    private String mCodigo;
    private EditText mEmailView;
    private TextView mLoginStatusMessageView;
    private View mLoginFormView;
    private View mLoginStatusView;


    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lembrar_senha);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        // "-2" marks that no client code is stored, and onPostExecute uses it to pick the "not
        // registered" message.
        mCodigo = prefs.getString("cod_cliente", "-2");
        mEmail = prefs.getString("email", null);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mEmail);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        //Atribuindo ação ao botão enviar
        findViewById(R.id.btn_enviar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                soundTeclado.start();
                attemptEnviar();
            }
        });
    }

    /**
     * Empty body: the back key does nothing on this screen.
     */
    public void onBackPressed() {

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the screen without sending anything.
                finish();
                break;

            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    /**
     * Tenta enviar email | senha especificado na tela.
     */
    private void attemptEnviar() {
        // Checked before the try, so repeated taps during a send start nothing.
        if (mAuthTask != null) {
            return;
        }

        try {
            // Reseta erros.
            mEmailView.setError(null);

            // Get the values placed on the form.
            mEmail = mEmailView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Checa se o usuário entrou um e-mail válido
            if (TextUtils.isEmpty(mEmail) && !cancel) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            } else if (!mEmail.contains("@") && !cancel) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            }

            if (cancel) {
                // enviar mensagem de erro e move o foco para o campo onde o erro ocorreu.
                focusView.requestFocus();
            } else {
                if (ValidaConnection()) {
                    // mostra a barra de progresso e inicia a task de envio
                    mLoginStatusMessageView.setText(R.string.login_progress_lembrar_senha);
                    showProgress(true);
                    mAuthTask = new UserLoginTask();
                    // From Honeycomb on, the task runs on the thread pool instead of the default
                    // serial executor.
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

    /**
     * Mostra o progresso do processamento em 'background' da requisição
     */
    private void showProgress(final boolean show) {
        // Ocultamos o formulário de login enquanto está em processo.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Cliente oCli = new Cliente();
            // The request goes out with the stored code even when it is "-2"; only a response code
            // of "1" counts as success.
            oCli.EnviarEmail(mCodigo, mEmail);
            return oCli.getCdResp().equals("1");
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            showProgress(false);
            if (success) {
                Toast.makeText(LembrarSenhaActivity.this, "Email enviado com sucesso.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                //Emitir mensagem de erro
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(LembrarSenhaActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                    }
                });
                // The message depends on the stored code, not on the server's answer: with "-2"
                // the user always sees "Cliente não cadastrado.".
                if (mCodigo.equals("-2")) {
                    alt.setMessage("Cliente não cadastrado.");
                } else {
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

    /**
     * Same check as in EmpresaActivity: true when any network is CONNECTED, and false on any
     * exception.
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
