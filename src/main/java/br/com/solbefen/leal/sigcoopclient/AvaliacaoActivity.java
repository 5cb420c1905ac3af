/*
 * Shows the rating screen for a finished service order and sends the rating in the background.
 * onCreate reads the order code, year, driver name, photo URL and price from the "SIGCOOPGPS"
 * preferences and fills the views with them. Two rating bars and a suggestion box collect the
 * rating. The send button runs attemptEnviar, which checks connectivity and then starts an
 * AvaliacaoTask. On success, onPostExecute clears the stored order and moves to
 * MapaOrigemActivity; on failure it shows a retry dialog. mAuthTask is non-null only while a send
 * is running, which blocks a second send from starting.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.OrdemServico;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

// ************************************************************************
@SuppressLint("NewApi")
public class AvaliacaoActivity extends AppCompatActivity {
    private static  final String PREFS_PRIVATE 	= "SIGCOOPGPS";
    /**
     * Doubles as an in-flight flag: attemptEnviar returns early while this is set, and
     * onPostExecute or onCancelled set it back to null so the user can send again.
     */
    private         AvaliacaoTask               mAuthTask = null;

    private         String          mCdOS,
                                    mNumAno,
                                    mNomeVtr,
                                    mFoto,
                                    mVlPreco,
                                    mTxtSugestao;

    private         SharedPreferences   prefs;  // Salva as informações do app
    /**
     * Both scores start at "5", so a bar the user never touches is sent as a full score; they are
     * kept as strings because GravarAvaliacao receives them that way.
     */
    private         String              mNumNotaMotorista = "5", mNumNotaVeiculo = "5";
    /**
     * Created in onCreate and released in onDestroy; every click and rating change calls start()
     * on it, so it must not be used after release.
     */
    private         MediaPlayer         soundTeclado;       // Som das teclas

    // UI references.
    private EditText    mTxtSugestaoView;
    private TextView    mtxtVlPrecoView, mtxtNmMotoristaView;
    private CircularImageView   txtFotoView;
    private TextView mLoginStatusMessageView;


    private View mLoginStatusView;
    private View mLoginFormView;
    //==============================================================================================

    // ========================================================================
    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_avaliacao);

        //**********************************************************************
        // ------------------------------------
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //********************* Modifica ACTIONBAR *****************************************
        // -----------------                                              ---------------------
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);

            //------------------------------------------------------------
        }
        // **************************************************



        // ************* SOM DO TECLADO ****************************************
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        // ----------------------------------------

        // ************************ Pega dados do serviço ***************
        //PREFERENCIAS DO APP
        prefs = this.getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        // "-1" is the "no order" marker; doInBackground refuses to send when mCdOS still holds it,
        // and onPostExecute writes it back after a successful send.
        mCdOS   = prefs.getString("cdos", "-1");
        mNumAno = prefs.getString("num_ano", "-1");
        // Only the on-screen text gets the "R$ " prefix; the stored value stays a bare number such
        // as "0.00", giving "R$ 0.00" here.
        mVlPreco= ("R$ "+ prefs.getString("VlPreco", "0.00"));
        mNomeVtr= prefs.getString("NomeVtr", "");
        mFoto   = prefs.getString("Foto","");

        // ----------------------------

        // pega o Preco
        mtxtVlPrecoView = findViewById(R.id.txtVlPreco);
        mtxtVlPrecoView.setText(mVlPreco);

        // pega Nome
        mtxtNmMotoristaView = findViewById(R.id.txtNmMotorista);
        mtxtNmMotoristaView.setText(mNomeVtr);

        // pega a foto
        txtFotoView = findViewById(R.id.txtFoto);
        // Any exception while configuring or starting the image load is swallowed, so the screen
        // still opens with only the layout's own image when the photo cannot be shown.
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.clientec)
                    .showImageOnFail(R.drawable.clientec)
                    .showImageOnLoading(R.drawable.clientec)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build();
            // The loader is a process-wide singleton, and this init call configures it with the
            // placeholder and caching options built above.
            ImageLoader.getInstance().init(config);

            ImageSize mImageSize = new ImageSize(100, 100);
            // The load runs asynchronously and the bitmap, decoded toward 100x100, is put on the
            // circular view only in onLoadingComplete; on failure nothing is assigned here.
            ImageLoader.getInstance().loadImage(mFoto, mImageSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    txtFotoView.setImageBitmap(loadedImage);

                }
            });
        } catch (Exception e) {
            // falha ao carregar a foto e ignorada
        }
        //--------------------------------------------------------------

        // *************** PEGA AS NOTAS DO MOTORISTA ********************
        RatingBar mRatingBarMotorista = findViewById(R.id.ratingBarMotorista);
        mRatingBarMotorista.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                soundTeclado.start();
                // The cast truncates, so a half-star rating of 3.5 is stored as "3" and 0.5 as
                // "0".
                int i  = (int) rating;
                mNumNotaMotorista = String.valueOf(i);
            }
        });
        // ----------------------------------

        // *************** PEGA AS NOTAS DA VIATURA ********************
        RatingBar mRatingBarViatura = findViewById(R.id.ratingBarViatura);
        mRatingBarViatura.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                soundTeclado.start();
                int i  = (int) rating;
                mNumNotaVeiculo = String.valueOf(i);
            }
        });
        // ----------------------------------

        // Set up the login form.
        mTxtSugestaoView = findViewById(R.id.TxtSugestao);

        mLoginFormView       = findViewById(R.id.login_form);
        mLoginStatusView     = findViewById(R.id.login_status);
        mLoginStatusMessageView     = findViewById(R.id.login_status_message);

        // The sound plays on every tap, even when attemptEnviar then ignores the tap because a
        // send is already running.
        findViewById(R.id.btn_avaliacao).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        soundTeclado.start();
                        attemptEnviar();
                    }
                });
    }
    //************************************************************************

    @Override
    protected void onDestroy() {
        soundTeclado.release();
        super.onDestroy();
    }

    // ****************** Ao iniciar *****************************************************
    @Override
    protected void onResume(){
        super.onResume();

        //PREFERENCIAS DO APP
        mCdOS   = prefs.getString("cdos", "-1");
        mNumAno = prefs.getString("num_ano", "-1");
        mNomeVtr= prefs.getString("NomeVtr", "-1");
        mFoto   = prefs.getString("Foto","");
        mVlPreco= prefs.getString("VlPreco", "0.00");
        //--------------------------------------------------------------------------------

    }
    //*************************************************************************************************


    //*******************************************************************
    // Desabilita botao voltar
    @Override
    public void onBackPressed(){
    }
    //*******************************************************************



    //**********************************************************************
    // ENVIA A AVALIACAO
    //**********************************************************************
    private void attemptEnviar() {

        // Leaving at once while a task exists keeps repeated taps from sending the same rating
        // twice.
        if (mAuthTask != null) {
            return;
        }

        try {
            // Store values at the time of the attempt.
            mTxtSugestao = mTxtSugestaoView.getText().toString();

            // valida se ha internet
            if(ValidaConnection()){
                mLoginStatusMessageView.setText(R.string.login_progress_avaliacao);
                showProgress(true);
                mAuthTask = new AvaliacaoTask();
                // From Honeycomb on, execute() runs tasks one after another on a single thread, so
                // the thread pool is chosen here to keep this send from waiting behind other
                // AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else
                    mAuthTask.execute((Void) null);
            }
            else
                Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // erro ignorado
        }
    }
    //**********************************************************************
    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // The status view and the form are always shown as opposites: only one of the two is
        // visible at a time.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

