/*
 * Lets the user pick a card brand, type a card number, expiry and security code, and save them to
 * a local store through CartaoCreditoDAO, sending them to a service order as well when asked.
 * Choosing a brand in the spinner reloads the card stored for that brand, if any, into the fields.
 * Two text watchers insert dot and slash separators as the user types. Saving runs GravarCartao's
 * checks on the formatted text, then a CartaoCreditoTask that writes the store and shared
 * preferences in the background and may call OrdemServico; its result either finishes the screen
 * or shows an error dialog. Deleting removes the stored card and clears the related preferences,
 * and the options menu opens a card list whose chosen card comes back through onActivityResult.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import br.com.solbefen.leal.sigcoop.dao.CartaoCreditoDAO;
import br.com.solbefen.leal.sigcoop.vo.CartaoCreditoVO;

import java.util.Calendar;

/**
 * Tela de cadastro e exclusão do cartão de crédito.
 */
@SuppressLint("NewApi")
public class CartaoCreditoActivity extends AppCompatActivity {

    /**
     * Short click sound started on each button, menu and dialog choice; created in onCreate and
     * released in onDestroy.
     */
    private MediaPlayer soundTeclado;

    /**
     * Tarefa de gravação do cartão em andamento.
     */
    private CartaoCreditoTask mAuthTask = null;

    // UI references.
    private EditText mNumeroCartaoView;
    private EditText mCodigoSegurancaView;
    private EditText mMesValidadeView;
    private Spinner mBandeiraView;
    private ImageView mImagBandeiraView;
    /**
     * Progress panel shown while the save task runs; showProgress swaps it with mLoginFormView.
     */
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private View mLoginFormView;
    /**
     * Container of the delete button, made visible only when a card is stored for the selected
     * brand.
     */
    private View mLinearExcluirCCView;

    // valores
    private String mCdBandeira;
    /**
     * Display name of the selected brand, taken from the spinner item and saved with the card.
     */
    private String mNomBandeira;
    private String mNumeroCartao;
    private String mMesValidade;
    private String mCodigoSeguranca;
    /**
     * Taken from the intent extra "CdResp"; when it equals "1" the save task also sends the card
     * to the service order.
     */
    private String mCdResp;
    /**
     * Service order id and year, read from preferences with "-1" when absent; used only when the
     * card is sent to the order.
     */
    private String mCdOS;
    private String mNumAno;
    /**
     * Error text returned by the service order call, shown in the failure dialog in place of the
     * generic message.
     */
    private String mTxtMsgErro;

    /**
     * Preferences file named by PREFS_PRIVATE; it supplies the order ids and starting brand and
     * receives the card fields written by save and delete.
     */
    private SharedPreferences prefs;

    //Chave de acesso a Preferências do Sistema
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";

