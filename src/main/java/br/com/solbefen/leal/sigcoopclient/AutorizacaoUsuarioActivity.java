/*
 * Edits a contract user: it creates one when started without extras, or changes or deletes the one
 * passed in. The cost-center spinner is filled from the local table first, then filled again after
 * a background task replaces that table with the server's list. Saving and deleting both go
 * through one AutorizacaoTask, guarded by mAuthTask, with a progress dialog shown while it runs.
 * Success returns to MenuMainActivity, and failure shows the server's message or a generic one.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Empresa;
import br.com.solbefen.leal.sigcoop.dao.CentroCustoDAO;
import br.com.solbefen.leal.sigcoop.vo.CentroCustoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usuário do contrato: novo (MenuMainActivity, sem extras) ou o escolhido na lista
 * (MenuConsultaActivity: NmUsuario, TxtSenha, TxtCentroCusto e IndGestor), para gravar ou excluir.
 */
public class AutorizacaoUsuarioActivity extends AppCompatActivity {

    private static final String PREFS_PRIVATE = "SIGCOOPGPS";

    private MediaPlayer soundTeclado;
    private ProgressDialog dialog;
    /**
     * Non-null while a save or delete is in flight; Executar ignores taps until onPostExecute
     * clears it.
     */
    private AutorizacaoTask mAuthTask = null;

    private String mCdEmpresa;
    private String mNmUsuario;
    private String mTxtSenha;
    /**
     * Description of the cost center to preselect: it comes from the extra at first, then from the
     * spinner's current choice on reloads.
     */
    private String mTxtCentroCusto;
    /**
     * Kept in the same order as the spinner entries, so a spinner position indexes straight into
     * this list.
     */
    private List<CentroCustoVO> mListCC;

