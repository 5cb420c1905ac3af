/*
 * Registers or updates the customer's account from a form with name, phone, email and password,
 * pre-filled from the "SIGCOOPGPS" preferences. The submit button runs attemptEnviar, which
 * validates the fields, checks for a connected network and starts UserLoginTask. That task talks
 * to Cliente off the UI thread and, when the final response is "1", writes the customer, trip and
 * fare data back to the same preferences. onPostExecute then opens MapaOrigemActivity or shows an
 * error dialog. The stored "tela" value decides whether back and home go to LoginActivity or
 * MenuMainActivity.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Cliente;

@SuppressLint("NewApi")
public class ClienteActivity extends AppCompatActivity {
    // Chave do cache para salvar local
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    // Variavel do cache;
    private SharedPreferences prefs;
    // Dados da Versão
    private String mNumVersao;
    /**
     * Filled in onCreate from the package info and passed to each Cliente(email, password, version
     * code, version name) call in the task; both stay null if the lookup throws.
     */
    private String mTxtVersao;
    // Dados do Player Activity
    private MediaPlayer soundTeclado;

    // Variavel de Layout
    private UserLoginTask mAuthTask = null;
    private EditText mPasswordConfirmaView;
    private EditText mPasswordView;
    private EditText mEmailView;
    private EditText mTelefoneView;
    private EditText mNomeView;
    // Status diversos de recurso do Layout
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Read from the "tela" key with default "N": "L" sends back and home to LoginActivity, and any
     * other value sends them to MenuMainActivity.
     */
    private String mTela;
    // Dados do cliente
    private String mEmail;
    private String mPassword;
    private String mPasswordConfirma;

    private String mNome;
    private String mTelefone;
    /**
     * Defaults to "-2" when no code is stored, and is overwritten in the background task; a value
     * of "-1" picks the error message in onPostExecute.
     */
    private String mCdCliente;
    private String mCdOS;
    private String mCdCobranca;
    private String mCdStatus;

    private String mCdPerfil;

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the form fields are
        // pre-filled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_cliente);

        ActionBar bar = getSupportActionBar();

        if (bar != null) bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        // Leitura das preferencias
        prefs = getSharedPreferences(PREFS_PRIVATE, this.MODE_PRIVATE);

        mNomeView = findViewById(R.id.nome);
        mTelefoneView = findViewById(R.id.telefone);
        // Formata o telefone enquanto digita: (99) 99999-9999
        mTelefoneView.addTextChangedListener(new TextWatcher() {
            // Set just before setText, so the nested onTextChanged call that setText triggers is
            // skipped instead of formatting the text a second time.
            boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips parentheses, spaces and dashes, so formatting always starts from the bare
                // digits whatever mask was already typed.
                String phone = s.toString().replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[ ]", "").replaceAll("[-]", "");
                if (this.isUpdating) {
                    this.isUpdating = false;
                    return;
                }

                // The digit count picks the mask: 11 digits "11987654321" give "(11) 98765-4321",
                // 10 digits "1187654321" give "(11) 8765-4321", "119" gives "(11) 9", "11" gives
                // "(11" and "1" gives "(1".
                if (phone.length() > 10)
                    phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 7) + "-" + phone.substring(7, phone.length());
                else if (phone.length() > 6)
                    phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 6) + "-" + phone.substring(6, phone.length());
                else if (phone.length() > 2)
                    phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, phone.length());
                else if (phone.length() == 2)
                    phone = "(" + phone.substring(0, 2);
                else if (phone.length() >= 1)
                    phone = "(" + phone;

                this.isUpdating = true;
                mTelefoneView.setText(phone);
                // setText puts the caret back at the start, so it is moved to the end to let
                // typing continue after the new mask.
                mTelefoneView.setSelection(mTelefoneView.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mPasswordConfirmaView = findViewById(R.id.passwordConfirma);

        // Pre-fills the form from the last saved login; the keys read here are the same ones
        // UserLoginTask writes on success.
        mCdCliente = prefs.getString("cod_cliente", "-2");
        mNome = prefs.getString("nome", null);
        mTelefone = prefs.getString("telefone", null);
        mEmail = prefs.getString("email", null);
        mPassword = prefs.getString("password", null);

        // The login screen can store "L" here before opening this screen; onPostExecute stores "N"
        // again after a successful save.
        mTela = prefs.getString("tela", "N");

        mNomeView.setText(mNome);
        mTelefoneView.setText(mTelefone);
        mEmailView.setText(mEmail);
        mPasswordView.setText(mPassword);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);

        findViewById(R.id.cadastro_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Plays the key click and then validates; while a submission is running,
                        // attemptEnviar returns at once.
                        soundTeclado.start();
                        attemptEnviar();
                    }
                });

        // Dados da Versão
        try {
            // Any NameNotFoundException is swallowed, and the version fields then stay null.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mNumVersao = String.valueOf(pInfo.versionCode);
            mTxtVersao = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Has the same routing as the home button in onOptionsItemSelected.
        if (mTela.equals("L"))
            Login();
        else
            MenuConsulta();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the up/home item is handled here; other items go to the superclass.
                if (mTela.equals("L"))
                    Login();
                else
                    MenuConsulta();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * finish() closes this screen, so back from MenuMainActivity does not return to the form.
     */
    private void MenuConsulta() {
        Intent it = new Intent(this, MenuMainActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * finish() closes this screen after LoginActivity starts, so back does not return to the form.
     */
    private void Login() {
        Intent it = new Intent(this, LoginActivity.class);
        startActivity(it);
        finish();
    }

    private void attemptEnviar() {

        // mAuthTask is non-null while a submission runs and is cleared in onPostExecute and
        // onCancelled, so repeated taps start only one task.
        if (mAuthTask != null) {
            return;
        }
        // Reset de erros.
        try {
            mNomeView.setError(null);
            mTelefoneView.setError(null);
            mEmailView.setError(null);
            mPasswordView.setError(null);
            mPasswordConfirmaView.setError(null);

            mNome = mNomeView.getText().toString();
            mTelefone = mTelefoneView.getText().toString();
            mEmail = mEmailView.getText().toString();
            mPassword = mPasswordView.getText().toString();
            mPasswordConfirma = mPasswordConfirmaView.getText().toString();

            // Each check after the first is guarded by !cancel, so only the first failing field in
            // form order gets an error and focus, even if several are invalid.
            boolean cancel = false;
            View focusView = null;

            // Verifica todos os campos

            if (TextUtils.isEmpty(mNome)) {
                mNomeView.setError(getString(R.string.error_field_required));
                focusView = mNomeView;
                cancel = true;
            } else if (mNome.length() < 3) {
                if (!cancel) {
                    mNomeView.setError(getString(R.string.error_invalid_nome));
                    focusView = mNomeView;
                    cancel = true;
                }
            }
            // 14 characters is the length of a masked 10-digit number, e.g. "(11) 8765-4321", so
            // any shorter entry counts as incomplete.
            if (TextUtils.isEmpty(mTelefone)) {
                if (!cancel) {
                    mTelefoneView.setError(getString(R.string.error_field_required));
                    focusView = mTelefoneView;
                    cancel = true;
                }
            } else if (mTelefone.length() < 14) {
                if (!cancel) {
                    mTelefoneView.setError(getString(R.string.error_invalid_telefone));
                    focusView = mTelefoneView;
                    cancel = true;
                }
            }

            // The only format check for the email is the presence of "@".
            if (TextUtils.isEmpty(mEmail)) {
                if (!cancel) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                }
            } else if (!mEmail.contains("@")) {
                if (!cancel) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }
            }
            // A password with fewer than 4 characters is rejected.
            if (TextUtils.isEmpty(mPassword)) {
                if (!cancel) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordView;
                    cancel = true;
                }
            } else if (mPassword.length() < 4) {
                if (!cancel) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswordView;
                    cancel = true;
                }
            }
            // The confirmation must equal the password exactly; a mismatch reuses the
            // invalid-password message.
            if (TextUtils.isEmpty(mPasswordConfirma)) {
                if (!cancel) {
                    mPasswordConfirmaView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordConfirmaView;
                    cancel = true;
                }
            } else if (!mPassword.equals(mPasswordConfirma)) {
                if (!cancel) {
                    mPasswordConfirmaView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswordConfirmaView;
                    cancel = true;
                }
            }


            // focusView is always set whenever cancel is true, because each branch that sets
            // cancel also sets it.
            if (cancel) {
                // Cuidado com o foco
                focusView.requestFocus();
            } else {
                // When no network is connected, only a toast is shown, and the form stays visible
                // with no task started.
                if (ValidaConnection()) {
                    // Mostra o carregamento e embiar os dados
                    mLoginStatusMessageView.setText(R.string.login_progress_cadastro);
                    showProgress(true);
                    mAuthTask = new UserLoginTask();

                    // On Honeycomb and later, executeOnExecutor runs the task on the shared thread
                    // pool instead of the serial executor that plain execute uses there.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        mAuthTask.execute((Void) null);
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception msgError) {
        }
    }

    /**
     * Shows exactly one of the progress view and the form at a time.
     */
    private void showProgress(final boolean show) {
        {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; no networks, null info or any
     * exception gives false.
     */
    private boolean ValidaConnection() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // From Lollipop onward it loops over getAllNetworks and getNetworkInfo; older versions
            // use getAllNetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = conn.getAllNetworks();
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                NetworkInfo[] info = conn.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Runs the account calls on a background thread and writes the activity's fields and
     * preferences directly; onPostExecute then acts on the returned flag on the UI thread.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        String mCdResp;
        Cliente oCli;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false unless the final response is "1"; an exception at any step skips the
            // rest and returns false.
            Boolean Flag = false;
            try {
                // Turns the masked field into bare digits, e.g. "(11) 98765-4321" becomes
                // "11987654321", before it is used for lookup and saving.
                mTelefone = mTelefone.replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[ ]", "").replaceAll("[-]", "");

                oCli = new Cliente(mEmail, mPassword, mNumVersao, mTxtVersao);

                mCdResp = oCli.getCdResp();

                // Only on "-1" or "1" is a customer record written; any other response skips
                // straight to the second call.
                if (mCdResp.equals("-1") || mCdResp.equals("1")) {

                    // On "-1" the customer code comes from a lookup by the digit-only phone; on
                    // "1" it comes from the first response.
                    if (mCdResp.equals("-1")) { // Pesquisa pelo Telefone
                        Cliente oCliente = new Cliente();
                        oCliente.Consultar(mTelefone);
                        mCdCliente = oCliente.getCdCliente();
                    } else { // Cliente Gravado com sucesso
                        mCdCliente = oCli.getCdCliente();
                    }

                    // The record is built with that code and the form values, then saved through
                    // Gravar.
                    Cliente oCliente = new Cliente(mCdCliente);

                    oCliente.setNmPrimeiro(mNome);
                    oCliente.setNumTelefone(mTelefone);
                    oCliente.setEmail(mEmail);
                    oCliente.setPasswork(mPassword);

                    oCliente.Gravar();

                }

                // A second call with the same credentials gives the response that decides the
                // result, so a save through Gravar counts as success only if this call returns
                // "1".
                oCli = new Cliente(mEmail, mPassword, mNumVersao, mTxtVersao);

                mCdResp = oCli.getCdResp();

                Flag = mCdResp.equals("1");

                if (Flag) {
                    mCdOS = oCli.getCdOS();

                    String mNumAno = oCli.getNumAno();
                    mCdCliente = oCli.getCdCliente();
                    String nome = oCli.getNmPrimeiro();
                    String telefone = oCli.getNumTelefone();
                    String mTxtSenhaVoucher;
                    String mNumLatitude;
                    String mNumLongitude;
                    String mNumLatitudeDestino;
                    String mNumLongitudeDestino;
                    mCdStatus = oCli.getCdStatus();

                    mCdCobranca = oCli.getCdCobranca();
                    mCdPerfil = oCli.getCdPerfil();

                    mTxtSenhaVoucher = oCli.getTxtSenhaVoucher();

                    // Commas become dots, e.g. "-23,55" becomes "-23.55", so the stored
                    // coordinates use a dot decimal separator.
                    mNumLatitude = oCli.getNumLatitude().replaceAll("[,]", ".");
                    mNumLongitude = oCli.getNumLongitude().replaceAll("[,]", ".");
                    mNumLatitudeDestino = oCli.getNumLatitudeDestino().replaceAll("[,]", ".");
                    mNumLongitudeDestino = oCli.getNumLongitudeDestino().replaceAll("[,]", ".");

                    // Formatar numero do Telefone
                    String phone = telefone.replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[ ]", "").replaceAll("[-]", "");

                    if (phone.length() > 10)
                        phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 7) + "-" + phone.substring(7, phone.length());
                    else if (phone.length() > 6)
                        phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 6) + "-" + phone.substring(6, phone.length());
                    else if (phone.length() > 2)
                        phone = "(" + phone.substring(0, 2) + ") " + phone.substring(2, phone.length());
                    else if (phone.length() == 2)
                        phone = "(" + phone.substring(0, 2) + ") ";
                    else if (phone.length() >= 1)
                        phone = "(" + phone;

                    telefone = phone;

                    String mNumBand = oCli.getNumBand();

                    // The fare values also get dot decimals, e.g. "4,50" becomes "4.50".
                    String mVlBand = oCli.getVlBand().replaceAll("[,]", ".");
                    String mVlEmbarque = oCli.getVlEmbarque().replaceAll("[,]", ".");
                    String mVlMinCorrida = oCli.getVlMinCorrida().replaceAll("[,]", ".");
                    String mVlMinParada = oCli.getVlMinParada().replaceAll("[,]", ".");
                    String mVlMinimo = oCli.getVlMinimo().replaceAll("[,]", ".");
                    String mVlViagem = oCli.getVlViagem().replaceAll("[,]", ".");
                    String mVlExecutivo = oCli.getVlExecutivo().replaceAll("[,]", ".");
                    String mVlUtilitario = oCli.getVlUtilitario().replaceAll("[,]", ".");

                    // Writes the customer, trip, coordinate and fare values from the second
                    // response, together with the typed email and password, under the keys
                    // onCreate reads on the next visit.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cod_cliente", mCdCliente);
                    editor.putString("nome", nome);
                    editor.putString("telefone", telefone);
                    editor.putString("email", mEmail);
                    editor.putString("password", mPassword);
                    editor.putBoolean("lembar_senha", true);
                    editor.putString("cdos", mCdOS);
                    editor.putString("num_ano", mNumAno);
                    editor.putString("senha_voucher", mTxtSenhaVoucher);
                    editor.putString("cod_cobranca", mCdCobranca);
                    editor.putString("cod_perfil", mCdPerfil);
                    editor.putString("num_latitude", mNumLatitude);
                    editor.putString("num_longitude", mNumLongitude);
                    editor.putString("num_latitude_destino", mNumLatitudeDestino);
                    editor.putString("num_longitude_destino", mNumLongitudeDestino);
                    editor.putString("NumBand", mNumBand);

                    editor.putString("VlBand", mVlBand);
                    editor.putString("VlEmbarque", mVlEmbarque);
                    editor.putString("VlMinCorrida", mVlMinCorrida);
                    editor.putString("VlMinParada", mVlMinParada);
                    editor.putString("VlMinimo", mVlMinimo);
                    editor.putString("VlViagem", mVlViagem);
                    editor.putString("VlExecutivo", mVlExecutivo);
                    editor.putString("VlUtilitario", mVlUtilitario);


                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so later reads in this process already see the new values.
                    editor.apply();
                }


            } catch (Exception ignored) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the task first, so a new submission is allowed after either outcome.
            mAuthTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(ClienteActivity.this, "Gravação realizada com sucesso.", Toast.LENGTH_LONG).show();

                SharedPreferences.Editor editor = prefs.edit();
                // Resets "tela" to "N" after a successful save.
                editor.putString("tela", "N");
                editor.apply();

                Intent it = new Intent(ClienteActivity.this, MapaOrigemActivity.class);

                startActivity(it);
                finish();
            } else {
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(ClienteActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        soundTeclado.start();
                    }
                });
                // The already-registered message appears only when mCdCliente ended up as "-1";
                // any other failure gets the retry message.
                if ("-1".equals(mCdCliente))
                    alt.setMessage("Cliente já cadastrado. Senha inválida");
                else
                    alt.setMessage("Por favor, tente de novo.");

                alt.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the form the same way onPostExecute does, but shows no message.
            mAuthTask = null;
            showProgress(false);
        }

    }

    @Override
    protected void onDestroy() {
        // Frees the key-click player when the activity is destroyed.
        soundTeclado.release();
        super.onDestroy();
    }
}