    /**
     * Request code for the card list screen; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int RETORNO_CC = 1;

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_credito);

        // Keeps the soft keyboard hidden when the window gets focus, so the form is seen first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar bar = getSupportActionBar();
        if(bar!=null) {
            bar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_USE_LOGO);
        }

        // Created once and reused; start() is called on each tap.
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);

        prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

        // Read once here, so later changes to these preferences are not seen until the screen is
        // created again.
        mCdOS = prefs.getString("cdos", "-1");
        mNumAno = prefs.getString("num_ano", "-1");

        mNumeroCartaoView = (EditText) findViewById(R.id.NumeroCartao);
        mNumeroCartaoView.addTextChangedListener(new TextWatcher() {
            // Set just before the watcher's own setText, so the nested onTextChanged call that
            // setText triggers returns at once instead of reformatting again and recursing.
            boolean isUpdating;

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) {
                    isUpdating = false;
                    return;
                }

                // Strips every dot and regroups the digits in blocks of four, so an edit anywhere
                // reformats the whole number; e.g. typing "12345" gives "1234.5", and 16 digits
                // give "1234.5678.9012.3456", 19 characters. Characters past the third block stay
                // together after the third dot.
                String str = s.toString();
                str = str.replaceAll("[.]", "");  // remove os separadores
                if (str.length() > 12){
                    str = str.substring(0, 4) +  "." + str.substring(4, 8) + "." + str.substring(8, 12) + "." + str.substring(12, str.length());
                } else if (str.length() > 8){
                    str = str.substring(0, 4) +  "." + str.substring(4, 8) + "." + str.substring(8, str.length());
                } else if (str.length() > 4){
                    str = str.substring(0, 4) + "." + str.substring(4, str.length());
                }

                isUpdating = true;
                mNumeroCartaoView.setText(str);
                // setText moves the cursor, so it is put back at the end and typing continues in
                // order.
                mNumeroCartaoView.setSelection(mNumeroCartaoView.getText().length());
            }
        });

        mMesValidadeView = (EditText) findViewById(R.id.MesValidade);
        mMesValidadeView.addTextChangedListener(new TextWatcher() {
            boolean isUpdating;

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) {
                    isUpdating = false;
                    return;
                }

                // Removes slashes and puts one after the first two characters, e.g. "1234" becomes
                // "12/34"; text of two characters or fewer is left as is, so the slash appears
                // only once a third character is typed.
                String str = s.toString();
                str = str.replaceAll("[/]", "");  // remove os separadores
                if (str.length() > 2){
                    str = str.substring(0, 2) +  "/" + str.substring(2, str.length());
                }

                isUpdating = true;
                mMesValidadeView.setText(str);
                mMesValidadeView.setSelection(mMesValidadeView.getText().length());
            }
        });

        mCodigoSegurancaView = (EditText) findViewById(R.id.CodigoSeguranca);

        mImagBandeiraView = (ImageView) findViewById(R.id.ImagBandeira);
        mBandeiraView = (Spinner) findViewById(R.id.Bandeira);
        // Display names; BandeiraValues, read in the listener, holds the brand codes at the same
        // indexes, which both the listener and SetFormaPagto rely on.
        String[] CartaoCredito = getResources().getStringArray(R.array.Bandeira);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_cartao_credito, CartaoCredito);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBandeiraView.setAdapter(adapter);
        mBandeiraView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            final String[] CartaoCreditoValues = getResources().getStringArray(R.array.BandeiraValues);

            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                // Code and name come from the same position in the two arrays.
                mCdBandeira = CartaoCreditoValues[pos];
                mNomBandeira = (String) parent.getItemAtPosition(pos);

                // Only codes 7, 8, 9, 10 and 12 change the image; any other code keeps whatever
                // image was shown before.
                if (mCdBandeira.equals("7")){
                    mImagBandeiraView.setImageResource(R.drawable.amex);
                } else if (mCdBandeira.equals("8")){
                    mImagBandeiraView.setImageResource(R.drawable.diners);
                } else if (mCdBandeira.equals("9")){
                    mImagBandeiraView.setImageResource(R.drawable.visa);
                } else if (mCdBandeira.equals("10")){
                    mImagBandeiraView.setImageResource(R.drawable.mastercard);
                } else if (mCdBandeira.equals("12")){
                    mImagBandeiraView.setImageResource(R.drawable.elo);
                }

                // Pega os dados do cartão
                CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
                // The card stored for this brand, if any, replaces whatever is in the fields and
                // shows the delete container; with none the fields are cleared, so changing brand
                // discards unsaved typing.
                CartaoCreditoVO vo = dao.getByCdBandeira(mCdBandeira);

                if (vo != null) {
                    mNumeroCartao = vo.getNumCartao();
                    mMesValidade = vo.getMesValidade();
                    mCodigoSeguranca = vo.getCdSeguranca();
                    mLinearExcluirCCView.setVisibility(View.VISIBLE);
                } else {
                    mNumeroCartao = null;
                    mMesValidade = null;
                    mCodigoSeguranca = null;
                    mLinearExcluirCCView.setVisibility(View.GONE);
                }

                // These setText calls pass through the text watchers above, so the values are
                // regrouped with separators as they are shown.
                mNumeroCartaoView.setText(mNumeroCartao);
                mMesValidadeView.setText(mMesValidade);
                mCodigoSegurancaView.setText(mCodigoSeguranca);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        // Save button: plays the click and runs the checks in GravarCartao, which start the
        // background save only when all of them pass.
        Button mBtnGravarCCView = (Button) findViewById(R.id.BtnGravarCC);
        mBtnGravarCCView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                soundTeclado.start();
                GravarCartao();
            }
        });

        mLinearExcluirCCView = findViewById(R.id.LinearExcluirCC);
        Button mBtnExcluirCCView = (Button) findViewById(R.id.BtnExcluirCC);
        mBtnExcluirCCView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                soundTeclado.start();
                AlertDialog.Builder alt;
                // Confirmation dialog; only the positive button calls ExcluirCartao, the negative
                // one just plays the click.
                alt = new AlertDialog.Builder(new ContextThemeWrapper(CartaoCreditoActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage("Por favor, confirme a exclusão do cartão.");
                alt.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        soundTeclado.start();
                        ExcluirCartao();
                    }
                });
                alt.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        soundTeclado.start();
                        // Nada a fazer
                    }
                });
                alt.show();
            }
        });

        // Obtém o ID da Bandeira
        mCdBandeira = prefs.getString("bandeira", "7");

        // The brand read from preferences just above, code "7" when none was saved, is replaced by
        // the intent extra whenever an intent is present.
        Intent it = getIntent();
        if(it != null){
            // With no "CdCobranca" extra, mCdBandeira becomes null and SetFormaPagto leaves the
            // spinner where it is.
            mCdBandeira = it.getStringExtra("CdCobranca");
            mCdResp = it.getStringExtra("CdResp");
            // Pega os dados do cartão
            CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
            // Same lookup as in the spinner listener, so the fields and delete container match the
            // starting brand.
            CartaoCreditoVO vo = dao.getByCdBandeira(mCdBandeira);
            if (vo != null) {
                mNumeroCartao = vo.getNumCartao();
                mMesValidade = vo.getMesValidade();
                mCodigoSeguranca = vo.getCdSeguranca();
                mLinearExcluirCCView.setVisibility(View.VISIBLE);
            } else {
                mNumeroCartao = null;
                mMesValidade = null;
                mCodigoSeguranca = null;
                mLinearExcluirCCView.setVisibility(View.GONE);
            }
        }

        // Moves the spinner to the starting brand; the selection listener also reacts to
        // selections, reloading the fields for the brand selected.
        SetFormaPagto(mCdBandeira);

        mNumeroCartaoView.setText(mNumeroCartao);
        mMesValidadeView.setText(mMesValidade);
        mCodigoSegurancaView.setText(mCodigoSeguranca);

    }

    /*********************************************************************************
     ****************  M É T O D O S   D A   E X C L U S Ã O   *************************
     *********************************************************************************/

