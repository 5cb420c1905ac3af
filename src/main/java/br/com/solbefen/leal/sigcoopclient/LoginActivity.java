/*
 * Login screen for the client app. It restores saved credentials from private SharedPreferences,
 * checks the typed email and password, confirms that some network is connected, and then
 * authenticates in a background AsyncTask that builds a Cliente from the credentials and the app
 * version. On success the task copies the returned order, client, phone, coordinate, tariff and
 * promotion values into the same preferences, and onPostExecute opens one of three screens. On
 * failure it shows a dialog chosen by the response code. The "tela" preference gates automatic
 * login: it is set to "N" by a successful login or a confirmed exit, and to "L" when leaving for
 * the splash or registration screen.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Cliente;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null while a login is in flight. attemptLogin returns at once in that case, so repeated
     * taps cannot start a second task. onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;

    private static final int NOTIFICATION_CHAT_ID = 1000;
    /**
     * Static and only read by the exit confirmation. When it is non-null, that confirmation
     * cancels the notification with NOTIFICATION_CHAT_ID.
     */
    private static NotificationManager mNotificationManager = null;
    private String mEmail;
    private String mPassword;
    private String mCdResp;
    /**
     * Loaded from "cdos" with "-1" as the default. A successful login replaces it with the server
     * value. A value of "-1" after login routes to MapaOrigemActivity instead of the ride screens.
     */
    private String mCdOS;
    private String mCdPerfil;
    private String mCdCliente;
    /**
     * Billing type from the server. An empty value is turned into null before saving. "4" or "5"
     * together with status "6" routes to VoucherActivity.
     */
    private String mCdCobranca;
    private String mCdStatus;
    private String mTxtVersao;
    /**
     * versionCode as a string. It is sent to Cliente along with mTxtVersao, and response code "2"
     * tells the user to download a newer version.
     */
    private String mNumVersao;
    /**
     * Mirrors the "tela" preference. The default "N" means a fresh install counts as allowed, but
     * it has no saved password, so no automatic login happens.
     */
    private String mTela;

    // Segurança (EditTexts)
    private EditText mEmailView;
    private EditText mPasswordView;
    private CheckBox mLembarSenhaView;
    private CheckBox mVisualizarView;

    // Controles da barra progress
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Private preferences file named by PREFS_PRIVATE. It holds the credentials, session codes and
     * tariff values. It is read in onCreate and onStart and written by the login task and the
     * navigation helpers.
     */
    private SharedPreferences prefs;
    private MediaPlayer soundTeclado;
    /**
     * Partial wake lock taken in onCreate and held until onDestroy.
     */
    private PowerManager.WakeLock wl;
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private Boolean flagFinish;
    // Objeto que usamos para nos conectar ao Google Services
    private GoogleApiClient client;

    private static final int REQUEST_PERMISSION_CALL_PHONE = 4;
    /**
     * True when a CALL_PHONE request may be sent. LigarSede clears it before asking and
     * onRequestPermissionsResult sets it again, so calls made while the system dialog is open do
     * not stack requests. Being static, it is shared by every instance of this activity in the
     * process.
     */
    private static boolean FlagPermission = true;

    @SuppressLint("Wakelock")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden on entry and the screen on while this activity is in
        // front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Adquire um wakelock para manter o aparelho acordado
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running even if the screen turns off. It is held from
        // here until wl.release in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();

        // Inicia som do teclado
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // Shared Prefs
        prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        // "-1" defaults mean no saved client or order. mEmail and mPassword stay null until a
        // login has stored them; "password" is only written after a successful login.
        mCdCliente = prefs.getString("cod_cliente", "-1");
        mCdOS = prefs.getString("cdos", "-1");
        mEmail = prefs.getString("email", null);
        mPassword = prefs.getString("password", null);
        mTela = prefs.getString("tela", "N");
        // Modulo de seguranca (EditTexts)
        mEmailView = (EditText) findViewById(R.id.LoginEmail);
        // The email is restored whether or not "remember password" is checked; only the password
        // depends on that checkbox.
        if (mEmail != null) {
            mEmailView.setText(mEmail);
        }
        mPasswordView = (EditText) findViewById(R.id.LoginPassword);
        mLembarSenhaView = (CheckBox) findViewById(R.id.chkLembar);
        mVisualizarView = (CheckBox) findViewById(R.id.chkVisualizar);
        // Switches the input type between plain text and the password variation, so the typed
        // password is shown or masked. Each click also plays the key sound.
        mVisualizarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                if (mVisualizarView.isChecked()) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // "lembar_senha" holds the checkbox state saved by the last successful login. When it is
        // true, both fields are refilled from the stored values.
        if (prefs.getBoolean("lembar_senha", false)) {
            mLembarSenhaView.setChecked(true);
            mEmailView.setText(prefs.getString("email", null));
            mPasswordView.setText(prefs.getString("password", null));
        } else {
            mLembarSenhaView.setChecked(false);
        }

        // Configura o resto da tela
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        // Each tap plays the key sound and calls attemptLogin, which ignores the tap while a task
        // is still running.
        Button mBtnLoginView = (Button) findViewById(R.id.sign_in_button);
        mBtnLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundTeclado.start();
                attemptLogin();
            }
        });
        // Link Esqueci a senha
        findViewById(R.id.LinkEsqueceu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundTeclado.start();
                Intent it = new Intent(LoginActivity.this, MenuAjudaActivity.class);
                startActivity(it);
            }
        });
        // Le o arquivo de manifesto, e recupera o version code
        try {
            // If the package lookup throws, both version fields stay null and the label reads
            // "Versão null".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mNumVersao = String.valueOf(pInfo.versionCode);
            mTxtVersao = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Atualiza texto versao
        TextView txtVersaoView = (TextView) findViewById(R.id.txtVersao);
        String versao = "Versão " + mTxtVersao;
        txtVersaoView.setText(versao);
        // Inicializa objeto usado para conectar ao Google API
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        // Login automatico
        if (!TextUtils.isEmpty(mPassword)) {
            if (mTela.equals("N")) {
                attemptLogin();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect is paired with disconnect in onStop. The email is reloaded on each start, so an
        // email saved before leaving for registration shows up when the user returns.
        client.connect();
        prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        mEmail = prefs.getString("email", null);
        if (mEmail != null) {
            mEmailView.setText(mEmail);
        }

        // Inicia a indexacao da tela (Deep Link)
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // Tipo da ação
                "Login Page", // Título geral da action apresentado no Google Now
                Uri.parse("http://host/path"), // URL da Action
                Uri.parse("android-app://br.com.solbefen.leal.sigcoopclient/http/host/path")); // Deep Link aberto pela Action no app
        // This action must match the one passed to end in onStop so the indexed view is closed.
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Checks run in order: email empty, email without '@', password empty, password shorter than
     * 4. Each check also tests !cancel, so only the first failure sets an error and the focus. For
     * example, email "a" with password "12" flags only the email field. Any exception is swallowed
     * and nothing is shown.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }
        try {
            // Reseta erros
            mEmailView.setError(null);
            mPasswordView.setError(null);
            // Armazena valores na tela.
            mEmail = mEmailView.getText().toString();
            mPassword = mPasswordView.getText().toString();
            boolean cancel = false;
            View focusView = null;
            // Valida o email '@'.
            if (TextUtils.isEmpty(mEmail) && !cancel) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            } else if (!mEmail.contains("@") && !cancel) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            } else if (!mEmail.equals(mEmailView.getText().toString()) && !cancel) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            }
            // Valida a senha
            if (TextUtils.isEmpty(mPassword) && !cancel) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            } else if (mPassword.length() < 4 && !cancel) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();
            } else {
                // Without a connected network a toast is shown, the form stays visible and no task
                // is created.
                if (ValidaConnection()) {
                    mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
                    // The form hides behind the status view until onPostExecute or onCancelled
                    // shows it again. On success the activity finishes instead.
                    showProgress(true);
                    mAuthTask = new UserLoginTask();
                    // From Honeycomb on, plain execute runs AsyncTasks one at a time on a single
                    // thread. The thread pool lets this login start without waiting behind other
                    // queued tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        mAuthTask.execute((Void) null);
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception erro) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through Splash, which sets tela to "L", so the check in onCreate does not
        // start an automatic login if this screen opens again.
        Splash();
    }

    /**
     * Sets tela to "L" before opening ClienteActivity, then finishes so this screen is not left on
     * the back stack.
     */
    private void CadastroUsuario() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tela", "L");
        editor.apply();
        Intent it = new Intent(LoginActivity.this, ClienteActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * On Android M and later without CALL_PHONE, asks for it at most once at a time.
     * onRequestPermissionsResult calls this method again when the permission is granted. On older
     * versions, or once granted, it dials the number from resources with ACTION_CALL. Exceptions
     * are swallowed.
     */
    private void LigarSede() {
        try {
            //INICIO DO PERMISSION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(
                    LoginActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Sem permissão: solicita uma única vez por vez
                if (FlagPermission) {
                    FlagPermission = false;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE);
                }
            } else {
                // Liga
                Intent i = new Intent(Intent.ACTION_CALL);
                String p = "tel:" + getString(R.string.phone_number);
                i.setData(Uri.parse(p));
                startActivity(i);
            }
            //FIM DO PERMISSION
        } catch (Exception erro) {
        }
    }

    /**
     * Opens the store URL from string resources in whatever app handles ACTION_VIEW. The DOWNLOAD
     * button shown for response code "2" calls it.
     */
    private void DownloadAPP() {
        // URL PlayStore para começar a baixar
        String url = this.getString(R.string.play_store);
        // Abre uma nova pagina web no navegador do smartphone
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like back and goes to Splash. menuExit asks for confirmation.
        // Other items fall to the superclass, whose result is returned.
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Splash();
                break;
            case R.id.menuExit:
                ExitApp();
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    private void Splash() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tela", "L");
        editor.apply();
        Intent it = new Intent(LoginActivity.this, SplashActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * Confirmation before closing. OK sets tela back to "N", so the next time this screen is
     * created it may log in automatically with a stored password. It then cancels the notification
     * when a manager is set and finishes. Cancel only plays the sound.
     */
    private void ExitApp() {
        AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogStyle));
        alt.setIcon(android.R.drawable.ic_dialog_alert);
        alt.setTitle("Atenção");
        alt.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    /* Listener quando usuario clicou em "OK"
                     *      */
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("tela", "N");
                        editor.apply();
                        if (mNotificationManager != null) {
                            try {
                                mNotificationManager.cancel(NOTIFICATION_CHAT_ID);
                            } catch (Exception erro) {
                            }
                        }
                        finish();
                    }
                });
        alt.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    /* Listener quando o usuário clicou em "Cancelar"
                     *      */
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                    }
                });
        alt.setMessage("Confirma a saida?");
        alt.show();
    }

    private void showProgress(final boolean show) {
        // Exactly one of the status view and the form is visible at a time.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Representa uma tarefa assíncrona usada para autenticar
     * O usuário.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the UI thread. The Cliente built from email, password and version exposes a
         * response code; only "1" with a non-null mCdOS counts as success. Only then are the
         * returned values normalised and saved. Any exception leaves Flag false, so the result is
         * treated as a failure.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {
                // Cria objeto
                final Cliente oCli = new Cliente(mEmail, mPassword, mNumVersao, mTxtVersao);
                // Written here on the background thread and read by onPostExecute on the UI thread
                // to pick the failure dialog.
                mCdResp = oCli.getCdResp();
                if (mCdResp.equals("1") && mCdOS != null) {
                    // Logou
                    String NumLatitude;
                    String NumLongitude;
                    String NumLatitudeDestino;
                    String NumLongitudeDestino;
                    String TxtSenhaVoucher;
                    String NumTelefone;
                    String NomePrimeiro;
                    String NumBand;
                    String VlBand;
                    String VlEmbarque;
                    String VlMinCorrida;
                    String VlMinParada;
                    String VlMinimo;
                    String VlViagem;
                    String VlExecutivo;
                    String VlUtilitario;
                    String TxtPromocao;
                    String TxtSubPromocao1;
                    String TxtSubPromocao2;
                    String TxPromocao1;
                    String TxPromocao2;
                    String NumAno;
                    String DtConfirmacao;
                    mCdOS = oCli.getCdOS();
                    NumAno = oCli.getNumAno();
                    DtConfirmacao = oCli.getDtConfirmacao();
                    mCdCliente = oCli.getCdCliente();
                    NomePrimeiro = oCli.getNmPrimeiro();
                    NumTelefone = oCli.getNumTelefone();
                    mCdStatus = oCli.getCdStatus();
                    // Tipo de cobranca
                    mCdCobranca = oCli.getCdCobranca();
                    // An empty billing code becomes null; putString with null removes the key
                    // instead of storing "".
                    if (TextUtils.isEmpty(mCdCobranca)) {
                        mCdCobranca = null;
                    }
                    // Perfil do cliente (Se for Logistica):
                    mCdPerfil = oCli.getCdPerfil();
                    if (TextUtils.isEmpty(mCdPerfil)) {
                        mCdPerfil = null;
                    }
                    TxtSenhaVoucher = oCli.getTxtSenhaVoucher();
                    // Decimal commas become points, for example "-23,55" becomes "-23.55". The
                    // same conversion is applied to the tariff and promotion values below.
                    NumLatitude = oCli.getNumLatitude().replaceAll("[,]", ".");
                    NumLongitude = oCli.getNumLongitude().replaceAll("[,]", ".");
                    NumLatitudeDestino = oCli.getNumLatitudeDestino().replaceAll("[,]", ".");
                    NumLongitudeDestino = oCli.getNumLongitudeDestino().replaceAll("[,]", ".");
                    // Removes parentheses, spaces and dashes, then regroups by digit count.
                    // "12345678901" (11 digits) becomes "(12) 34567-8901". "1234567890" (10)
                    // becomes "(12) 3456-7890". "12345" becomes "(12) 345". "12" becomes "(12) "
                    // and "1" becomes "(1". An empty string is left empty.
                    NumTelefone = NumTelefone.replaceAll("[(]", "");
                    NumTelefone = NumTelefone.replaceAll("[)]", "");
                    NumTelefone = NumTelefone.replaceAll("[ ]", "");
                    NumTelefone = NumTelefone.replaceAll("[-]", "");
                    if (NumTelefone.length() > 10) {
                        NumTelefone = "(" + NumTelefone.substring(0, 2) + ") " + NumTelefone.substring(2, 7) + "-" + NumTelefone.substring(7, NumTelefone.length());
                    } else if (NumTelefone.length() > 6) {
                        NumTelefone = "(" + NumTelefone.substring(0, 2) + ") " + NumTelefone.substring(2, 6) + "-" + NumTelefone.substring(6, NumTelefone.length());
                    } else if (NumTelefone.length() > 2) {
                        NumTelefone = "(" + NumTelefone.substring(0, 2) + ") " + NumTelefone.substring(2, NumTelefone.length());
                    } else if (NumTelefone.length() == 2) {
                        NumTelefone = "(" + NumTelefone.substring(0, 2) + ") ";
                    } else if (NumTelefone.length() >= 1) {
                        NumTelefone = "(" + NumTelefone;
                    }
                    // Informações de Tarifa
                    NumBand = oCli.getNumBand();
                    VlBand = oCli.getVlBand().replaceAll("[,]", ".");
                    VlEmbarque = oCli.getVlEmbarque().replaceAll("[,]", ".");
                    VlMinCorrida = oCli.getVlMinCorrida().replaceAll("[,]", ".");
                    VlMinParada = oCli.getVlMinParada().replaceAll("[,]", ".");
                    VlMinimo = oCli.getVlMinimo().replaceAll("[,]", ".");
                    VlViagem = oCli.getVlViagem().replaceAll("[,]", ".");
                    VlExecutivo = oCli.getVlExecutivo().replaceAll("[,]", ".");
                    VlUtilitario = oCli.getVlUtilitario().replaceAll("[,]", ".");
                    // Promocao
                    TxtPromocao = oCli.getTxtPromocao();
                    TxtSubPromocao1 = oCli.getTxtSubPromocao1();
                    TxtSubPromocao2 = oCli.getTxtSubPromocao2();
                    TxPromocao1 = oCli.getTxPromocao1().replaceAll("[,]", ".");
                    TxPromocao2 = oCli.getTxPromocao2().replaceAll("[,]", ".");
                    // Grava em Shared Preferences
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cdos", mCdOS);
                    editor.putString("num_ano", NumAno);
                    editor.putString("DtConfirmacao", DtConfirmacao);
                    editor.putString("cod_cliente", mCdCliente);
                    editor.putString("nome", NomePrimeiro);
                    editor.putString("telefone", NumTelefone);
                    editor.putString("email", mEmail);
                    editor.putString("senha_voucher", TxtSenhaVoucher);
                    editor.putString("cod_cobranca", mCdCobranca);
                    editor.putString("cod_perfil", mCdPerfil);
                    editor.putString("num_latitude", NumLatitude);
                    editor.putString("num_longitude", NumLongitude);
                    editor.putString("num_latitude_destino", NumLatitudeDestino);
                    editor.putString("num_longitude_destino", NumLongitudeDestino);
                    // Tarifas
                    editor.putString("NumBand", NumBand);
                    editor.putString("VlBand", VlBand);
                    editor.putString("VlEmbarque", VlEmbarque);
                    editor.putString("VlMinCorrida", VlMinCorrida);
                    editor.putString("VlMinParada", VlMinParada);
                    editor.putString("VlMinimo", VlMinimo);
                    editor.putString("VlViagem", VlViagem);
                    editor.putString("VlExecutivo", VlExecutivo);
                    editor.putString("VlUtilitario", VlUtilitario);
                    // Promocao
                    editor.putString("TxtPromocao", TxtPromocao);
                    editor.putString("TxtSubPromocao1", TxtSubPromocao1);
                    editor.putString("TxtSubPromocao2", TxtSubPromocao2);
                    editor.putString("TxPromocao1", TxPromocao1);
                    editor.putString("TxPromocao2", TxPromocao2);
                    editor.apply();
                    Flag = true;
                } else {
                    // Falha
                    Flag = false;
                }
            } catch (Exception erro) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            if (success) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("password", mPassword);
                editor.putBoolean("lembar_senha", mLembarSenhaView.isChecked());
                editor.putString("tela", "N");
                editor.apply();
                try {
                    Intent it;
                    // Routing: mCdOS "-1" opens MapaOrigemActivity. Otherwise, billing "4" or "5"
                    // with status "6" opens VoucherActivity, and anything else opens
                    // MapaVTRActivity. For example, cdos "123", billing "5", status "6" opens
                    // Voucher, while status "2" opens MapaVTR. The constant-first equals handles a
                    // null mCdCobranca.
                    if (mCdOS.equals("-1")) {
                        it = new Intent(LoginActivity.this, MapaOrigemActivity.class);
                    } else {
                        if (("4".equals(mCdCobranca) || "5".equals(mCdCobranca)) && "6".equals(mCdStatus)) {
                            it = new Intent(LoginActivity.this, VoucherActivity.class);
                        } else {
                            it = new Intent(LoginActivity.this, MapaVTRActivity.class);
                        }
                    }
                    startActivity(it);
                    finish();
                } catch (Exception erro) {
                }
            } else {
                // The dialog content depends on mCdResp. "0" is a communication failure, "-1" an
                // unregistered client who can register, "-2" an invalid login with password
                // recovery, and "2" an outdated version with a download link. Any other code shows
                // a dialog with only the icon and title.
                showProgress(false);
                AlertDialog.Builder alt = new AlertDialog.Builder(
                        new ContextThemeWrapper(LoginActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                if (mCdResp.equals("0")) {
                    alt.setNeutralButton("Fechar",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuario clicou em "Fechar"
                                 */
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                }
                            });
                    alt.setMessage("Falha de comunicação. Tente de novo.");
                } else if (mCdResp.equals("-1")) {
                    alt.setMessage("Cliente não cadastrado.");
                    alt.setPositiveButton("Cadastrar",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuário clicou em "Cadastrar"
                                 */
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Saves the typed email so onStart refills it when the user
                                    // comes back from registration; CadastroUsuario then sets tela
                                    // to "L".
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("email", mEmail);
                                    editor.apply();
                                    CadastroUsuario();
                                }
                            });
                    alt.setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuário clicou em "Cancelar"
                                 */
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Fecha
                                }
                            });
                } else if (mCdResp.equals("-2")) {
                    alt.setMessage("Login inválido.");
                    alt.setPositiveButton("Lembrar Senha",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando o usuário clicou em "Lembrar Senha"
                                 */
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    soundTeclado.start();
                                    // Abre a tela de esqueci a senha
                                    Intent it = new Intent(LoginActivity.this, LembrarSenhaActivity.class);
                                    startActivity(it);
                                }
                            });
                    alt.setNegativeButton("Fechar",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuario clicou em "Fechar"
                                 */
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                }
                            });
                } else if (mCdResp.equals("2")) {
                    alt.setMessage("Por favor, baixe a nova versão do aplicativo no Play Store.");
                    alt.setPositiveButton("DOWNLOAD",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuario clicou em "DOWNLOAD"
                                 */
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    soundTeclado.start();
                                    DownloadAPP();
                                }
                            });
                    alt.setNegativeButton("FECHAR",
                            new DialogInterface.OnClickListener() {
                                /* Listener quando usuario clicou em "FECHAR"
                                 */
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    soundTeclado.start();
                                }
                            });
                }
                alt.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and shows the form again, just as a failed result does.
            mAuthTask = null;
            showProgress(false);
        }
    }
    @Override
    public void onStop() {
        super.onStop();

        // Encerra a indexacao da tela (Deep Link), com a mesma descricao de onStart
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // Tipo da ação
                "Login Page", // Título geral da action apresentado no Google Now
                Uri.parse("http://host/path"), // URL da Action
                Uri.parse("android-app://br.com.solbefen.leal.sigcoopclient/http/host/path")); // Deep Link aberto pela Action no app
        // Ends indexing with the same action started in onStart, then disconnects the client that
        // onStart connected.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock and media player acquired in onCreate.
        wl.release();
        soundTeclado.release();
        super.onDestroy();
    }
    // Verifica permissao
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // FlagPermission is reset whatever the outcome, so a later call can ask again. The call is
        // placed only when the single requested permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CALL_PHONE: {
                FlagPermission = true;
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LigarSede();
                }
            }
            break;
        }
    }

    /* VALIDA INTERNET */
    private boolean ValidaConnection() {
        // Returns true as soon as any network reports the CONNECTED state. Lollipop and later walk
        // getAllNetworks; earlier versions walk getAllNetworkInfo, which may be null. No networks,
        // or any exception, gives false.
        try {
            boolean Achou = false;
            // ConnectivityManager que gerencia o estado da conectividade de rede
            ConnectivityManager conn =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = conn.getAllNetworks();
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        Achou = true;
                        break;
                    }
                }
            } else {
                NetworkInfo[] info = conn.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Achou = true;
                            break;
                        }
                    }
                }
            }
            return (Achou);
        } catch (Exception erro) {
            return (false);
        }
    }

}