//******************************************************************************************
    private class AvaliacaoTask extends AsyncTask<Void, Void, Boolean> {


        //******************************************************************************************
        @Override
        protected Boolean doInBackground(Void... params) {
            // Success requires both a real order code and a reply code of "1". A missing order,
            // any other reply, or any exception thrown by the call all leave Flag false.
            Boolean Flag = false;
            try{
                if(!mCdOS.equals("-1")){
                    // GRAVA A AVALIACAO
                    OrdemServico oOS = new OrdemServico();
                    oOS.GravarAvaliacao(mCdOS, mNumAno, mNumNotaMotorista, mNumNotaVeiculo, mTxtSugestao);
                    // ---------------------------------------------------
                    Flag = oOS.getCdResp().equals("1");
                }

            } catch(Exception e) {
                // ja esta false
            }
            return Flag;

        }


        //******************************************************************************************
        // ao finalizar a solicitacao quando nao ha erro de conexao
        // ******************************************************************************************
        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared before either branch runs, so the failure dialog can be
            // followed straight away by another send.
            mAuthTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(AvaliacaoActivity.this, "Avaliação enviada com sucesso.", Toast.LENGTH_LONG).show();
                // These values match the defaults used when the keys are read, so after apply()
                // the next reads see "no order". For example, mCdOS comes back as "-1" and the
                // send is refused until new order data is stored.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cdos", "-1");
                editor.putString("num_ano", "-1");
                editor.putString("NomeVtr", "");
                editor.putString("Foto", "");
                editor.putString("VlPreco", "0.00");
                editor.apply();

                // Chama a prox. tela - MAPA ORIGEM
                Intent it = new Intent(AvaliacaoActivity.this,MapaOrigemActivity.class);
                //------------------------------
                startActivity(it);
                //-------------------------------------------------------------
                finish();
            } else {
                // *******************************************************
                android.app.AlertDialog.Builder alt = new android.app.AlertDialog.Builder(
                        new ContextThemeWrapper(AvaliacaoActivity.this, R.style.dialogStyle));
                // The dialog only informs the user and plays the key sound when closed; the form
                // is visible again, so retrying means pressing the send button once more.
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                    }
                });
                alt.setMessage("Falha no envio. Por favor, tente de novo.");
                alt.show();
                // *******************************************************
            }
        }
        //***************************************************************************************************


        @Override
        protected void onCancelled() {
            // Same reset as after a finished task, so a cancelled send does not leave the button
            // locked or the progress view shown.
            mAuthTask = null;
            showProgress(false);
        }
    }
    //==================================================================================================

//**********************************************************************************************
    // VALIDA CONEXAO - RETORNA TRUE SE ESTIVER TUDO OK
//**********************************************************************************************
    private boolean ValidaConnection(){
        try{
            final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Lollipop and later list Network objects and look up their info one by one; older
            // versions use getAllNetworkInfo instead. Both branches return true at the first
            // network whose state is CONNECTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] mNetworks = conn.getAllNetworks();
                for (Network mNetwork : mNetworks) {
                    // getNetworkInfo can return null for a network that went away; it is skipped.
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }
            else {
                // A null array or an empty list of networks falls through to the final return
                // false.
                NetworkInfo[] infoAvailableNetworks = conn.getAllNetworkInfo();
                if (infoAvailableNetworks != null) {
                    for (NetworkInfo net : infoAvailableNetworks) {
                        if (net.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch(Exception e){
            // Any failure while querying the connectivity service counts as "no connection", so
            // the caller shows the signal-loss toast instead of starting a send.
            return false;
        }

        return false;
    }
//**************************************************************************************************
}