    private void ExcluirCartao() {
        // Reads the number as displayed, dots included, and looks the card up by that text; the
        // save task stores it in the same dotted form before any stripping.
        mNumeroCartao = mNumeroCartaoView.getText().toString();
        // Pega os dados do cartão
        CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
        CartaoCreditoVO vo = dao.getByNumCartao(mNumeroCartao);
        // Fields and preferences are cleared only when delete reports success; otherwise the
        // screen stays as it was with no message.
        if (dao.delete(vo)){

            mNumeroCartaoView.setText(null);
            mMesValidadeView.setText(null);
            mCodigoSegurancaView.setText(null);

            // Salva na Preferência
            SharedPreferences.Editor editor = prefs.edit();
            // Null values clear the saved card fields, and "formapagto" is set to "1" in place of
            // the brand code the save task wrote there.
            editor.putString("bandeira", null);
            editor.putString("numero_cartao", null);
            editor.putString("mes_validade", null);
            editor.putString("codigo_seguranca", null);
            editor.putString("formapagto", "1");
            editor.apply();

            Toast.makeText(this, "Exclusão do Cartão realizada com sucesso.", Toast.LENGTH_LONG).show();

        }
    }

    /*********************************************************************************
     ****************  M É T O D O   D E   S E T   F O R M A   P A G T O    **********
     *********************************************************************************/

    private void SetFormaPagto(String mBandeira){
        // Finds the index whose code equals mBandeira and selects it with its display name; a code
        // not in the list falls back to index 0, and null changes nothing. Example: if "9" sits at
        // index 2 of BandeiraValues, the spinner moves to position 2.
        String[] CartaoCredito = getResources().getStringArray(R.array.Bandeira);
        String[] CartaoCreditoValues = getResources().getStringArray(R.array.BandeiraValues);
        Integer pos;

        if (mBandeira != null) {
            pos = 0;
            for (int i = 0; i < CartaoCreditoValues.length; i++) {
                if (CartaoCreditoValues[i].equals(mBandeira)) {
                    pos = i;
                    break;
                }
            }

            mBandeiraView.setSelection(pos);
            mNomBandeira = CartaoCredito[pos];
        }
    }