    private EditText mNmUsuarioView;
    private EditText mTxtSenhaView;
    private Spinner mCentroCustoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorizacao_usuario);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        SharedPreferences prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        // Company code for the Empresa calls; "-1" when none is stored.
        mCdEmpresa = prefs.getString("empresa", "-1");

        mNmUsuarioView = (EditText) findViewById(R.id.NmUsuarioAut);
        mTxtSenhaView = (EditText) findViewById(R.id.TxtSenhaAut);
        mCentroCustoView = (Spinner) findViewById(R.id.SpnCentroCusto);
        TextView mIndGestorView = (TextView) findViewById(R.id.txtIndGestorAut);
        View mBtnExcluirView = findViewById(R.id.BtnExcluirAut);

        Intent it = getIntent();
        mNmUsuario = it.getStringExtra("NmUsuario");
        mTxtCentroCusto = it.getStringExtra("TxtCentroCusto");
        // A name extra means an existing user; without one, the manager label and the delete
        // button are hidden.
        if (mNmUsuario != null) {
            // O nome identifica o usuário no contrato: na alteração ele não muda
            mNmUsuarioView.setText(mNmUsuario);
            mNmUsuarioView.setEnabled(false);
            mTxtSenhaView.setText(it.getStringExtra("TxtSenha"));
            mIndGestorView.setText("Gestor: " + it.getStringExtra("IndGestor"));
        } else {
            mIndGestorView.setVisibility(View.GONE);
            mBtnExcluirView.setVisibility(View.GONE);
        }

        // Fills the spinner from the stored list right away; the task below then refreshes that
        // list from the server and fills the spinner again.
        CarregarCC();
        new CentroCustoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.BtnGravarAut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                // Fields are read at tap time, and the checks run in order: name, password,
                // cost-center list. Only the first failure is shown.
                mNmUsuario = mNmUsuarioView.getText().toString();
                mTxtSenha = mTxtSenhaView.getText().toString();
                if (TextUtils.isEmpty(mNmUsuario)) {
                    mNmUsuarioView.setError(getString(R.string.error_field_required));
                    mNmUsuarioView.requestFocus();
                } else if (TextUtils.isEmpty(mTxtSenha)) {
                    mTxtSenhaView.setError(getString(R.string.error_field_required));
                    mTxtSenhaView.requestFocus();
                } else if (mListCC.isEmpty()) {
                    Toast.makeText(AutorizacaoUsuarioActivity.this, "Centro de custo ausente.", Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the selected center's numeric code as a string; a non-null value is
                    // what makes AutorizacaoTask save rather than delete.
                    Executar(String.valueOf(mListCC.get(mCentroCustoView.getSelectedItemPosition()).getCdCentroCusto()));
                }
            }
        });

        mBtnExcluirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AutorizacaoUsuarioActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage("Confirma a exclusão do usuário " + mNmUsuario + "?");
                alt.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                        // A null code tells AutorizacaoTask to delete the user named in
                        // mNmUsuario.
                        Executar(null);
                    }
                });
                alt.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                    }
                });
                alt.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back and Up both go to MenuMainActivity and close this screen instead of returning to
        // the previous one.
        MenuMain();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            soundTeclado.start();
            MenuMain();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void MenuMain() {
        startActivity(new Intent(this, MenuMainActivity.class));
        finish();
    }

    /**
     * Centros de custo guardados no aparelho, com o do usuário (ou o já escolhido) selecionado.
     */
    private void CarregarCC() {
        // On the first call the spinner has no adapter yet, so the value from the extra is kept;
        // on the reload after the refresh, the user's current choice is kept instead.
        if (mCentroCustoView.getSelectedItem() != null) {
            mTxtCentroCusto = (String) mCentroCustoView.getSelectedItem();
        }
        // A null result is treated as an empty list, which leaves the spinner empty and makes a
        // save show the missing cost-center toast.
        mListCC = new CentroCustoDAO(getBaseContext()).getAll();
        if (mListCC == null) {
            mListCC = new ArrayList<CentroCustoVO>();
        }
        List<String> nomes = new ArrayList<String>();
        int pos = 0;
        for (CentroCustoVO vo : mListCC) {
            // The last description equal to the wanted one wins, and 0 is used when none matches
            // or the wanted one is null: with A, B, C and "B" wanted, pos is 1.
            if (vo.getTxtDescricao().equals(mTxtCentroCusto)) {
                pos = nomes.size();
            }
            nomes.add(vo.getTxtDescricao());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nomes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCentroCustoView.setAdapter(adapter);
        mCentroCustoView.setSelection(pos);
    }

    /**
     * Grava (com o código do centro de custo) ou exclui (cdCC null) o usuário.
     */
    private void Executar(String cdCC) {
        if (mAuthTask == null) {
            // The progress dialog is indeterminate and stays until onPostExecute dismisses it.
            dialog = ProgressDialog.show(this, "Aguarde", "Enviando...", true);
            mAuthTask = new AutorizacaoTask(cdCC);
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Atualiza os centros de custo do contrato (MontarCentroCusto) na tabela local.
     */
    private class CentroCustoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Empresa oEmp = new Empresa(mCdEmpresa);
                oEmp.MontarCentroCusto();
                // Local rows are replaced only on a "1" response; otherwise the table and the
                // spinner are left as they were.
                if (oEmp.getCdResp().equals("1")) {
                    CentroCustoDAO dao = new CentroCustoDAO(getBaseContext());
                    // Deletes every stored center before inserting the server's list, so centers
                    // removed on the server also disappear locally.
                    for (CentroCustoVO vo : dao.getAll()) {
                        dao.delete(vo);
                    }
                    JSONArray vet = oEmp.getVetJSON();
                    for (int i = 0; i < vet.length(); i++) {
                        JSONObject obj = vet.getJSONObject(i);
                        CentroCustoVO vo = new CentroCustoVO();
                        vo.setCdCentroCusto(obj.getInt("CdCentroCusto"));
                        vo.setTxtDescricao(obj.getString("TxtDescricao"));
                        dao.insert(vo);
                    }
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Rebuilds the spinner and keeps the current selection by description.
                CarregarCC();
            }
        }
    }

    private class AutorizacaoTask extends AsyncTask<Void, Void, Boolean> {
        private final String cdCC;
        private String mErro;

        AutorizacaoTask(String cdCC) {
            this.cdCC = cdCC;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Empresa oEmp = new Empresa(mCdEmpresa);
                oEmp.setNmUsuario(mNmUsuario);
                // Password and cost center are sent only when saving; a delete sends just the
                // company and the user name.
                if (cdCC != null) {
                    oEmp.setPasswork(mTxtSenha);
                    oEmp.setCdCC(cdCC);
                    oEmp.GravarEmpresaAutorizacao();
                } else {
                    oEmp.ExcluirEmpresaAutorizacao();
                }
                // Read whatever the outcome, so the failure dialog can show the server's text.
                mErro = oEmp.getTxtMsgErro();
                return oEmp.getCdResp().equals("1");
            } catch (Exception e) {
                // If the exception comes before mErro is read, mErro stays null and the dialog
                // shows the generic message.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before anything else, so another attempt can start after a failure.
            mAuthTask = null;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (success) {
                Toast.makeText(AutorizacaoUsuarioActivity.this, cdCC != null ? "Gravação realizada com sucesso."
                        : "Exclusão realizada com sucesso.", Toast.LENGTH_LONG).show();
                // Leaves for the main menu only on success; a failure keeps the form filled so the
                // user can try again.
                MenuMain();
            } else {
                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(AutorizacaoUsuarioActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage(TextUtils.isEmpty(mErro) ? "Falha no envio. Por favor, tente de novo." : mErro);
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                    }
                });
                alt.show();
            }
        }
    }
}
