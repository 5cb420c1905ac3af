/*
 * Lets the user pick a ride destination on a map, resolves its address, estimates a fare and
 * submits the order. The destination is the point the camera settles on: onCameraChange copies the
 * target into the latitude and longitude fields, and GetGPS turns it into an address. That lookup
 * first uses the platform Geocoder on a worker thread that reports through hEnd, and falls back to
 * a web geocoding request in LocationAsyncTask when it fails. The price button runs RotaAsyncTask,
 * which draws the route and opens the sales screen with a computed fare, and the taxi button runs
 * OSTask, which saves the order and opens the next screen. The origin arrives in the starting
 * intent, tariffs and payment data come from shared preferences, and FlagEnd decides whether
 * camera moves may still change the destination.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import br.com.solbefen.leal.sigcoop.dao.OrdemServicoDAO;
import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;
import com.google.maps.android.PolyUtil;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaDestinoActivity extends AppCompatActivity implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so its messages are handled there. LocationAddress runs on a worker thread and sends
     * its outcome here, so the views are only touched from the UI thread. Message 0 means an
     * address (or nothing new) was found; message 1 means the Geocoder lookup failed.
     */
    private final Handler hEnd = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for both outcomes, so the markers and route drawn for an earlier destination
            // are removed as soon as the address of the new camera target is reported.
            LimparRota();

            if(msg.what==0 ){

                // A null logradouro can remain when the Geocoder result has no thoroughfare; the
                // placeholder text is then shown instead of an empty label.
                if(end.logradouro!=null){
                    txtEnderecoDestinoView.setText(end.logradouro);
                }else{
                    txtEnderecoDestinoView.setText("SEU DESTINO");
                }

            }else{
                // Clears every text field of the address, so an earlier destination's street or
                // district cannot be sent with the new coordinates.
                end.logradouro = null;
                end.complemento = null;
                end.bairro = null;
                end.municipio = null;
                end.estado = null;
                txtEnderecoDestinoView.setText("SEU DESTINO");

                // A latitude of 0 is treated as "no position yet", because the field starts at 0;
                // in that case no web lookup is started.
                if(latitude!=0){
                    SetLocationAddress(latitude, longitude);
                }
            }

        }
    };

    /**
     * Name of the preferences file that holds the login, payment, tariff and per-order values read
     * in onCreate and written by MapGeo, MenuMain and OSTask.
     */
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private SharedPreferences prefs;

    private TextView txtEnderecoOrigemView;
    private TextView txtEnderecoDestinoView;
    private TextView txtDistanciaView;
    private TextView txtFormaPagtoView;
    private TextView txtTipoOSView;

    private ImageView imgDestinoView;

    /**
     * Polls checkLocation until a first position is known; created in onCreate and removed from
     * handler in onDestroy.
     */
    private Runnable runnable;
    private final Handler handler = new Handler();

    private MediaPlayer soundTeclado;
    private PowerManager.WakeLock wl;

    /**
     * Static, so it is shared by CalcularRota and EnviarPedido; whichever task finishes or is
     * cancelled dismisses it and sets it back to null.
     */
    private static ProgressDialog dialog;

    private LocationManager lm;
    private LocationListener ll;
    /**
     * Coordinates of the destination. They start at 0, meaning unknown, are first filled from the
     * device's last known position, and are then replaced by camera moves, a saved address or a
     * place search.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Origin coordinates taken from the starting intent; they default to 0 when the extras are
     * absent.
     */
    private double mNumLatitudeOrigem = 0;
    private double mNumLongitudeOrigem = 0;

    private LatLng LatLngOrigem;
    private LatLng LatLngDestino;

    /**
     * While false, onCameraChange ignores every camera move. It becomes false once a fare has been
     * computed and true again when a destination is chosen from the saved list or the place
     * search.
     */
    private Boolean FlagEnd = true;

    /*==========================================================================================*/
    private List<LatLng> LatLngs;
    private Polyline poly;

    private GoogleMap mMap;
    private Marker markerOrigem;
    private Marker markerDestino;

    /**
     * zoomMap and bearingMap stay at 0 until LocationGPS sets them, and setUpMap builds every
     * camera position from them.
     */
    private float zoomMap;
    private float bearingMap;
    /**
     * Address of the current destination, filled either by LocationAddress or by LocationAsyncTask
     * and read by the handler, the price button and RotaAsyncTask's caller.
     */
    private Endereco end;

    private static final int REQUEST_PERMISSION = 3;
    /**
     * Static, so it is shared by every instance of this screen. It stays false while a permission
     * request is pending, so the prompt is not shown twice, and is set back to true in
     * onRequestPermissionsResult.
     */
    private static boolean FlagPermission = true;

    /*==========================================================================================*/

    private OSTask mAuthTask = null;
    /**
     * mRotaAsyncTask is non-null while a route request runs and blocks a second one in
     * CalcularRota; mAuthTask does the same for EnviarPedido.
     */
    private RotaAsyncTask mRotaAsyncTask = null;
    private LocationAsyncTask mLocationAsyncTask = null;

    /*==========================================================================================*/

    private GoogleApiClient client2;
    private Boolean FlagMapGeo;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning screens
     * apart by them.
     */
    private static final int RETORNO_END = 1;
    private static final int RETORNO_PESQ = 2;
    private static final int RETORNO_PRECO = 4;
    private static final int RETORNO_PROGRAMADA = 5;

    private String mCdCliente;
    private String mLogradouro;
    private String mBairro;
    private String mMunicipio;
    private String mEstado;
    private String mNomDestino;
    private String mCdCobranca;
    /**
     * "1" means an immediate ride; any other value sends the user to the scheduling screen first,
     * as the taxi button's listener shows.
     */
    private String mCdStatus;
    private String mNrEndereco;
    private String mTxtComplEndereco;
    private String mTxtObs;
    private String mDtCorrida;
    private String mHrCorrida;
    private String mCdPerfil;
    private String mCdEmpresa;
    private String mIndAvulso;
    private String mNumeroCartao;
    private String mDtValidade;
    private String mCdSeguranca;
    private String mTxtSenha;

    private String mNumBand;
    /**
     * Tariff values are kept as text and parsed with Double.parseDouble when a fare is computed,
     * so a non-numeric stored value stops the fare screen from opening.
     */
    private String mVlBand;
    private String mVlEmbarque;
    private String mVlMinCorrida;
    private String mVlMinParada;
    private String mVlMinimo;
    private String mVlViagem;
    private String mVlExecutivo;
    private String mVlUtilitario;


    /**
     * Plain holder for the text parts of a geocoded address and the point it belongs to.
     */
    public class Endereco {
        public String logradouro;
        public String complemento;
        public String bairro;
        public String municipio;
        public String estado;

        public double latitude;
        public double longitude;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(  R.layout.activity_mapa_destino);

        // Must exist before the map or any button can fire, because hEnd, the price button and
        // both geocoding paths read end without a null check.
        end = new Endereco();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is released in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        // FLAG_KEEP_SCREEN_ON only keeps the display on; the partial wake lock keeps the CPU
        // running as well while this screen exists.
        wl.acquire();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later; until then mMap is null, which is why every map helper
        // checks it first.
        mapFragment.getMapAsync(this);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO |
                            ActionBar.DISPLAY_SHOW_HOME |
                            ActionBar.DISPLAY_HOME_AS_UP |
                            ActionBar.DISPLAY_SHOW_TITLE
            );
        }

        soundTeclado =  MediaPlayer.create(this, R.raw.teclado);
        prefs =  getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        // Restores the last satellite setting chosen through MapGeo.
        FlagMapGeo = prefs.getBoolean("MapGeo", false);
        mCdCliente = prefs.getString("cod_cliente", "-2");
        mCdCobranca = prefs.getString("cod_cobranca", "1");
        mCdStatus = prefs.getString("cod_status", "1");
        mCdPerfil = prefs.getString("cod_perfil", "0");
        mCdEmpresa = prefs.getString("empresa", null);

        mIndAvulso = prefs.getString("voucher_avulso", "N");
        mNumeroCartao = prefs.getString("numero_cartao", null);
        mDtValidade = prefs.getString("mes_validade", null);
        mCdSeguranca = prefs.getString("codigo_seguranca", null);

        mNumBand = prefs.getString("NumBand", "1");
        mVlBand = prefs.getString("VlBand", "0");
        mVlEmbarque = prefs.getString("VlEmbarque", "0");
        mVlMinCorrida = prefs.getString("VlMinCorrida", "0");
        mVlMinParada = prefs.getString("VlMinParada", "0");
        mVlMinimo = prefs.getString("VlMinimo", "0");
        mVlViagem = prefs.getString("VlViagem", "0");
        mVlExecutivo = prefs.getString("VlExecutivo", "0");
        mVlUtilitario = prefs.getString("VlUtilitario", "0");


        imgDestinoView = (ImageView) findViewById(R.id.imgDestino);
        imgDestinoView.setVisibility(View.VISIBLE);

        txtDistanciaView = (TextView)findViewById(R.id.txtDistancia);
        txtDistanciaView.setVisibility(View.INVISIBLE);
        txtEnderecoOrigemView = (TextView) findViewById(R.id.txtEnderecoOrigem);

        txtEnderecoDestinoView = (TextView) findViewById(R.id.txtEnderecoDestino);

        txtFormaPagtoView = (TextView) findViewById(R.id.txtFormaPagto);
        txtTipoOSView = (TextView) findViewById(R.id.txtTipoOS);

        // A stored code that is not in the values array leaves the label with its layout text.
        SetFormaPagto(mCdCobranca);
        SetTipoCorrida(mCdStatus);

        findViewById(R.id.BtnTaxi).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                // Clearing the date and time matters: OSTask.onPostExecute opens the live tracking
                // screen only when mDtCorrida is null, and the scheduled list otherwise.
                if(mCdStatus.equals("1"))
                {
                    mDtCorrida = null;
                    mHrCorrida = null;
                    EnviarPedido();
                }
                else {
                    // For a scheduled ride the order is sent only after ProgramadaActivity returns
                    // RESULT_OK with a date and time.
                    openProgramada();
                }
            }
        });

        findViewById(R.id.LinearOperacao).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                openAutocompleteActivity();
            }
        });

        /*-------------*/

        findViewById(R.id.PesquisaEndereco).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                openAutocompleteActivity();
            }
        });

        findViewById(R.id.LinearFormaPagto).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                FormaPagto();
            }
        });

        findViewById(R.id.LinearTipoCorrida).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                TipoCorrida();
            }
        });

        /*-------------*/

        findViewById(R.id.BtnSatelite).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                MapGeo();
            }
        });

        findViewById(R.id.BtnEndereco).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                ListEndereco();
            }
        });

        findViewById(R.id.BtnPreco).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();

                // A null logradouro means no address has been resolved for the current
                // destination, so no route is requested.
                if(end.logradouro!=null){
                    CalcularRota();
                }else{

                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaDestinoActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Destino ausente.");
                    alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                        }
                    });
                    alt.show();
                }

            }
        });


        // The origin address parts and coordinates come from the screen that started this one;
        // they are shown here and sent with the order.
        Intent it = getIntent();
        if (it != null) {
            mLogradouro = it.getStringExtra("txtLogradouro");
            mBairro = it.getStringExtra("txtBairro");
            mMunicipio = it.getStringExtra("txtMunicipio");
            mEstado = it.getStringExtra("txtEstado");
            mNumLatitudeOrigem = it.getDoubleExtra("numLatitude", 0);
            mNumLongitudeOrigem = it.getDoubleExtra("numLongitude", 0);
        }

        // Per-order values read once; OSTask clears these keys in preferences after a successful
        // order.
        mNrEndereco = prefs.getString("NrEndereco", "");
        mTxtComplEndereco = prefs.getString("TxtComplEndereco", "");
        mTxtObs = prefs.getString("TxtObs", "");

        txtEnderecoOrigemView.setText(mLogradouro);

        // Both checks only inform the user with a toast or dialog; neither stops the screen from
        // loading.
        checkConnection();
        checkGPS();

        // Reschedules itself every 500 ms only while latitude is still 0. Once checkLocation, a
        // camera move or any other path sets a non-zero latitude, the next run stops the loop.
        runnable = new Runnable() {
            @Override
            public void run() {
                if(latitude==0){
                    checkLocation();
                    handler.postDelayed(this, 500);
                }
            }
        };

        handler.postDelayed(runnable,  500);

        // App indexing client; it is connected in onStart and disconnected in onStop.
        client2 = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending poll first keeps checkLocation from running on a destroyed
        // activity; the media player and wake lock are then released.
        handler.removeCallbacks(runnable);
        soundTeclado.release();
        wl.release();
        super.onDestroy();
    }

    /**
     * Opens the place autocomplete activity; the result arrives in onActivityResult.
     */
    private void openAutocompleteActivity() {
        try {
            // The autocomplete activity requires Google Play Services to be available. The intent
            // builder checks this and throws an exception if it is not the case.
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                    .build(MapaDestinoActivity.this);
            startActivityForResult(intent, RETORNO_PESQ);


        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(MapaDestinoActivity.this, e.getConnectionStatusCode(), 0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            String message = "Google Play Services is not available: " + GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Toast.makeText(MapaDestinoActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Scales by a power of ten, rounds to the nearest whole number and scales back. For example,
     * value -23.55051 and places 4 give factor 10000, -235505.1 rounds to -235505, and the result
     * is -23.5505. A negative places value is rejected.
     */
    double roundDecimals(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;
    }

    /**
     * ===================================================================================================================================================
     * Método para posicionar o zoom do mapa.
     * ===================================================================================================================================================
     */
    private void setUpMap() {

        try{

            if (latitude != 0) {

                if (null != mMap) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoomMap).bearing(bearingMap).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

        }catch (Exception e){
        }
    }
    /**
     * ===================================================================================================================================================
     * Método para configurar o mapa.
     * ===================================================================================================================================================
     */
    private void setUpMapIfNeeded() {

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(MapaDestinoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {


                    // Keeps this method and checkLocation, which both run at start-up, from
                    // stacking two permission dialogs.
                    if (FlagPermission) {
                        FlagPermission = false;
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSION);
                    }
                    return;
                }

            }

            if (null != mMap) {


                mMap.getUiSettings().setAllGesturesEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.getUiSettings().setCompassEnabled(false);

                // Applies the persisted satellite choice so the map opens in the same mode MapGeo
                // last saved.
                if (FlagMapGeo) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                // The map's own location layer stays off; positions come from LocationManager in
                // checkLocation instead.
                mMap.setMyLocationEnabled(false);
                mMap.setTrafficEnabled(true);
                mMap.setIndoorEnabled(false);
                mMap.setBuildingsEnabled(false);

                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                // Get the button view
                View zoomControls = mapFragment.getView().findViewById(0x1);
                if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // ZoomControl is inside of RelativeLayout
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

                    // Align it to - parent top|right
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // Converts dp to pixels for the current screen; at a density of 2.0, 180 dp
                    // gives 360 px and 5 dp gives 10 px.
                    int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
                    int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                    // Update margins: 180dp top, 5dp elsewhere
                    params.setMargins(
                            right,
                            top,
                            right,
                            right);
                }
                // Get the button view
                View locationButton = mapFragment.getView().findViewById(0x2);

                if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                    // Align it to - parent top|right

                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


                    int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
                    int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                    // Update margins: 120dp top, 5dp elsewhere
                    params.setMargins(
                            right,
                            top,
                            right,
                            right);
                }

                // Registering the camera listener is what makes panning the map choose a new
                // destination; before this point camera moves have no effect on latitude and
                // longitude.
                mMap.setOnCameraChangeListener(this);
                mMap.setOnMyLocationButtonClickListener(this);
            }

        }catch (Exception e){
        }
    }

    /**
     * Places the destination marker at the current latitude and longitude. An existing marker is
     * moved; after LimparRota has set it to null, a new one is added.
     */
    private void setUpDestino() {
        if (null != mMap) {
            try{

                LatLngDestino = new LatLng(latitude, longitude);

                if(markerDestino!=null){
                    markerDestino.setPosition(LatLngDestino);
                }else{
                    markerDestino = mMap.addMarker(new MarkerOptions()
                            .position(LatLngDestino)
                            .title("Destino")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdestino)));
                }

            }catch (Exception e){
            }
        }
    }

    /**
     * Same as setUpDestino, but for the origin coordinates received in the intent.
     */
    private void setUpOrigem() {
        if (null != mMap) {
            try{

                LatLngOrigem = new LatLng(mNumLatitudeOrigem, mNumLongitudeOrigem);

                if(markerOrigem!=null){
                    markerOrigem.setPosition(LatLngOrigem);
                }else{
                    markerOrigem = mMap.addMarker(new MarkerOptions()
                            .position(LatLngOrigem)
                            .title("Partida")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maporigem)));
                }

            }catch (Exception e){
            }
        }
    }

    /**
     * Shows the fixed centre pin again and removes both markers and the route line, setting each
     * field to null so the next drawing creates fresh map objects. Any exception is rethrown to
     * the caller, and each caller wraps the call in its own try block.
     */
    private void LimparRota() {
        try{

            imgDestinoView.setVisibility(View.VISIBLE);

            if(markerOrigem!=null){
                markerOrigem.remove();
                markerOrigem = null;
            }

            if(markerDestino!=null){
                markerDestino.remove();
                markerDestino = null;
            }

            if(poly!=null){
                poly.remove();
                poly = null;
            }

        }catch(Throwable t){
            throw t;
        }
    }

    /*==========================================================================================*/

    @Override
    public void onBackPressed() {
        // Back does not just close this screen; it reopens the origin screen and finishes this
        // one.
        Origem();
    }

    /**
     * The chosen saved address comes back under RETORNO_END with its database id in the "id"
     * extra.
     */
    private void ListEndereco() {
        Intent it = new Intent( this, ListEnderecoActivity.class);
        startActivityForResult(it, RETORNO_END);
    }

    private void MenuMain() {

        SharedPreferences.Editor editor = prefs.edit();
        // Stores "L" under the "tela" key before opening the main menu.
        editor.putString("tela", "L");
        editor.apply();

        Intent it = new Intent( this, MenuMainActivity.class);
        startActivity(it);
    }

    /*==========================================================================================*/

    private void FormaPagto()
    {
        // The tapped index is used in both FormaPagto and FormaPagtoValues, so the two arrays must
        // have the same length and order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha o Pagamento:");
        builder.setItems(R.array.FormaPagto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                String[] FormaPagtoValues  = getResources().getStringArray(R.array.FormaPagtoValues);
                String[] FormaPagto  = getResources().getStringArray(R.array.FormaPagto);

                // Only the in-memory code changes; the preference "cod_cobranca" keeps its stored
                // value.
                mCdCobranca = FormaPagtoValues[item];
                txtFormaPagtoView.setText(FormaPagto[item]);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Linear search for the first value equal to the code; a null code or no match leaves the
     * label unchanged.
     */
    private void SetFormaPagto(String mcdCobranca) {
        String[] FormaPagto  = getResources().getStringArray(R.array.FormaPagto);
        String[] FormaPagtoValues  = getResources().getStringArray(R.array.FormaPagtoValues);

        if(mcdCobranca!=null){

            for( int i = 0; i < FormaPagtoValues.length; i++){
                if (FormaPagtoValues[i].equals( mcdCobranca )){
                    txtFormaPagtoView.setText(FormaPagto[i]);
                    break;
                }
            }
        }
    }

    private void TipoCorrida()
    {
        // Same index pairing as FormaPagto, here between TipoOS and TipoOSValues.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha a Corrida:");
        builder.setItems(R.array.TipoOS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                String[] TipoOSValues  = getResources().getStringArray(R.array.TipoOSValues);
                String[] TipoOS  = getResources().getStringArray(R.array.TipoOS);

                // The chosen code decides what the taxi button does next: "1" sends at once,
                // anything else opens scheduling.
                mCdStatus = TipoOSValues[item];
                txtTipoOSView.setText(TipoOS[item]);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same lookup as SetFormaPagto, for the ride type label.
     */
    private void SetTipoCorrida(String mcdStatus) {
        String[] TipoOS  = getResources().getStringArray(R.array.TipoOS);
        String[] TipoOSValues  = getResources().getStringArray(R.array.TipoOSValues);

        if(mcdStatus!=null){

            for( int i = 0; i < TipoOSValues.length; i++){
                if (TipoOSValues[i].equals( mcdStatus )){
                    txtTipoOSView.setText(TipoOS[i]);
                    break;
                }
            }
        }
    }

    /*==========================================================================================*/

    private void openProgramada() {

        // Pre-fills the scheduling screen with the current date and time in the default locale,
        // formatted as day/month/year and 24-hour hours:minutes.
        SimpleDateFormat mDtFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = Calendar.getInstance().getTime();
        mDtCorrida = mDtFormat.format(date);

        SimpleDateFormat mHrFormat = new SimpleDateFormat("HH:mm");
        Date hora = Calendar.getInstance().getTime();
        mHrCorrida = mHrFormat.format(hora);

        Intent it = new Intent(this, ProgramadaActivity.class);
        it.putExtra("DtCorrida", mDtCorrida);
        it.putExtra("HrCorrida", mHrCorrida);
        startActivityForResult(it, RETORNO_PROGRAMADA);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The three request codes are checked in separate if statements; each block runs only for
        // its own code with RESULT_OK.
        if ((RETORNO_PROGRAMADA == requestCode) && (resultCode == RESULT_OK)) {

            // The date and time picked on the scheduling screen replace the pre-filled ones, so
            // mDtCorrida is non-null and a successful order opens the scheduled list.
            mDtCorrida = data.getStringExtra("DtCorrida");
            mHrCorrida = data.getStringExtra("HrCorrida");
            EnviarPedido();
        }

        if ((RETORNO_END == requestCode) && (resultCode == RESULT_OK)) {
            // 0 is the default for a missing extra, so only a positive id is looked up in the
            // local database.
            int id = data.getIntExtra("id",0);

            if(id>0){

                try{

                    OrdemServicoDAO dao = new OrdemServicoDAO(getBaseContext());
                    OrdemServicoVO vo = dao.getById(id);
                    latitude = vo.getNumLatitude();
                    longitude = vo.getNumLongitude();

                    // Re-enables camera tracking, moves the camera to the saved point and resolves
                    // its address text from the coordinates.
                    FlagEnd = true;
                    setUpMap();
                    GetGPS();

                }catch (Exception e){
                }
            }
        }

        if ((RETORNO_PESQ == requestCode) && (resultCode == RESULT_OK)) {
            try{
                // Clears any drawn route before the new destination is set.
                LimparRota();

                Place place  = PlaceAutocomplete.getPlace(this, data);
                latitude = place.getLatLng().latitude;
                longitude = place.getLatLng().longitude;
                txtEnderecoDestinoView.setText(place.getName());
                // The place name is used as the street line directly and is not geocoded. The
                // camera move that follows compares its target with these coordinates after
                // rounding to four decimals, so a camera that lands on this point does not replace
                // the name.
                end.logradouro = (String) place.getName();

                FlagEnd = true;
                setUpMap();

            }catch (Exception e){
            }
        }

    }

    /*==========================================================================================*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The action bar's up button goes back to the origin screen, the same as the back key.
            case android.R.id.home:
                Origem();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*==========================================================================================*/
    /*
     * Volta para a tela de origem e fecha esta.*/

    private void Origem() {
        Intent it = new Intent( this, MapaOrigemActivity.class);
        startActivity(it);
        this.finish();
    }

    /*==========================================================================================*/

    @SuppressWarnings("deprecation")
    private void checkConnection()
    {

        try{
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Network[] networks = conn.getAllNetworks();

                Boolean Connect = false;
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);

                    // getNetworkInfo can return null for a network that has just gone away; such a
                    // network is skipped.
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        Connect = true;
                        Toast.makeText(this, "Conectado à internet "+networkInfo.getTypeName(), Toast.LENGTH_SHORT).show();
                    }
                }

                if(!Connect){

                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Dados móveis desligado, clique 'OK' para ligar.");
                    alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            soundTeclado.start();

                            // The neutral button, labelled "Fechar", opens the data roaming
                            // settings rather than just closing the dialog.
                            startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                        }
                    });
                    alt.show();

                }

            }
            else {

                if (conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
                    Toast.makeText(this, "Conectado à internet "+conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getTypeName(), Toast.LENGTH_SHORT).show();
                }
                else if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                    Toast.makeText(this, "Conectado à internet "+conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getTypeName(), Toast.LENGTH_SHORT).show();
                }else{

                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Dados móveis desligado, clique 'OK' para ligar.");
                    alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            soundTeclado.start();

                            startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                        }
                    });
                    alt.show();
                }
            }
        }catch(Exception e){
        }

    }

    /**
     * Reads a cached fix without waiting for a new one: the GPS provider is tried first and the
     * network provider only if that gave nothing. A fix found becomes the destination and the
     * camera moves to it. A non-zero latitude also ends the 500 ms polling loop started in
     * onCreate.
     */
    private void checkLocation() {

        try{

            Location location = null;
            // Both permissions must be missing for the request branch; having either one lets the
            // providers be queried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)) {

                if (FlagPermission) {
                    FlagPermission = false;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSION);
                }
            } else {

                lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        setUpMap();
                    }
                }
                if(location==null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if(location != null){
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        setUpMap();
                    }
                }
            }

        }catch (Exception e){
        }
    }

    /**
     * Shows one of two dialogs: one when both location providers are off, and another asking for
     * satellite GPS when only the network provider is on. With GPS on, nothing is shown.
     */
    private void checkGPS() {

        try{

            lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){

                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaDestinoActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setMessage("Favor ligar o GPS do celular.");
                alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        soundTeclado.start();
                    }
                });
                alt.show();

            }else{
                if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaDestinoActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Favor ligar o GPS a nível de satélite para ajudar na localização de suas coordenadas. E depois clique no botão de localização da sua posição no mapa.");
                    alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();

                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

                    alt.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                        }
                    });
                    alt.show();

                }
            }
        }catch(Exception e){
        }

    }
    /*==========================================================================================*/

    private void GetGPS() {

        try{

            if(ValidaConnection()){
                txtEnderecoDestinoView.setText("SEU DESTINO");

                Thread Address = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LocationAddress(end);
                    }
                });
                Address.start();

            }
        }catch (Exception e){
        }
    }

    /**
     * Reverse-geocodes the current latitude and longitude with the platform Geocoder, asking for
     * one result. logradouro takes the thoroughfare, bairro the sub-locality (or the admin area
     * when there is none), municipio the admin area, and estado the second address line.
     * complemento joins sub-locality and admin area with ", ".
     */
    private void LocationAddress(Endereco end) {

        StringBuilder Addr = new StringBuilder();
        try{

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // An empty list still passes this test, because its text form is "[]" with length 2;
            // get(0) then throws, and the catch sends message 1, which starts the web lookup.
            if (addresses!=null  && addresses.toString().length() != 0 ){

                end.logradouro = addresses.get(0).getThoroughfare();
                if(addresses.get(0).getSubLocality()!=null){
                    Addr.append(addresses.get(0).getSubLocality());
                    end.bairro = addresses.get(0).getSubLocality();
                }
                if(addresses.get(0).getAdminArea()!=null){
                    Addr.append(", ");
                    Addr.append(addresses.get(0).getAdminArea());

                    if(end.bairro==null){
                        end.bairro =  addresses.get(0).getAdminArea();
                    }

                    end.municipio = addresses.get(0).getAdminArea();
                }

                // getAddressLine returns null when the address has fewer than two lines, and
                // estado is then left as it was.
                if(addresses.get(0).getAddressLine(1)!=null){
                    end.estado = addresses.get(0).getAddressLine(1);
                    if(end.estado.length()>2){
                        int pos = end.estado.indexOf("-");
                        // Keeps the two characters after the first "- ". For example,
                        // "Campinas - SP, 13000-000" gives "SP". With no "-", the line is kept.
                        if(pos>=0 && pos+4<=end.estado.length()){
                            end.estado = end.estado.substring(pos+2,pos+4);
                        }
                    }
                }

                hEnd.sendEmptyMessage(0);
            }else{
                // Reached only when the Geocoder returns a null list. end comes from GetGPS's
                // field and is not null, so message 0 is sent and the handler shows whatever
                // logradouro is already stored.
                if(end!=null) {
                    hEnd.sendEmptyMessage(0);
                }else{
                    hEnd.sendEmptyMessage(1);
                }
            }

            end.complemento = Addr.toString();

        }catch (Exception e){
            // Every failure, including a Geocoder IOException or an empty result list, leads to
            // message 1; the handler then clears the address and calls SetLocationAddress.
            hEnd.sendEmptyMessage(1);
        }
    }

    /*==========================================================================================*/

    void SetLocationAddress(double lat, double lng) {

        try{

            if(ValidaConnection()){
                mLocationAsyncTask = new LocationAsyncTask (lat, lng);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mLocationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLocationAsyncTask.execute();
                }
            }else{
                Toast.makeText(this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
        }

    }

    /**
     * Only one route request can run at a time, and none starts before a destination position
     * exists. The progress dialog opened here is dismissed by RotaAsyncTask when it finishes or is
     * cancelled.
     */
    private void CalcularRota() {

        if (mRotaAsyncTask == null) {
            if(latitude!=0){
                try{

                    if(ValidaConnection()){

                        dialog = ProgressDialog.show(MapaDestinoActivity.this, "Aguarde", "Calculando tarifa...", true);

                        // Points are passed as "latitude,longitude" text in Java's double format
                        // with a dot decimal, e.g. origin -23.5 and -46.6 give "-23.5,-46.6".
                        String origem = String.valueOf(mNumLatitudeOrigem)+","+String.valueOf(mNumLongitudeOrigem);
                        String destino = String.valueOf(latitude)+","+String.valueOf(longitude);

                        mRotaAsyncTask  = new RotaAsyncTask (origem, destino);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mRotaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            mRotaAsyncTask.execute();
                        }
                    }else{
                        Toast.makeText(MapaDestinoActivity.this, "Perda de sinal de internet.", Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e){
                }
            }
        }
    }

    /**
     * Checks are made in a fixed order and the first failure sets cancel, so later checks show
     * nothing. The destination is missing, or the payment is code 4 with no company password,
     * which opens company registration instead of sending. A payment code that does not parse as a
     * short throws, and the catch sends nothing.
     */
    void EnviarPedido(){

        if (mAuthTask == null) {
            try{
                // The destination name is the label text, so a place name, a geocoded street or
                // the placeholder can be sent.
                mNomDestino = txtEnderecoDestinoView.getText().toString();

                if(mNomDestino.equals("SEU DESTINO")){
                    // Replacing the placeholder means an untouched destination is still sent,
                    // under the name "SEM DESTINO", and is not rejected as missing.
                    mNomDestino = "SEM DESTINO";
                }

                // Card and company values are read again here, because another screen
                // (such as EmpresaActivity) may have changed them after onCreate.
                mNumeroCartao = prefs.getString("numero_cartao", null);
                mDtValidade = prefs.getString("mes_validade", null);
                mCdSeguranca = prefs.getString("codigo_seguranca", null);
                mTxtSenha = prefs.getString("password_empresa_os", null);
                mCdEmpresa = prefs.getString("empresa", null);

                boolean cancel = false;

                // An empty complement is sent as null rather than as an empty string.
                if(TextUtils.isEmpty(mTxtComplEndereco)){
                    mTxtComplEndereco=null;
                }

                if (TextUtils.isEmpty(mNomDestino) && !cancel) {
                    cancel = true;
                    Toast.makeText(MapaDestinoActivity.this, "Destino ausente.", Toast.LENGTH_SHORT).show();
                }

                if(Short.parseShort(mCdCobranca)==4){
                    if(TextUtils.isEmpty(mTxtSenha) && !cancel){
                        cancel = true;
                        CadastroEmpresa();
                    }
                }

                if (!cancel) {

                    if(ValidaConnection()){

                        // Stored in the shared static dialog field; OSTask dismisses it in
                        // onPostExecute or onCancelled.
                        dialog = ProgressDialog.show(MapaDestinoActivity.this, "Aguarde", "Enviado solicitação...", true);

                        mAuthTask = new OSTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            mAuthTask.execute((Void) null);
                        }

                    }else{
                        AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaDestinoActivity.this, R.style.dialogStyle));
                        alt.setIcon(android.R.drawable.ic_dialog_alert);
                        alt.setTitle("Atenção");
                        alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                soundTeclado.start();
                            }
                        });
                        alt.setMessage("Perda de sinal de internet.");
                        alt.show();
                    }

                }

            }catch (Exception e){
            }
        }

    }
    /**
     * Opened without waiting for a result; the password it saves is read from preferences when the
     * taxi button is pressed again.
     */
    private void CadastroEmpresa() {
        Intent intent = new Intent(this, EmpresaActivity.class);
        startActivity(intent);
    }

    /*==========================================================================================*/


    private void addPolylineToMap(List<LatLng> RotalatLngs){

        try{

            if(poly!=null){
                poly.remove();
            }

            setUpOrigem();
            setUpDestino();

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            PolylineOptions options = new PolylineOptions().color(Color.BLUE);

            if(RotalatLngs!=null){
                for ( LatLng latLng : RotalatLngs)
                {
                    options.add(latLng);
                    bounds.include(latLng);
                }
            }else{
                options.add(LatLngOrigem);
                bounds.include(LatLngOrigem);
                options.add(LatLngDestino);
                bounds.include(LatLngDestino);
            }

            // With no map yet, mMap is null, the call throws and the catch leaves the route
            // undrawn.
            poly = mMap.addPolyline(options);

            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));


        }catch (Exception e){
        }
    }

    /**
     * Re-encodes text from UTF-8 to ISO-8859-1 bytes and builds a string from them with the
     * ISO-8859-1 charset. Only the encoded bytes (up to the buffer's limit) are read, as
     * outputBuffer.array() can be longer.
     */
    private static String UTF8toISO(String str)
    {
        // Characters that ISO-8859-1 cannot hold are replaced by the encoder's replacement byte
        // instead of causing an error.
        Charset utf8charset = Charset.forName("UTF-8");
        Charset iso88591charset = Charset.forName("ISO-8859-1");

        ByteBuffer inputBuffer = ByteBuffer.wrap(str.getBytes());

        // decode UTF-8
        CharBuffer data = utf8charset.decode(inputBuffer);

        // encode ISO-8859-1
        ByteBuffer outputBuffer = iso88591charset.encode(data);
        byte[] outputData = outputBuffer.array();

        return  new String(outputData, 0, outputBuffer.limit(), iso88591charset);

    }

    /**
     * Flips the satellite setting, applies it to the map and saves it under "MapGeo" so onCreate
     * restores it next time.
     */
    private void MapGeo() {

        try{

            FlagMapGeo = !FlagMapGeo;

            if(FlagMapGeo){
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                Toast.makeText(MapaDestinoActivity.this, "Ativado satélite no mapa.", Toast.LENGTH_SHORT).show();
            }else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                Toast.makeText(MapaDestinoActivity.this, "Desativado satélite no mapa.", Toast.LENGTH_SHORT).show();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("MapGeo", FlagMapGeo);
            editor.apply();

        }catch (Exception e){

        }
    }

    /**
     * Sets the zoom and bearing used by setUpMap before the first location read, so the first
     * camera move after the map is ready uses them.
     */
    private void LocationGPS() {
        zoomMap = 17;
        bearingMap = 90;

        checkLocation();
    }


    /*==========================================================================================*/

    //Valida se há conetividade com a rede
    private boolean ValidaConnection(){

        boolean conectado = false;
        try
        {
            ConnectivityManager conectivtyManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Network[] networks = conectivtyManager.getAllNetworks();

                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = conectivtyManager.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        conectado = true;
                        break;
                    }
                }

            }else {

                NetworkInfo[] netInfo = conectivtyManager.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo ni : netInfo) {

                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            conectado = true;
                            break;
                        }
                    }
                }

            }

        }
        catch(Exception e){
        }

        return conectado;
    }


    /*==========================================================================================*/
    private class OSTask extends AsyncTask<Void, Void, Boolean> {

        String mErro;

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean Flag = false;
            try{

                if(!TextUtils.isEmpty(mNumeroCartao)){
                    // Removes dots from the card number, e.g. "1234.5678" becomes "12345678".
                    mNumeroCartao = mNumeroCartao.replaceAll("[.]","");
                }

                // Coordinates are sent with a comma as the decimal separator, e.g. -23.55 becomes
                // "-23,55".
                String Lat = String.valueOf(mNumLatitudeOrigem).replaceAll("[.]", ",");
                String Lon = String.valueOf(mNumLongitudeOrigem).replaceAll("[.]", ",");
                String LatDes = String.valueOf(latitude).replaceAll("[.]", ",");
                String LonDes = String.valueOf(longitude).replaceAll("[.]", ",");

                OrdemServico oOS = new OrdemServico(mCdCliente);

                // Builds the origin line from the street followed by number, district, city and
                // state, each joined with ", " and skipped when empty, e.g. street "Rua A", number
                // "10", district "Centro" gives "Rua A, 10, Centro".
                String Endereco = mLogradouro;

                if (!TextUtils.isEmpty(mNrEndereco)){
                    Endereco = Endereco +", " + mNrEndereco;
                }

                if (!TextUtils.isEmpty(mBairro)){
                    Endereco = Endereco +", " + mBairro;
                }

                if (!TextUtils.isEmpty(mMunicipio)){
                    Endereco = Endereco +", " + mMunicipio;
                }

                if (!TextUtils.isEmpty(mEstado)){
                    Endereco = Endereco +", " + mEstado;
                }

                oOS.setDtCorrida(mDtCorrida);
                oOS.setHrCorrida(mHrCorrida);
                oOS.setTxtEndereco(Endereco);
                oOS.setTxtComplEndereco(mTxtComplEndereco);
                oOS.setNomOrigem(mBairro);
                oOS.setNomDestino(mNomDestino);

                oOS.setCdCobranca(mCdCobranca);
                oOS.setCdPerfil(mCdPerfil);

                oOS.setNumDocumento(mNumeroCartao);
                oOS.setCdSeguranca(mCdSeguranca);
                oOS.setDtValidade(mDtValidade);

                oOS.setNumLatitude(Lat);
                oOS.setNumLongitude(Lon);

                oOS.setNumLatitudeDestino(LatDes);
                oOS.setNumLongitudeDestino(LonDes);
                oOS.setTxtObs(mTxtObs);
                oOS.setCdEmpresa(mCdEmpresa);
                oOS.setTxtSenha(mTxtSenha);

                oOS.Gravar();

                String mCdOS = oOS.getCdOS();
                String mNumAno = oOS.getNumAno();
                String mTxtSenhaVoucher = oOS.getTxtSenhaVoucher();
                // Read before the code check, so a server message is kept even when the order code
                // turns out invalid.
                mErro = oOS.getTxtMsgErro();

                // A null or non-numeric code throws here; the catch turns that into failure, and
                // the message already read in mErro is shown.
                if (Double.parseDouble(mCdOS)>0) {
                    Flag = true;

                    // Dados da corrida
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cdos", mCdOS);
                    editor.putString("num_ano", mNumAno);
                    editor.putString("senha_voucher", mTxtSenhaVoucher);
                    editor.putString("num_latitude", String.valueOf(mNumLatitudeOrigem));
                    editor.putString("num_longitude", String.valueOf(mNumLongitudeOrigem));
                    editor.putString("num_latitude_destino", String.valueOf(latitude));
                    editor.putString("num_longitude_destino", String.valueOf(longitude));

                    // The company password is cleared after every successful order, so the next
                    // order with payment code 4 asks for it again through CadastroEmpresa.
                    editor.putString("password_empresa_os", null);

                    // The stored address line differs from the one sent: it adds the complement
                    // and leaves out district, city and state.
                    Endereco = mLogradouro;
                    if (!TextUtils.isEmpty(mNrEndereco)){
                        Endereco = Endereco +", " + mNrEndereco;
                    }

                    if (!TextUtils.isEmpty(mTxtComplEndereco)){
                        Endereco = Endereco +", " + mTxtComplEndereco;
                    }

                    editor.putString("endereco_os", Endereco);

                    // Clears the per-order number, complement and notes so the next order starts
                    // without them.
                    editor.putString("NrEndereco", null);
                    editor.putString("TxtComplEndereco", null);
                    editor.putString("TxtObs", null);

                    editor.apply();
                }

            }catch(Exception e){
                Flag = false;
            }

            return Flag;
        }

        /**
         * Runs on the UI thread. It always clears the task guard and the progress dialog. On
         * success it opens the live screen for an immediate ride or the scheduled list for a dated
         * one, and closes this screen. On failure it shows the server message or a default retry
         * text.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }

            if (success) {
                Intent it;

                if(mDtCorrida==null){
                    it = new Intent( MapaDestinoActivity .this, MapaVTRActivity.class);
                }else{
                    it = new Intent( MapaDestinoActivity .this, ListOSProgramadaActivity.class);
                }

                startActivity(it);
                finish();

            } else
            {
                // A failure with no server message, such as a network exception in Gravar, gets a
                // generic retry text.
                if(mErro==null){
                    mErro = "Por favor, tente de novo.";
                }

                AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaDestinoActivity.this, R.style.dialogStyle));
                alt.setIcon(android.R.drawable.ic_dialog_alert);
                alt.setTitle("Atenção");
                alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        soundTeclado.start();
                    }
                });

                alt.setMessage(mErro);
                alt.show();
            }
        }

        /**
         * Clears the same guard and dialog as onPostExecute, so a cancelled send does not block
         * the taxi button or leave the dialog on screen.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;

            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }


    /**
     * Fetches driving directions between two "lat,lng" points. It keeps the first route's decoded
     * line and the first leg's distance and duration, both as display text and as raw values. Any
     * URL, network or JSON failure leaves distance null, which onPostExecute reads as "no route".
     */
    private class RotaAsyncTask extends AsyncTask<String, Integer, Void> {
        private String httpUrl;
        private final String origin;
        private final String destination;

        private String distance;
        private String duration;

        private String distanceValue;
        private String durationValue;

        public RotaAsyncTask(String origin, String destination) {
            super();

            this.origin = origin;
            this.destination = destination;

            // Replies are requested in Brazilian Portuguese, which is the language of the distance
            // and duration texts shown to the user.
            httpUrl = "http://maps.googleapis.com/maps/api/directions/json?origin="+origin+"&destination="+destination+"&sensor=true&language=pt-BR";
        }

        @Override
        protected Void doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            String result;
            try {
                URL url = new URL(httpUrl);
                connection =  (HttpURLConnection) url.openConnection();

                connection.connect();

                //create buffered reader to read input stream from connection
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                // Lines are joined without separators, which is enough for parsing JSON.
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    //append the line to buffer
                    buffer.append(line);
                }
                result = buffer.toString();

                JSONObject jsonObj = new JSONObject(result);
                JSONArray routes = jsonObj.getJSONArray("routes");

                // Only the first route and its first leg are used; a reply with no routes throws
                // JSONException and leaves every result field null.
                JSONArray legs = routes.getJSONObject(0).optJSONArray("legs");

                String PolyLine = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                // Kept in the activity field so onPostExecute can pass it to addPolylineToMap. It
                // is drawn only when the distance below is read too.
                LatLngs = PolyUtil.decode(PolyLine);

                distance = legs.getJSONObject(0).getJSONObject("distance").getString("text");
                // The raw distance and duration values are read as text and parsed in
                // onPostExecute; the fare math divides them by 1000 and 60.
                distanceValue = legs.getJSONObject(0).getJSONObject("distance").getString("value");

                duration = legs.getJSONObject(0).getJSONObject("duration").getString("text");
                durationValue = legs.getJSONObject(0).getJSONObject("duration").getString("value");

            } catch (MalformedURLException e) {
            } catch (JSONException e) {
            } catch (IOException e) {
            } finally {
                // Runs on success and on failure, so the connection and reader are closed in both
                // cases.
                if (connection != null) {
                    connection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. It redraws the route, shows the estimate and, when a distance was
         * read, computes the fare and opens SalesActivity. The fare is whole kilometres, at least
         * 1, times the rate for the profile. Profile "0" uses VlBand, "11" VlExecutivo, "14"
         * VlUtilitario, and any other profile adds nothing. Whole minutes, at least 1, times
         * VlMinCorrida are then added, plus VlEmbarque, and the total is raised to VlMinimo when
         * lower.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Cleared first, so the price button works again even if the code below throws.
            mRotaAsyncTask = null;

            try{

                LimparRota();

                // A failed request draws nothing, so no earlier route is shown and the camera
                // (and with it the destination) stays where it is.
                if(distance!=null){
                    imgDestinoView.setVisibility(View.GONE);
                    addPolylineToMap(LatLngs);
                }

                String txtDistancia = "Estimado: "+distance+" "+duration;
                txtDistanciaView.setText(txtDistancia);
                // Without a distance the label is built but hidden, so its text is never seen.
                txtDistanciaView.setVisibility(distance != null ? View.VISIBLE : View.INVISIBLE);

                Double VlTotal = 0.00;
                Double VlMinimo = Double.parseDouble(mVlMinimo);

                if (dialog != null)
                {
                    dialog.dismiss();
                    dialog = null;
                }

                if(distance!=null){

                    NumberFormat numberFormat = new DecimalFormat("0.00");
                    Double KM = Double.parseDouble(distanceValue);
                    // Cast truncation drops partial kilometres: 5400 m gives 5, and anything below
                    // 1000 m is raised to 1.
                    Integer NumKMOS = (int) (KM / 1000);
                    if (NumKMOS<= 0) NumKMOS = 1;

                    Integer NumTempoCorrida = Integer.parseInt(durationValue);
                    // Integer division drops partial minutes: 780 s gives 13, and anything below
                    // 60 s is raised to 1.
                    NumTempoCorrida = NumTempoCorrida / 60;
                    if (NumTempoCorrida<= 0) NumTempoCorrida = 1;

                    if (NumKMOS > 0)
                    {
                        switch (mCdPerfil)
                        {
                            case "0":
                                VlTotal = (NumKMOS * Double.parseDouble(mVlBand));
                                break;
                            case "11":
                                VlTotal = (NumKMOS * Double.parseDouble(mVlExecutivo));
                                break;
                            case "14":
                                VlTotal = (NumKMOS * Double.parseDouble(mVlUtilitario));
                                break;
                        }
                    }
                    if (NumTempoCorrida > 0)
                    {
                        VlTotal = VlTotal + (NumTempoCorrida * Double.parseDouble(mVlMinCorrida));
                    }

                    // Worked example with profile "0", VlBand 2.5, VlMinCorrida 0.3, VlEmbarque 4
                    // and VlMinimo 10, for 5 km and 13 min: 12.5 + 3.9 + 4 = 20.4, above the
                    // minimum, shown as R$20.40 with the locale's decimal separator.
                    VlTotal = VlTotal + (Double.parseDouble(mVlEmbarque));
                    if (VlMinimo > VlTotal) VlTotal = VlMinimo;

                    // Freezes the destination: from now on camera moves, including the fit to the
                    // route, do not change latitude and longitude until a saved address or a place
                    // search sets FlagEnd again.
                    FlagEnd = false;

                    String preco = "R$" + numberFormat.format(VlTotal);

                    Intent it = new Intent(MapaDestinoActivity.this, SalesActivity.class);
                    it.putExtra("txtNmOrigem", txtEnderecoOrigemView.getText().toString());
                    it.putExtra("txtNmDestino", txtEnderecoDestinoView.getText().toString());
                    it.putExtra("txtVlPreco", preco);
                    // The sales screen receives the two labels exactly as shown and the formatted
                    // price text.
                    startActivityForResult(it, RETORNO_PRECO);
                }

            }catch(Exception e){
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mRotaAsyncTask = null;

            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }


    /**
     * Web reverse-geocoding fallback used when the Geocoder lookup fails. doInBackground returns
     * the raw reply body, or null on a URL or network error. onPostExecute parses it on the UI
     * thread into the activity's end and sets the destination label.
     */
    private class LocationAsyncTask extends AsyncTask<String, String, String> {
        private String httpUrl;

        private double lat;
        private double lng;

        private Endereco End;

        public LocationAsyncTask (double lat, double lng) {
            super();

            this.lat = lat;
            this.lng = lng;

            // Java's double-to-text conversion always uses a dot, so the query reads like
            // "latlng=-23.5,-46.6".
            httpUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=true&language=pt-BR";
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            String result;

            try {
                URL url = new URL(httpUrl);
                connection =  (HttpURLConnection) url.openConnection();
                connection.connect();

                //create buffered reader to read input stream from connection
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    //append the line to buffer
                    buffer.append(line);
                }

                result = buffer.toString();

            } catch (MalformedURLException e) {
                result = null;
            } catch (IOException e) {
                result = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result!=null){

                try{
                    StringBuilder Addr = new StringBuilder();

                    JSONObject jsonObj = new JSONObject(result);
                    // A status other than OK leaves end and the label unchanged.
                    if(jsonObj.getString("status").equalsIgnoreCase("OK")){

                        // Only the first result is used. Each component is classified by the first
                        // entry in its types array: "route" fills logradouro,
                        // "sublocality_level_1" fills bairro and starts complemento,
                        // "administrative_area_level_2" fills municipio after a comma, and
                        // "administrative_area_level_1" fills estado from its short name.
                        JSONArray item = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                        for ( int i = 0; i < item.length(); i ++){

                            JSONArray subitem = item.getJSONObject(i).getJSONArray("types");
                            if(subitem.getString(0).equalsIgnoreCase("route")) {
                                end.logradouro = item.getJSONObject(i).getString("long_name");
                                end.logradouro = UTF8toISO(end.logradouro);
                            }
                            if(subitem.getString(0).equalsIgnoreCase("sublocality_level_1")) {
                                end.bairro = item.getJSONObject(i).getString("long_name");
                                end.bairro = UTF8toISO(end.bairro);
                                Addr.append(end.bairro);
                            }
                            if(subitem.getString(0).equalsIgnoreCase("administrative_area_level_2")) {
                                end.municipio = item.getJSONObject(i).getString("long_name");
                                end.municipio = UTF8toISO(end.municipio);
                                Addr.append(",");
                                // No space follows the comma, so complemento reads like
                                // "Centro,Campinas", unlike the ", " used by LocationAddress.
                                Addr.append(end.municipio);
                            }
                            if(subitem.getString(0).equalsIgnoreCase("administrative_area_level_1")) {
                                end.estado = item.getJSONObject(i).getString("short_name");
                                end.estado = UTF8toISO(end.estado);
                            }
                        }

                        // With no district component, the city name is used as the district.
                        if(end.bairro==null){
                            end.bairro = end.municipio;
                        }

                        end.complemento = Addr.toString();
                        // When the reply has no route component, logradouro keeps any earlier
                        // value. If that value is null, the label becomes empty, the price button
                        // reports a missing destination and EnviarPedido rejects the empty name.
                        txtEnderecoDestinoView.setText( end.logradouro);
                    }

                }catch(JSONException e){
                    // A reply that is not valid JSON, or lacks the expected arrays, resets the
                    // label to the placeholder.
                    txtEnderecoDestinoView.setText("SEU DESTINO");
                }

            }else{
                txtEnderecoDestinoView.setText("SEU DESTINO");
            }

            // Cleared only at the end, so the field refers to this task for the whole of
            // onPostExecute.
            mLocationAsyncTask = null;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            mLocationAsyncTask = null;
        }
    }

    /*==========================================================================================*/
    @Override
    public void onStart() {
        super.onStart();

        client2.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "MapaLocation Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://br.com.solbefen.leal.sigcoopclient/http/host/path")
        );
        AppIndex.AppIndexApi.start(client2, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "MapaLocation Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://br.com.solbefen.leal.sigcoopclient/http/host/path")
        );
        AppIndex.AppIndexApi.end(client2, viewAction);
        client2.disconnect();
    }
    /*==========================================================================================*/
    /*-Eventos de Carregamento do Map*/

    @Override
    @SuppressWarnings("deprecation")
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        setUpMapIfNeeded();
        LocationGPS();
    }

    /**
     * The flag is re-armed whatever the answer, so a later check may ask again. The map is
     * configured only when exactly one permission came back granted; the polling loop picks up the
     * position on its next run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            FlagPermission = true;
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpMapIfNeeded();
            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false leaves the map's default handling of the my-location button in place.
        return false;
    }

    /**
     * Turns a camera move into a new destination. Both the stored point and the camera target are
     * rounded to four decimals before comparing, so small moves are ignored: -23.55051 and
     * -23.55049 both round to -23.5505 and nothing happens.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if( cameraPosition != null ) {

            double latitude_atual = roundDecimals(latitude, 4);
            double longitude_atual = roundDecimals(longitude, 4);
            double latitude_novo = roundDecimals(cameraPosition.target.latitude, 4);
            double longitude_novo = roundDecimals(cameraPosition.target.longitude, 4);

            // A move that changes latitude or longitude is accepted. Latitude 0 is excluded, and
            // nothing changes while FlagEnd is false.
            if((latitude_atual!=latitude_novo || longitude_atual!=longitude_novo) && latitude_novo!=0 && FlagEnd){

                // The destination stores the rounded target, so its coordinates carry at most four
                // decimals.
                longitude = longitude_novo;
                latitude = latitude_novo;

                // Re-centres the camera on the rounded point and then resolves its address; both
                // the geocoder thread and the route clearing in hEnd follow from GetGPS.
                setUpMap();
                GetGPS();

            }
        }
    }

}