    /*********************************************************************************
     ********************  M É T O D O   D E   S A Í D A   D O   C A N C E L A R    **
     *********************************************************************************/

    @Override
    public void onBackPressed() {

        // Replaces the default back behaviour: it goes to the main menu and closes this screen, so
        // the caller gets no result data.
        MenuConsulta();
    }

    /************************************************************************************
     ********************  M É T O D O   M E N U   C O N S U L T A   D A   O S    *******
     ***********************************************************************************/

    private void MenuConsulta() {
		
		// Opens the main menu and finishes this activity, removing it from the back stack.
		Intent it = new Intent(this, MenuMainActivity.class);
		startActivity(it) ;
		finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the card list with RESULT_OK are handled; other returns keep the
        // current form.
        if( RETORNO_CC == requestCode ) {
            // make sure the request was successful
            if ( resultCode == RESULT_OK ) {
                final String num_cartao = data.getStringExtra( "num_cartao" );
                if (num_cartao != null){
                    CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
                    // Loads the chosen card by the number the list returned and fills the fields,
                    // then selects its brand; the spinner listener may then reload the fields from
                    // the card stored for that brand.
                    CartaoCreditoVO vo = dao.getByNumCartao(num_cartao);
                    mNumeroCartaoView.setText(vo.getNumCartao());
                    mMesValidadeView.setText(vo.getMesValidade());
                    mCodigoSegurancaView.setText(vo.getCdSeguranca());

                    SetFormaPagto(vo.getCdBandeira());
                }
            }
        }
    }

    /*************************************************************************************
     ********************  M É T O D O   L I S T   C A R Ã O   C R É D I T O  ************
     *************************************************************************************/

    private void ListCartao() {

        // Opens the card list expecting a result under RETORNO_CC, handled in onActivityResult.
        startActivityForResult(new Intent(getBaseContext(), ListCCActivity.class), RETORNO_CC);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_cartao, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The action bar's up arrow leads to the main menu, the same as back.
            case android.R.id.home:
                soundTeclado.start();
                // Método de saída de cartão de crédito
                MenuConsulta();
                return true;
            // Menu entry that opens the stored card list.
            case R.id.menuListCartao:
                soundTeclado.start();
                // Método de listagem de cartões de crédito
                ListCartao();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*************************************************************************************
     **************  M É T O D O   D E   G R A V Ç Ã O  D O  C A R T Ã O   **************
     ************************************************************************************/

    private void GravarCartao() {
        // Ignores taps while a save task is running; onPostExecute and onCancelled clear mAuthTask
        // again.
        if (mAuthTask != null) {
            return;
        }

        try {
            // Reset errors.
            mNumeroCartaoView.setError(null);
            mMesValidadeView.setError(null);
            mCodigoSegurancaView.setError(null);

            // Guarda os valores informados.
            mNumeroCartao = mNumeroCartaoView.getText().toString();
            mMesValidade = mMesValidadeView.getText().toString();
            mCodigoSeguranca = mCodigoSegurancaView.getText().toString();

            // cancel marks that a check failed and focusView keeps the first failing field; the
            // !cancel guards below stop later checks from replacing that error, so only one field
            // shows an error at a time.
            boolean cancel = false;
            View focusView = null;

            // Verifica o número do cartão.
            if (TextUtils.isEmpty(mNumeroCartao)) {
                mNumeroCartaoView.setError(getString(R.string.error_field_required));
                focusView = mNumeroCartaoView;
                cancel = true;
            } else if (mNumeroCartao.length() != (mCdBandeira.equals("7") ? 18 : mCdBandeira.equals("8") ? 17 : 19)) {
                // Reached when the length differs from the formatted length for the brand, dots
                // counted: 18 for code "7" (15 digits), 17 for code "8" (14 digits) and 19 for any
                // other code (16 digits, e.g. "1234.5678.9012.3456").
                if (!cancel) {
                    mNumeroCartaoView.setError(getString(R.string.error_invalid_numero_cartao));
                    focusView = mNumeroCartaoView;
                    cancel = true;
                }
            }

            // Verifica o mês de validade do cartão.
            if (TextUtils.isEmpty(mMesValidade)) {
                if (!cancel) {
                    mMesValidadeView.setError(getString(R.string.error_field_required));
                    focusView = mMesValidadeView;
                    cancel = true;
                }
            } else if (mMesValidade.length() != 5) {
                // Reached when the text is not the five-character "MM/YY" form the watcher
                // produces.
                if (!cancel) {
                    mMesValidadeView.setError(getString(R.string.error_invalid_validade));
                    focusView = mMesValidadeView;
                    cancel = true;
                }
            } else if (!cancel) {
                // The date checks run only when no earlier field failed.
                Calendar ci = Calendar.getInstance();
                // Calendar.MONTH começa em zero
                int MesAtual = ci.get(Calendar.MONTH) + 1;
                int AnoAtual = ci.get(Calendar.YEAR);
                // Month and year are read from either side of the slash; a non-digit makes
                // parseInt throw NumberFormatException, caught at the end of the method, so
                // nothing is saved.
                int mes = Integer.parseInt(mMesValidade.substring(0, 2));
                int ano = Integer.parseInt(mMesValidade.substring(3, 5));
                if (mes < 1 || mes > 12){
                    if (!cancel) {
                        mMesValidadeView.setError(getString(R.string.error_invalid_validade));
                        focusView = mMesValidadeView;
                        cancel = true;
                    }
                }
                // Keeps the last two digits of the four-digit current year so it can be compared
                // with the two-digit YY.
                AnoAtual = Integer.parseInt(String.valueOf(AnoAtual).substring(2, 4));
                if (ano < AnoAtual) {
                    if (!cancel) {
                        mMesValidadeView.setError(getString(R.string.error_invalid_validade));
                        focusView = mMesValidadeView;
                        cancel = true;
                    }
                }
                // Within the current year the month must not be earlier than the current one: with
                // current month 6 and YY equal to the current suffix, "05" fails and "06" passes;
                // a later YY passes for any month from 1 to 12.
                if (mes < MesAtual && ano == AnoAtual) {
                    if (!cancel) {
                        mMesValidadeView.setError(getString(R.string.error_invalid_validade));
                        focusView = mMesValidadeView;
                        cancel = true;
                    }
                }
            }

            // Verifica o código de segurança do cartão.
            if (TextUtils.isEmpty(mCodigoSeguranca)) {
                if (!cancel) {
                    mCodigoSegurancaView.setError(getString(R.string.error_field_required));
                    focusView = mCodigoSegurancaView;
                    cancel = true;
                }
            } else if (mCodigoSeguranca.length() != 4 && mCdBandeira.equals("7")) {
                // Code "7" needs a 4-character security code; the next branch requires 3
                // characters for every other code.
                if (!cancel) {
                    mCodigoSegurancaView.setError(getString(R.string.error_invalid_codigo_seguranca));
                    focusView = mCodigoSegurancaView;
                    cancel = true;
                }
            } else if (mCodigoSeguranca.length() != 3 && !mCdBandeira.equals("7")) {
                if (!cancel) {
                    mCodigoSegurancaView.setError(getString(R.string.error_invalid_codigo_seguranca));
                    focusView = mCodigoSegurancaView;
                    cancel = true;
                }
            }

            // On failure focus moves to the first bad field and nothing is saved.
            if (cancel) {
                // There was an error; don't attempt Gravar cartao and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Mostra o progresso e inicia a task de gravação do cartão.
                if (ValidaConnection()) {
                    // Reached only when a network reports connected; without one only a toast is
                    // shown and the local store is not written either.
                    mLoginStatusMessageView.setText(R.string.login_progress_cartao_credito);
                    showProgress(true);
                    // The task reads the fields assigned above, so they must be set before
                    // execute.
                    mAuthTask = new CartaoCreditoTask();
                    mAuthTask.execute((Void) null);
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Exactly one of the two views is visible at a time.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true as soon as any network reports CONNECTED; no connected network, or any
     * exception, gives false.
     */
    private boolean ValidaConnection() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Lollipop and later walk getAllNetworks; older versions read getAllNetworkInfo.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                for (Network mNetwork : conn.getAllNetworks()) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }else{
                if (conn != null) {
                    NetworkInfo[] info = conn.getAllNetworkInfo();
                    if (info != null) {
                        for (NetworkInfo anInfo : info) {
                            if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Tarefa assíncrona que grava o cartão e, quando pedido, envia os dados para a OS.
     */
    private class CartaoCreditoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Returns true once the card is written to the store and preferences; when mCdResp is "1"
         * the result then depends on the service order reply. An exception before Flag is set
         * gives false, while one thrown later keeps the value already set.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {

                // Grava os dados do cartão
                CartaoCreditoDAO dao = new CartaoCreditoDAO(getBaseContext());
                CartaoCreditoVO vo = new CartaoCreditoVO();
                vo.setCdBandeira(mCdBandeira);
                vo.setNomBandeira(mNomBandeira);
                vo.setNumCartao(mNumeroCartao);
                vo.setMesValidade(mMesValidade);
                vo.setCdSeguranca(mCodigoSeguranca);

                // Insert or update is chosen by whether the number, still in dotted form, is
                // already stored.
                if (dao.getByNumCartao(mNumeroCartao) == null) {
                    dao.insert(vo);
                } else {
                    dao.update(vo);
                }

                // Salva na Preferência
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("bandeira", mCdBandeira);
                editor.putString("numero_cartao", mNumeroCartao);
                editor.putString("mes_validade", mMesValidade);
                editor.putString("codigo_seguranca", mCodigoSeguranca);
                // The same brand code is stored as "formapagto"; deletion later resets it to "1".
                editor.putString("formapagto", mCdBandeira);
                editor.apply();

                // Local save finished; from here Flag stays true unless the service order reply
                // says otherwise.
                Flag = true;

                // Only when the caller passed CdResp "1" is the card also sent to the service
                // order.
                if (mCdResp.equals("1")) {

                    // Dots are removed before sending; this changes the field too, so
                    // mNumeroCartao holds digits only from here on.
                    if (!TextUtils.isEmpty(mNumeroCartao))
                        mNumeroCartao = mNumeroCartao.replaceAll("[.]", "");

                    // Cria objeto de Parâmetros e executa os serviços.
                    OrdemServico oOS = new OrdemServico();
                    oOS.setCdOS(mCdOS);
                    oOS.setNumAno(mNumAno);
                    oOS.setCdCobranca(mCdBandeira);
                    oOS.setNumDocumento(mNumeroCartao);
                    oOS.setCdSeguranca(mCodigoSeguranca);
                    oOS.setDtValidade(mMesValidade);

                    // Runs on the task's background thread; a reply code other than "1" takes the
                    // service message and turns the result to false.
                    oOS.GravarCC();

                    if (!oOS.getCdResp().equals("1")) {
                        mTxtMsgErro = oOS.getTxtMsgErro();
                        Flag = false;
                    }
                }
            } catch (Exception ignored) {
            }

            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the guard first so another save can start after a failure.
            mAuthTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(CartaoCreditoActivity.this, "Confirmação do Cartão de crédto realizada com sucesso.", Toast.LENGTH_LONG).show();
                // Returns the brand code to the caller under "CdCobranca", the same extra name
                // this screen reads on start.
                setResult( Activity.RESULT_OK, new Intent().putExtra( "CdCobranca", mCdBandeira ) );
                finish();
            } else {
                AlertDialog.Builder alt;
                alt = new AlertDialog.Builder(new ContextThemeWrapper(CartaoCreditoActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");

                // The dialog only closes; the form is visible again so the user can retry.
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                        // Nada a fazer
                    }
                });

                // Mensagem de texto.
                if (!TextUtils.isEmpty(mTxtMsgErro))
                    alt.setMessage(mTxtMsgErro);
                else
                    alt.setMessage("Falha no envio. Por favor, tente de novo.");

                alt.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as onPostExecute when the task is cancelled, so the form is not left
            // hidden.
            mAuthTask = null;
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the media player created in onCreate before the activity goes away.
        soundTeclado.release();
        super.onDestroy();
    }
}
