/*
 * Tracks one service order on a map from the moment a vehicle is assigned until the order is
 * finished or cancelled. onCreate loads the order number, year and home/destination coordinates
 * from SharedPreferences, asks for the map asynchronously, wires the buttons and starts two polls,
 * OSTask for the order and ChatTask for the latest message, repeated every 10 seconds by a
 * self-reposting Runnable. OSTask fills shared fields on a background thread; its onPostExecute
 * then updates the vehicle card, markers, boarding state and notifications, and leaves the screen
 * on final statuses. Each AsyncTask field doubles as a single-run guard that is cleared in
 * onPostExecute or onCancelled, and a running cancel or boarding task blocks new polls.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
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
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.solbefen.leal.sigcoop.classe.Chat;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that listens for map readiness through onMapReady and for camera moves through
 * onCameraChange, and keeps the user's zoom and bearing between camera updates.
 */
@SuppressLint("NewApi")
public class MapaVTRActivity extends AppCompatActivity implements
        GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * Every notification posted by NotificationChat uses this one id, so a new vehicle, boarding
     * or message alert replaces the one already shown instead of stacking.
     */
    private static final int NOTIFICATION_CHAT_ID = 1000;
    /**
     * Name of the private preferences file: onCreate reads the order and coordinates from it,
     * OSTask writes vehicle details to it, and CancelarOSTask resets the order keys in it.
     */
    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    /**
     * Static and reassigned on every NotificationChat call; it is only ever read right after being
     * set.
     */
    private static NotificationManager mNotificationManager;
    private static final int REQUEST_PERMISSION = 3;
    private static final int REQUEST_PERMISSION_CALL_PHONE = 4;
    private static final int REQUEST_PERMISSION_CALL_VTR = 5;
    /**
     * Gate that lets only one permission request be outstanding: each request path clears it
     * before asking and onRequestPermissionsResult sets it back for each request code; being
     * static it outlives a single activity instance.
     */
    private static boolean FlagPermission = true;
    /**
     * Coordinates of the destination marker, rebuilt by setUpDestino from
     * mNumLatitudeDestino/mNumLongitudeDestino.
     */
    private LatLng LatLngDestino;
    /**
     * Previous vehicle position; setUpVTR computes the heading from it to the new position and
     * then overwrites it.
     */
    private LatLng LatLngDirect;
    private LatLng LatLngHome;
    /**
     * Current vehicle position, rebuilt from the polled coordinates on each setUpVTR call and set
     * to null by LimparVTR.
     */
    private LatLng LatLngVTR;
    /**
     * Decoded route points written by RotaAsyncTask on its worker thread and read in its
     * onPostExecute; a failed request leaves the previous value in place.
     */
    private List<LatLng> LatLngs;
    private MenuItem MenuItenmChat;
    /**
     * Indeterminate progress bar shown while waiting for a vehicle; OSTask hides it when a vehicle
     * is assigned and the cancel dialog toggles it through FlagTEmpo.
     */
    private ProgressBar ProgressBarTempoView;
    private TextView TxtMsgView;
    /**
     * Camera bearing in degrees: 90 from onCreate, then overwritten by onCameraChange and by the
     * heading computed in setUpVTR.
     */
    private float bearingMap;
    private String mCdCobranca;
    private String mCdOS;
    private String mCdStatus;
    private String mChatUltimo;
    /**
     * Boarding confirmation date from preferences; a non-empty value makes onCreate start with
     * FlagEmbarque true.
     */
    private String mDtConfirmacao;
    private String mEnderecoOS;
    private String mFoto;
    private String mMgs;
    private String mModelo;
    private String mNomeVtr;
    private String mNumAno;
    /**
     * Vehicle coordinates parsed from the order on the OSTask worker thread; a latitude of 0 is
     * taken by CalcularRota as no position yet.
     */
    private double mNumLatitudeVTR;
    private double mNumLongitudeVTR;
    private String mPlaca;
    private String mTelVTR;
    private String mVlPreco;
    private Marker markerDestino;
    private Marker markerHome;
    private Marker markerVTR;
    private Polyline poly;
    private SharedPreferences prefs;
    private MenuItem refreshMenuItem;
    /**
     * Polling loop posted on handler; OSTask and CancelarOSTask stop it with removeCallbacks when
     * the order ends, and onDestroy when the screen ends.
     */
    private Runnable runnable;
    private MediaPlayer soundTeclado;
    private PowerManager.WakeLock wl;
    private TextView txtModeloView;
    private TextView txtNoOSView;
    private CancelarOSTask mCancelarOSTask = null;
    private EmbarcadoTask mEmbarcadoTask = null;
    private ChatTask mChatTask = null;
    private OSTask mOSTask = null;
    private RotaAsyncTask mRotaAsyncTask = null;
    /**
     * Created during onCreate, so it is bound to the main thread and the Runnable and its UI work
     * run there.
     */
    private final Handler handler = new Handler();
    /**
     * "0" means no vehicle assigned; otherwise it holds "VTR " plus the vehicle number, which
     * OSTask compares with txtVTRView to spot a new assignment.
     */
    private String mVTR = "0";
    /**
     * Boarding indicator reported by the server for the current order, written in
     * OSTask.doInBackground.
     */
    private Boolean mIndEmbarque = false;
    /**
     * Last boarding state this screen has seen; when it differs from mIndEmbarque a boarding
     * notification is posted and the value is copied.
     */
    private Boolean FlagEmbarque = false;
    /**
     * True once SetEmbarque has switched the UI to the boarded layout; OSTask calls SetEmbarque
     * whenever FlagEmbarque differs from it.
     */
    private Boolean FlagSetEmbarque = false;
    /**
     * Whether the waiting progress bar should be visible; the cancel dialog hides it on "SIM" and
     * restores it on "NÃO" only if it was hidden.
     */
    private Boolean FlagTEmpo = true;
    /**
     * Set after a successful cancellation so that OSTask and ChatTask results still arriving are
     * ignored.
     */
    private Boolean FlagCancelar = false;
    /**
     * Set by SetEmbarque; once true, Embarque sends nothing more.
     */
    private Boolean FlagEmbarcado = false;
    /**
     * Answer chosen in the boarding dialog, read by EmbarcadoTask to pick the chat text and decide
     * whether to switch to the boarded UI.
     */
    private Boolean FlagChatEmbarcado = false;
    /**
     * False while ChatActivity is open (set in Chat, restored in onResume) so ChatTask records
     * messages without notifying.
     */
    private Boolean FlagChat = true;
    /**
     * Ensures the server-cancellation dialog is shown only once even though polling results may
     * keep arriving.
     */
    private Boolean FlagCanceladoAtend = false;
    /**
     * Customer origin ("home") and destination coordinates, parsed in onCreate from preference
     * strings that default to "0.0".
     */
    private double mNumLatitudeHome = 0.0;
    private double mNumLongitudeHome = 0.0;
    private double mNumLatitudeDestino = 0.0;
    private double mNumLongitudeDestino = 0.0;
    private float zoomMap;
    private float tiltMap = 0;
    /**
     * Starts as a non-null placeholder, so checkLocation's null test becomes true only after a
     * provider lookup returns null.
     */
    private Location location = new Location("client");
    private View mLinearVTRView;
    private View mLinearCancelarView;
    private View mLinearEmbarqueView;
    private View mLinearChatView;
    private View mLinearNavegarView;
    private View mLinearComandoView;
    private TextView txtVTRView;
    private TextView txtNomeView;
    private TextView txtPlacaView;
    private CircularImageView txtFotoView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private View mLoginFormView;
    /**
     * Toggled by MinimizarVTR to switch the vehicle card between bottom-aligned and default
     * placement.
     */
    private Boolean FlagVTR=false;
    private GoogleMap mMap;

    /**
     * Delegates straight to the framework; other code calls finish after starting the next
     * activity.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    @SuppressLint("Wakelock")
    protected void onCreate(Bundle saveInstancesState) {
        // Order of setup matters: views and preferences must exist before the first
        // ConsultaOS/ReceberChat calls at the end, whose results touch them.
        super.onCreate(saveInstancesState);
        setContentView(R.layout.activity_mapa_vtr);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Keeps the screen on and holds a partial wake lock, released in onDestroy, so the CPU keeps
        // running while the order is tracked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();
        prefs = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        // "-1" is the sentinel for no order; OSTask, EmbarcadoTask and CancelarOSTask skip the
        // network call when mCdOS equals it.
        mCdOS = prefs.getString("cdos", "-1");
        mNumAno = prefs.getString("num_ano", "-1");
        mDtConfirmacao = prefs.getString("DtConfirmacao", null);
        String mTxtSenhaVoucher = prefs.getString("senha_voucher", null);
        mEnderecoOS = prefs.getString("endereco_os", "Endere\u00e7o Origem");
        // Coordinates are stored as strings; Double.parseDouble throws on a non-numeric value and
        // nothing here catches it, while the "0.0" defaults give 0.
        String latHome = prefs.getString("num_latitude", "0.0");
        String logHome = prefs.getString("num_longitude", "0.0");
        String latDes = prefs.getString("num_latitude_destino", "0.0");
        String logDes = prefs.getString("num_longitude_destino", "0.0");
        mNumLatitudeHome = Double.parseDouble(latHome);
        mNumLongitudeHome = Double.parseDouble(logHome);
        mNumLatitudeDestino = Double.parseDouble(latDes);
        mNumLongitudeDestino = Double.parseDouble(logDes);
        // getMapAsync later calls onMapReady; until then mMap is null and every setUp method does
        // nothing.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO);
        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        // Initial camera: zoom 17, bearing 90, both later replaced by user camera moves.
        zoomMap=17;
        bearingMap=90;
        // Builds the order label, for example cdos "15" and num_ano "3" give "O.S.: 15/3", with
        // "/Senha: " plus the voucher code appended when one is stored; the literal text "null"
        // counts as none.
        String txtHint = "O.S.: " + mCdOS + "/" + mNumAno;
        if (mTxtSenhaVoucher != null && !mTxtSenhaVoucher.equals("null")) {
            txtHint += "/Senha: " + mTxtSenhaVoucher;
        }
        ProgressBarTempoView = (ProgressBar) findViewById(R.id.ProgressBarTempo);
        ProgressBarTempoView.setVisibility(View.VISIBLE);
        ProgressBarTempoView.setIndeterminate(true);
        txtNoOSView = (TextView) findViewById(R.id.NrOS);
        txtNoOSView.setText(txtHint);
        mLinearVTRView = findViewById(R.id.LinearVTR);
        mLinearVTRView.setVisibility(View.GONE);
        mLinearComandoView = findViewById(R.id.LinearComando);
        txtVTRView = (TextView) findViewById(R.id.txtVTR);
        txtNomeView = (TextView) findViewById(R.id.txtNome);
        txtModeloView = (TextView) findViewById(R.id.txtModelo);
        txtPlacaView = (TextView) findViewById(R.id.txtPlaca);
        txtFotoView = (CircularImageView) findViewById(R.id.txtFoto);
        txtFotoView.setVisibility(View.GONE);
        findViewById(R.id.BtnContato).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        soundTeclado.start();
                        LigarMotorista();
                    }
                });
        mLinearCancelarView = findViewById(R.id.LinearCancelar);
        Button btnCancelaView = (Button) findViewById(R.id.BtnCancela);
        btnCancelaView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundTeclado.start();
                CancelarOS();
            }
        });
        mLinearEmbarqueView = findViewById(R.id.LinearEmbarque);
        Button btnEmbarqueView = (Button) findViewById(R.id.BtnEmbarque);
        mLinearEmbarqueView.setVisibility(View.GONE);
        btnEmbarqueView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundTeclado.start();
                ConfirmaEmbarque();
            }
        });
        mLinearChatView = findViewById(R.id.LinearChat);
        Button btnChatView = (Button) findViewById(R.id.BtnChat);
        mLinearChatView.setVisibility(View.GONE);
        btnChatView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundTeclado.start();
                Chat();
            }
        });
        mLinearNavegarView = findViewById(R.id.LinearNavegar);
        Button btnNavegarView = (Button) findViewById(R.id.BtnNavegar);
        mLinearNavegarView.setVisibility(View.GONE);
        btnNavegarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundTeclado.start();
                Navegador();
            }
        });
        TxtMsgView = (TextView) findViewById(R.id.TxtMsg);
        TxtMsgView.setVisibility(View.VISIBLE);
        TxtMsgView.setText("AGUARDE... LOCALIZANDO SEU CARRO.");
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        // Configures the shared image loader with a placeholder for empty, failed and loading
        // images and memory/disk caching; any exception is swallowed so the screen still starts.
        try {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.clientec)
                    .showImageOnFail(R.drawable.clientec)
                    .showImageOnLoading(R.drawable.clientec).cacheInMemory(true)
                    .cacheOnDisk(true).build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions).build();
            ImageLoader.getInstance().init(config);
        } catch (Exception ignored) {
        }
        // A stored confirmation date means boarding was already confirmed, so the first poll will
        // not notify about it again.
        if (TextUtils.isEmpty(mDtConfirmacao)) {
            FlagEmbarque = false;
        } else {
            FlagEmbarque = true;
        }
        // First poll runs at once; the Runnable repeats it every 10000 ms and reposts itself, so
        // it keeps running until removeCallbacks is called, at the latest in onDestroy.
        ConsultaOS();
        ReceberChat();
        runnable = new Runnable() {
            public void run() {
                ConsultaOS();
                ReceberChat();
                // When the vehicle has been unassigned but its marker is still on the map, the
                // marker and route are removed on each tick.
                if (markerVTR != null) {
                    if (mVTR.equals("0")) {
                        LimparVTR();
                    }
                }
                handler.postDelayed(this, 10000);
            }
        };
        handler.postDelayed(runnable, 10000);

    }

    /**
     * Empty on purpose in effect: the back key does nothing, so the screen is left only through
     * the finish, cancel or login flows.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from ChatActivity re-enables chat notifications, which Chat() turned off.
        FlagChat = true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        wl.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code re-opens the FlagPermission gate; a grant resumes map setup for
        // location, or places the call to the office or to the driver, whichever asked.
        if (requestCode == REQUEST_PERMISSION) {
            FlagPermission = true;
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpMapIfNeeded();
            }
        }
        if (requestCode == REQUEST_PERMISSION_CALL_PHONE) {
            FlagPermission = true;
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LigarSede();
            }
        }
        if (requestCode == REQUEST_PERMISSION_CALL_VTR) {
            FlagPermission = true;
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LigarMotorista();
            }
        }
    }

    /**
     * Puts the origin marker at the stored home coordinates, creating it once and moving it
     * afterwards, then animates the camera there with the current zoom and bearing; errors are
     * ignored.
     */
    private void setUpHome() {
        if (mMap != null) {
            try {
                LatLngHome = new LatLng(mNumLatitudeHome, mNumLongitudeHome);
                if (markerHome != null) {
                    markerHome.setPosition(LatLngHome);
                } else {
                    markerHome = mMap.addMarker(new MarkerOptions()
                            .position(LatLngHome)
                            .title(mEnderecoOS)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maporigem)));
                }
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(LatLngHome).zoom(zoomMap).bearing(bearingMap)
                        .build();
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Places or moves the destination marker titled "Destino" and animates the camera with the
     * current zoom and bearing; called from SetEmbarque once boarding is confirmed.
     */
    private void setUpDestino() {
        if (mMap != null) {
            try {
                LatLngDestino = new LatLng(mNumLatitudeDestino,
                        mNumLongitudeDestino);
                if (markerDestino != null) {
                    markerDestino.setPosition(LatLngDestino);
                } else {
                    markerDestino = mMap
                            .addMarker(new MarkerOptions()
                                    .position(LatLngDestino)
                                    .title("Destino")
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.mapdestino)));
                }
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(LatLngDestino)
                        .zoom(zoomMap) // Sets the zoom
                        .bearing(bearingMap)
                        .build(); // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Moves the vehicle marker to the latest polled position and turns the camera toward the
     * direction of travel.
     */
    void setUpVTR() {
        if (mMap != null) {
            try {
            LatLngVTR = new LatLng(mNumLatitudeVTR, mNumLongitudeVTR);
            // On the first call the previous position equals the current one, so the heading is 0
            // and the existing bearing is kept.
            if (LatLngDirect == null) {
                LatLngDirect = LatLngVTR;
            }
            if (LatLngDirect != null && LatLngVTR != null) {
                // Heading from the previous to the current position; a result of exactly 0, as
                // when the vehicle has not moved, leaves bearingMap unchanged.
                float rot = (float) SphericalUtil.computeHeading(LatLngDirect, LatLngVTR);
                if (rot != 0)
                    bearingMap = rot;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(LatLngVTR).tilt(tiltMap).zoom(zoomMap)
                        .bearing(bearingMap).build(); // Creates a CameraPosition

                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
                if (markerVTR == null) {
                    // Flat marker centred on the position and rotated with the bearing; the
                    // rotation is halved only when -bearingMap exceeds 180, for example -200 gives
                    // -100, otherwise the bearing is used unchanged.
                    markerVTR = mMap.addMarker(new MarkerOptions()
                            .flat(true)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.markervtr))
                            .anchor(0.5f, 0.5f).position(LatLngVTR)
                            .rotation((-bearingMap > 180) ? bearingMap / 2
                                    : bearingMap));
                } else {
                    markerVTR.setPosition(LatLngVTR);
                    markerVTR
                            .setRotation((-bearingMap > 180) ? bearingMap / 2
                                    : bearingMap);
                }
                // Follows the animation with an immediate move to the same position, so the camera
                // ends centred on the vehicle and turned to its heading.
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
            // Remember this position as the start of the next heading calculation.
            if (!LatLngDirect.equals(LatLngVTR)) {
                LatLngDirect = LatLngVTR;
            }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Fills location with the last known fix, GPS first and then network, after making sure
     * location permission is granted on Android 6 and later.
     */
    private void checkLocation() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A request is made only when neither fine nor coarse permission is held, and only
                // fine location is asked for.
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (FlagPermission) {
                        FlagPermission = false;
                        ActivityCompat
                                .requestPermissions(
                                        this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_PERMISSION);
                    }
                } else {
                    LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // The network provider is consulted only when the GPS lookup returned null.
                    if (null == location) {
                        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }
            } else {
                LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (null == location) {
                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the vehicle marker and route line; markerVTR keeps pointing at the removed marker,
     * and OSTask clears it separately.
     */
    private void LimparVTR() {
        LatLngVTR = null;
        if (markerVTR != null) {
            markerVTR.remove();
        }
        if (poly != null) {
            poly.remove();
            poly = null;
        }
    }

    /**
     * Applies map UI settings and, once location permission is present, enables traffic, indoor
     * and building layers and registers the camera listener.
     */
    private void setUpMapIfNeeded() {
        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (FlagPermission) {
                        FlagPermission = false;
                        ActivityCompat
                                .requestPermissions(
                                        this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_PERMISSION);
                    }
                } else {
                    mMap.setMyLocationEnabled(false);
                    mMap.setTrafficEnabled(true);
                    mMap.setIndoorEnabled(true);
                    mMap.setBuildingsEnabled(true);
                    final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    // If the view found with this id sits in a RelativeLayout, it is pinned
                    // top-right with an 80 dp top margin and 5 dp elsewhere; at a density of 2.0
                    // that is 160 px and 10 px.
                    View locationButton = mapFragment.getView().findViewById(0x1);
                    if (locationButton != null
                            && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
                                .getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        int mapPadding = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
                                        .getDisplayMetrics());
                        int mapPaddingminimo = (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                        getResources().getDisplayMetrics());
                        rlp.setMargins(mapPaddingminimo, mapPadding,
                                mapPaddingminimo, mapPaddingminimo);
                    }
                    // Registering here makes onCameraChange record the user's zoom and bearing so
                    // later camera updates reuse them.
                    mMap.setOnCameraChangeListener(this);
                }
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.setTrafficEnabled(true);
                mMap.setIndoorEnabled(true);
                mMap.setBuildingsEnabled(true);
                final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                View locationButton = mapFragment.getView().findViewById(0x1);
                if (locationButton != null
                        && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
                            .getLayoutParams();
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    int mapPadding = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
                                    .getDisplayMetrics());
                    int mapPaddingminimo = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                                    .getDisplayMetrics());
                    rlp.setMargins(mapPaddingminimo, mapPadding,
                            mapPaddingminimo, mapPaddingminimo);
                }
                mMap.setOnCameraChangeListener(this);
            }
        }
    }

    /**
     * Flips FlagVTR and re-lays out the vehicle card, bottom-aligned when true; the command bar is
     * hidden in both states.
     */
    private void MinimizarVTR() {
        FlagVTR = !FlagVTR;
        if (FlagVTR) {
            RelativeLayout.LayoutParams paramsVTR = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsVTR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                    RelativeLayout.TRUE);
            mLinearVTRView.setLayoutParams(paramsVTR);
            mLinearComandoView.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams paramsVTR = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsVTR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            mLinearVTRView.setLayoutParams(paramsVTR);
            mLinearComandoView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls the driver's number received from the order; on Android 6 and later a missing
     * CALL_PHONE permission triggers a request with its own code, whose grant calls the driver.
     */
    private void LigarMotorista() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (FlagPermission) {
                        FlagPermission = false;
                        ActivityCompat
                                .requestPermissions(
                                        this,
                                        new String[]{android.Manifest.permission.CALL_PHONE},
                                        REQUEST_PERMISSION_CALL_VTR);
                    }
                } else {
                    // mTelVTR is filled by OSTask, so the number is only present after a vehicle
                    // has been assigned.
                    Intent i = new Intent(Intent.ACTION_CALL);
                    String p = "tel:" + mTelVTR;
                    i.setData(Uri.parse(p));
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(Intent.ACTION_CALL);
                String p = "tel:" + mTelVTR;
                i.setData(Uri.parse(p));
                startActivity(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps references to the chat and refresh items; code that runs before the menu exists sees
     * them as null, and those calls sit inside catch blocks.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_vtr, menu);
        MenuItenmChat = menu.findItem(R.id.menuChat);
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        return true;
    }

    /**
     * Menu actions: call the office or open the chat; other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCall:
                soundTeclado.start();
                LigarSede();
                return true;
            case R.id.menuChat:
                soundTeclado.start();
                Chat();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns off chat notifications before opening ChatActivity with direction "V"; onResume turns
     * them back on.
     */
    private void Chat() {
        FlagChat = false;
        startActivity(new Intent(MapaVTRActivity.this, ChatActivity.class)
                .putExtra("IndSentido", "V"));
    }

    /**
     * Starts an order poll only when none is running and no cancel or boarding request is in
     * progress; when offline it silently skips.
     */
    private void ConsultaOS() {
        if (mOSTask == null && mCancelarOSTask == null && mEmbarcadoTask == null) {
            try {
                if (ValidaConnection()) {
                    mOSTask = new OSTask();
                    // On API 11 and later the task goes to the thread pool so it can run alongside
                    // ChatTask instead of queuing behind it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mOSTask.execute((Void) null);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same single-run guard as ConsultaOS but for the chat poll; here being offline shows a toast,
     * so it repeats every 10 s while the connection is down.
     */
    private void ReceberChat() {
        if (mChatTask == null && mCancelarOSTask == null && mEmbarcadoTask == null) {
            try {
                if (ValidaConnection()) {
                    mChatTask = new ChatTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mChatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mChatTask.execute((Void) null);
                    }
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Both answers send a chat message through Embarque; only FlagChatEmbarcado differs, and only
     * "Sim" leads to the boarded layout on success.
     */
    private void ConfirmaEmbarque() {
        AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                MapaVTRActivity.this, R.style.dialogStyle));
        alt.setIcon(android.R.drawable.ic_dialog_alert);
        alt.setTitle("Aten\u00e7\u00e3o");
        alt.setMessage("Confirma o embarque?");
        alt.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                soundTeclado.start();
                FlagChatEmbarcado = true;
                Embarque();
            }
        });
        alt.setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                soundTeclado.start();
                FlagChatEmbarcado = false;
                Embarque();
            }
        });
        alt.show();
    }

    /**
     * Switches to the boarded layout: hides the vehicle card and order label, shows cancel and
     * navigation, removes the route and shows the destination; marks FlagEmbarcado and
     * FlagSetEmbarque so it is not applied again.
     */
    private void SetEmbarque() {
        try {
            FlagEmbarcado = true;
            FlagSetEmbarque = true;
            txtNoOSView.setVisibility(View.GONE);
            TxtMsgView.setVisibility(View.VISIBLE);
            txtVTRView.setVisibility(View.VISIBLE);
            txtFotoView.setVisibility(View.GONE);
            mLinearVTRView.setVisibility(View.GONE);
            // MenuItenmChat is null until the menu is inflated; the exception that would raise is
            // swallowed by the catch below.
            MenuItenmChat.setVisible(true);
            mLinearCancelarView.setVisibility(View.VISIBLE);
            mLinearChatView.setVisibility(View.GONE);
            mLinearEmbarqueView.setVisibility(View.GONE);
            mLinearNavegarView.setVisibility(View.VISIBLE);
            if (poly != null) {
                poly.remove();
                poly = null;
            }
            setUpDestino();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the boarding answer unless a boarding task is running or boarding was already
     * confirmed; with no vehicle assigned it only shows a wait dialog.
     */
    private void Embarque() {
        if (mEmbarcadoTask == null && !FlagEmbarcado) {
            try {
                if (mVTR.equals("0")) {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                            MapaVTRActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Aten\u00e7\u00e3o");
                    alt.setNeutralButton("Fechar",
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                }
                            });
                    alt.setMessage("Aguarde confirma\u00e7\u00e3o do ve\u00edculo.");
                    alt.show();
                } else {
                    if (ValidaConnection()) {
                        mEmbarcadoTask = new EmbarcadoTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mEmbarcadoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            mEmbarcadoTask.execute((Void) null);
                        }
                    } else {
                        Toast.makeText(this, "Perda de sinal de internet.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Asks for confirmation before cancelling; the network check comes first, so offline the
     * dialog never appears and a toast is shown instead.
     */
    private void CancelarOS() {
        if (mCancelarOSTask == null) {
            try {
                if (ValidaConnection()) {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                            MapaVTRActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Aten\u00e7\u00e3o");
                    alt.setMessage("Confirma o cancelamento da O.S.?");
                    alt.setPositiveButton("SIM",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    soundTeclado.start();
                                    FlagTEmpo = false;
                                    ProgressBarTempoView
                                            .setVisibility(View.INVISIBLE);
                                    // Created only after "SIM"; its non-null value then blocks new
                                    // polls and a second cancel until it finishes.
                                    mCancelarOSTask = new CancelarOSTask();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        mCancelarOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        mCancelarOSTask.execute((Void) null);
                                    }
                                }
                            });
                    alt.setNegativeButton("N\u00c3O",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                    if (!FlagTEmpo) {
                                        FlagTEmpo = true;
                                        ProgressBarTempoView
                                                .setVisibility(View.VISIBLE);
                                        ProgressBarTempoView
                                                .setIndeterminate(true);
                                    }
                                }
                            });
                    alt.show();
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens navigation from the vehicle position to the destination, trying the maps app's own
     * activity first, then any handler for the URL, then a toast.
     */
    private void Google() {
        Intent intent;
        String url = null;
        try {
            // Locale.ENGLISH fixes the decimal point, so -23.5 prints as -23.500000 rather than
            // -23,500000 under a Portuguese locale.
            url = String.format(Locale.ENGLISH,
                    "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    mNumLatitudeVTR, mNumLongitudeVTR, mNumLatitudeDestino,
                    mNumLongitudeDestino);
            intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));

            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");

            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(this, "Favor instalar o aplicativo GOOGLE MAP.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets the user choose between Waze and Google navigation; dismissing the dialog does nothing.
     */
    private void Navegador() {
        try {
            AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                    MapaVTRActivity.this, R.style.dialogStyle));
            alt.setIcon(android.R.drawable.ic_dialog_alert);
            alt.setTitle("Aten\u00e7\u00e3o");
            alt.setMessage("Escolha o navegador:");
            alt.setPositiveButton("Waze",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                            Waze();
                        }
                    });
            alt.setNeutralButton("Google",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                            Google();
                        }
                    });
            alt.show();
        } catch (Exception ingored) {
        }
    }

    /**
     * Starts navigation to the destination only, with no origin; when no app handles the link the
     * store page is opened, and if that fails too a toast asks to install the app.
     */
    private void Waze() {
        Intent intent;
        String url = null;
        try {
            url = String.format(Locale.ENGLISH, "waze://?ll=%f,%f&navigate=yes",
                    mNumLatitudeDestino, mNumLongitudeDestino);
            intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            } catch (Exception innerEx) {
                Toast.makeText(this, "Favor instalar o aplicativo WAZE.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Swaps the progress overlay and the main form; both branches do the same thing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        } else {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Calls the office number from the string resources, with the same permission flow as
     * LigarMotorista; a phone permission granted on its request resumes here.
     */
    private void LigarSede() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (FlagPermission) {
                        FlagPermission = false;
                        ActivityCompat
                                .requestPermissions(
                                        this,
                                        new String[]{android.Manifest.permission.CALL_PHONE},
                                        REQUEST_PERMISSION_CALL_PHONE);
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_CALL);
                    String p = "tel:" + getString(R.string.phone_number);
                    i.setData(Uri.parse(p));
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(Intent.ACTION_CALL);
                String p = "tel:" + getString(R.string.phone_number);
                i.setData(Uri.parse(p));
                startActivity(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Map is now available: apply settings, then place the origin marker and move the camera to
     * it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMapIfNeeded();
        setUpHome();
    }

    /**
     * Returns true as soon as any network reports CONNECTED, using the per-network API on 21+ and
     * the older list below; any exception or no connected network gives false.
     */
    @SuppressLint("NewApi")
    private boolean ValidaConnection() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = conn.getAllNetworks();
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getState().equals(
                            NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo[] info = conn.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;

                        }
                    }

                }
                return false;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Records the user's zoom and bearing so later camera updates keep them; positions with
     * latitude exactly 0 are ignored.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        try {
            if (position.target.latitude != 0) {
                zoomMap = position.zoom;
                bearingMap = position.bearing;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests a route from the vehicle to the origin before boarding and to the destination
     * after; skipped while a request is running or the vehicle latitude is still 0.
     */
    private void CalcularRota() {
        if (mRotaAsyncTask == null && mNumLatitudeVTR != 0) {
            try {
                if (ValidaConnection()) {
                    // String.valueOf(double) always uses a dot, so coordinates come out as, for
                    // example, "-23.5,-46.6".
                    String origem = String.valueOf(mNumLatitudeVTR)
                            + "," + String.valueOf(mNumLongitudeVTR);
                    String destino;
                    if (!mIndEmbarque)
                        destino = String.valueOf(mNumLatitudeHome) + ","
                                + String.valueOf(mNumLongitudeHome);
                    else
                        destino = String.valueOf(mNumLatitudeDestino) + ","
                                + String.valueOf(mNumLongitudeDestino);
                    mRotaAsyncTask = new RotaAsyncTask(origem, destino);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mRotaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mRotaAsyncTask.execute();
                    }
                } else {
                    Toast.makeText(this, "Perda de sinal de internet.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces the route line with a new 10-pixel black polyline; with no decoded points it draws
     * a straight segment from the vehicle to the origin.
     */
    private void addPolylineToMap(List<LatLng> RotalatLngs) {
        try {
            if (poly != null)
                poly.remove();
            PolylineOptions options = new PolylineOptions();
            options.width(10).color(Color.BLACK).visible(true);
            if (RotalatLngs != null) {
                for (LatLng latLng : RotalatLngs) {
                    options.add(latLng);
                }
            } else {
                options.add(LatLngVTR);
                options.add(LatLngHome);
            }
            poly = mMap.addPolyline(options);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts a high-priority auto-cancelling alert with all default sound, vibration and light
     * behaviour, a five-step 1-second vibration pattern and a red light; errors are ignored.
     */
    private void NotificationChat(CharSequence tickerText,
                                  CharSequence contentText) {
        try {
            @SuppressWarnings("deprecation")
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.nome_empresa))
                    .setContentText(contentText).setTicker(tickerText)
                    .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 1000, 1000).setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true).setSmallIcon(R.drawable.notychat)
                    .build();
            mNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_CHAT_ID, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches a driving route between two "lat,lng" strings, keeping the decoded points plus the
     * first leg's distance and duration text.
     */
    private class RotaAsyncTask extends AsyncTask<String, Integer, Void> {

        private final String origin;
        private final String destination;
        private String httpUrl;
        private String duration;
        private String distance;

        public RotaAsyncTask(String origem, String destino) {
            this.origin = origem;
            this.destination = destino;
            // The query is built once from the raw strings passed in, with Portuguese result text.
            httpUrl = "http://maps.googleapis.com/maps/api/directions/json?origin="
                    + origin + "&destination=" + destination
                    + "&sensor=true&language=pt-BR";
        }

        /**
         * Reads the whole response into one string, takes the first route, decodes its overview
         * polyline into LatLngs and reads the first leg's texts; URL, JSON and IO errors are
         * swallowed and the fields keep their old values.
         */
        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(httpUrl);

                /** Open the connection **/
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                /** Get the Input Stream from connection **/
                InputStream inStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inStream));
                StringBuffer buffer = new StringBuffer();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String jsonData = buffer.toString();

                JSONObject jsonObject = new JSONObject(jsonData);
                JSONArray routeArray = jsonObject.getJSONArray("routes");
                // An empty routes array makes getJSONObject(0) throw JSONException, so no points
                // are updated.
                JSONArray legs = routeArray.getJSONObject(0).optJSONArray("legs");
                JSONObject overviewPolylines = routeArray.getJSONObject(0).getJSONObject("overview_polyline");
                String PolyLine = overviewPolylines.getString("points");
                LatLngs = PolyUtil.decode(PolyLine);
                distance = legs.getJSONObject(0).getJSONObject("distance").getString("text");
                duration = legs.getJSONObject(0).getJSONObject("duration").getString("text");

            } catch (MalformedURLException e) {
            } catch (JSONException e) {
            } catch (IOException e) {
            } finally {
                // The connection and reader are closed whether or not parsing succeeded.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Clear the guard first so a new route can be requested, then draw whatever points are
            // held.
            mRotaAsyncTask = null;
            addPolylineToMap(LatLngs);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mRotaAsyncTask = null;
        }
    }

    /**
     * Polls the order on a worker thread, copies vehicle and status fields into the activity and
     * applies them on the main thread.
     */
    @SuppressLint("NewApi")
    private class OSTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {
                if (!mCdOS.equals("-1")) {
                    OrdemServico oOS = new OrdemServico(mCdOS, mNumAno);
                    if (oOS != null) {
                        // A vehicle code of "0" means none assigned, so the else branch resets
                        // mVTR and name to their empty values and keeps the status.
                        if (!oOS.getCdVTR().equals("0")) {
                            mVTR = "VTR " + oOS.getNumViatura();
                            mNomeVtr = oOS.getNomPrimeiro();
                            mTelVTR = oOS.getNumTelefone();
                            mModelo = oOS.getTxtMarcaModelo();
                            mPlaca = oOS.getTxtPlaca();
                            mFoto = oOS.getTxtFoto();
                            mNumLatitudeVTR = Double.parseDouble(oOS.getNumLatitude());
                            mNumLongitudeVTR = Double.parseDouble(oOS.getNumLongitude());
                            mIndEmbarque = oOS.getIndEmbarque();
                            // Swaps the decimal point for a comma, so "25.50" becomes "25,50"; the
                            // value is stored with the driver name and photo in preferences.
                            mVlPreco = oOS.getVlOS().replace(".", ",");
                            mCdStatus = oOS.getCdStatus();
                            mCdCobranca = oOS.getCdCobranca();
                            mVlPreco = oOS.getVlOS().replace(".", ",");
                            Editor editor = prefs.edit();
                            editor.putString("NomeVtr", mNomeVtr);
                            editor.putString("Foto", mFoto);
                            editor.putString("VlPreco",
                                    mVlPreco);
                            editor.apply();
                        } else {
                            mVTR = "0";
                            mCdStatus = oOS.getCdStatus();
                            mNomeVtr = null;
                        }
                        Flag = true;
                    }
                }
            } catch (Exception ignored) {
            }
            return Flag;
        }

        /**
         * Clears the guard, then applies the poll unless the order was cancelled here; status
         * checks run after the vehicle UI so a final status still ends the screen.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mOSTask = null;
            try {
                if (success && !FlagCancelar) {
                    if (!mVTR.equals("0")) {
                        // The card text equals mVTR once shown, so this block, with its photo load
                        // and "Confirmado VTR" notification, runs once per newly assigned vehicle.
                        if (!mVTR.equals(txtVTRView.getText().toString())) {
                            ProgressBarTempoView.setVisibility(View.INVISIBLE);
                            TxtMsgView.setVisibility(View.INVISIBLE);
                            txtVTRView.setText(mVTR);
                            txtNomeView.setText(mNomeVtr);
                            txtModeloView.setText(mModelo);
                            txtPlacaView.setText(mPlaca);
                            txtFotoView.setVisibility(View.VISIBLE);
                            mLinearVTRView.setVisibility(View.VISIBLE);
                            // The driver photo is loaded at 100x100 and set into the round image
                            // view when loading completes.
                            ImageSize targetSize = new ImageSize(100, 100);
                            ImageLoader.getInstance().loadImage(mFoto,
                                    targetSize, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            txtFotoView.setImageBitmap(loadedImage);
                                        }
                                    }
                            );
                            mLinearChatView.setVisibility(View.VISIBLE);
                            MenuItenmChat.setVisible(false);
                            mLinearEmbarqueView.setVisibility(View.GONE);
                            String texto = "Ve\u00edculo: " + mModelo + " Placa: "
                                    + mPlaca;
                            NotificationChat("Confirmado VTR", texto);
                        }
                        setUpVTR();
                        CalcularRota();
                        // A change in the server's boarding state posts one notification, and the
                        // state is copied so it does not repeat.
                        if (FlagEmbarque != mIndEmbarque) {
                            FlagEmbarque = mIndEmbarque;
                            NotificationChat("Embarque", "Favor confirmar embarque.");
                        }
                        // Switches to the boarded layout when the boarding state differs from what
                        // the UI shows.
                        if (FlagEmbarque != FlagSetEmbarque) SetEmbarque();
                    } else {
                        // No vehicle: recentre on the origin, clear the card and marker, and bring
                        // back the waiting message if the progress bar had been hidden.
                        setUpHome();
                        LimparVTR();
                        txtVTRView.setText(null);
                        txtModeloView.setText(null);
                        txtPlacaView.setText(null);
                        txtNomeView.setText(null);
                        markerVTR = null;
                        txtFotoView.setVisibility(View.GONE);
                        mLinearVTRView.setVisibility(View.GONE);
                        MenuItenmChat.setVisible(false);
                        mLinearChatView.setVisibility(View.GONE);
                        mLinearEmbarqueView.setVisibility(View.GONE);
                        if (ProgressBarTempoView.getVisibility() == View.INVISIBLE) {
                            ProgressBarTempoView.setVisibility(View.VISIBLE);
                            ProgressBarTempoView.setIndeterminate(true);
                            TxtMsgView.setVisibility(View.VISIBLE);
                            TxtMsgView
                                    .setText("AGUARDE... LOCALIZANDO SEU CARRO.");
                        }
                    }
                    // Status "6" ends the order: polling stops, then the voucher screen opens for
                    // billing codes "4" and "5" after setting "vouche" to "1", the card
                    // authorisation screen for the card codes of BandeiraValues, otherwise the
                    // rating screen, and this activity finishes.
                    if (mCdStatus.equals("6")) {
                        handler.removeCallbacks(runnable);
                        Toast.makeText(MapaVTRActivity.this,
                                "Ordem de servi\u00e7o finalizada.", Toast.LENGTH_LONG)
                                .show();
                        if (mCdCobranca.equals("4") || mCdCobranca.equals("5")) {
                            Editor editor = prefs.edit();
                            editor.putString("vouche", "1");
                            editor.apply();
                            Intent it = new Intent(MapaVTRActivity.this, VoucherActivity.class);
                            startActivity(it);
                        } else if (Arrays.asList(getResources().getStringArray(R.array.BandeiraValues)).contains(mCdCobranca)) {
                            Intent it = new Intent(MapaVTRActivity.this, AutorizacaoCCActivity.class);
                            startActivity(it);
                        } else {
                            Intent it = new Intent(MapaVTRActivity.this,
                                    AvaliacaoActivity.class);
                            startActivity(it);
                        }
                        finish();
                    }
                    // Status "5" shows one dialog saying the office cancelled the order; closing
                    // it opens the login screen and finishes this activity.
                    if (mCdStatus.equals("5") && !FlagCanceladoAtend) {
                        FlagCanceladoAtend = true;
                        handler.removeCallbacks(runnable);
                        AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                                MapaVTRActivity.this, R.style.dialogStyle));
                        alt.setIcon(android.R.drawable.ic_dialog_alert);
                        alt.setTitle("Aten\u00e7\u00e3o");
                        alt.setMessage("Ordem de Servi\u00e7o cancelada pelo Sede.");
                        alt.setNeutralButton("Fechar",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                        Intent it = new Intent(
                                                MapaVTRActivity.this,
                                                LoginActivity.class);
                                        startActivity(it);
                                        finish();
                                    }
                                });
                        alt.show();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Clears the guard and restores the refresh menu item to its idle look.
         */
        @Override
        protected void onCancelled() {
            mOSTask = null;
            try {
                if (refreshMenuItem != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                        MenuItemCompat.setActionView(refreshMenuItem, null);
                    } else {
                        refreshMenuItem
                                .setIcon(R.drawable.refresh);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Polls the latest chat message for the order and notifies when it is new.
     */
    private class ChatTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress view in the refresh menu item on API 11 and later, or a different
            // icon on older versions, until onPostExecute restores it.
            if (refreshMenuItem != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    MenuItemCompat
                            .setActionView(refreshMenuItem, R.layout.action_progressbar);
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
                Chat oChat = new Chat(mCdOS, mNumAno);
                oChat.ConsultaChat();
                mMgs = oChat.getTxtMsg();
                if (!TextUtils.isEmpty(mMgs)) {
                    Flag = true;
                }
            } catch (Exception ignored) {
            }
            return Flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mChatTask = null;
            try {
                if (refreshMenuItem != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                        MenuItemCompat.setActionView(refreshMenuItem, null);
                    } else {
                        refreshMenuItem
                                .setIcon(R.drawable.refresh);
                    }
                }
                if (success && !FlagCancelar) {
                    // A message differing from the last one seen is notified and shown in the
                    // message bar only while the chat screen is closed.
                    if (!mMgs.equals(mChatUltimo) && FlagChat) {
                        mChatUltimo = mMgs;
                        NotificationChat("Nova mensagem", mMgs);
                        TxtMsgView.setText(mMgs);
                        TxtMsgView.setVisibility(View.VISIBLE);
                    }
                    // While the chat screen is open the message is recorded as seen, so returning
                    // does not alert for it.
                    if (!FlagChat) {
                        mChatUltimo = mMgs;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onCancelled() {
            mChatTask = null;
        }
    }

    /**
     * Sends the customer's boarding answer as a chat message of direction "V" while a progress
     * overlay is shown.
     */
    private class EmbarcadoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoginStatusMessageView.setText(R.string.login_progress_embarque);
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean Flag = false;
            try {
                if (!mCdOS.equals("-1")) {
                    Chat oChat = new Chat(mCdOS, mNumAno);
                    if (FlagChatEmbarcado) {
                        oChat.GravarChat("V",
                                "CLIENTE INFORMA EMBARQUE", false);
                    } else {
                        oChat.GravarChat("V",
                                "CLIENTE N\u00c3O CONFIRMA O EMBARQUE", false);
                    }
                    // Success means the server reply code equals "1"; an exception before this
                    // line leaves the result false.
                    Flag = oChat.getCdResp().equals("1");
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
                // A successful "Sim" switches to the boarded layout; a successful "Não" shows
                // nothing, and any failure shows a retry dialog.
                if (success) {
                    if (FlagChatEmbarcado) {
                        Toast.makeText(MapaVTRActivity.this, "Embarque realizado com sucesso.",
                                Toast.LENGTH_LONG).show();
                        SetEmbarque();
                    }
                } else {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                            MapaVTRActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Aten\u00e7\u00e3o");
                    alt.setNeutralButton("Fechar",
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                }
                            });
                    alt.setMessage("Falha no envio. Por favor, tente de novo.");
                    alt.show();
                }
            } catch (Exception e) {
                Log.i("pda", e.getMessage());
            }
            // The guard is cleared only after the result is handled, so Embarque stays blocked
            // while the response UI is set up.
            mEmbarcadoTask = null;

        }

        @Override
        protected void onCancelled() {
            mEmbarcadoTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends the order cancellation while showing a progress overlay; on success the order is
     * cleared locally and the user is taken back to choosing an origin.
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
                if (!mCdOS.equals("-1")) {
                    OrdemServico oOS = new OrdemServico();
                    oOS.Cancelar(mCdOS, mNumAno);
                    // Success means the server reply code equals "1"; otherwise or on exception
                    // the task reports failure.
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
                if (success) {
                    // Set before anything else so that poll results still in flight are ignored.
                    FlagCancelar = true;
                    handler.removeCallbacks(runnable);
                    Editor editor = prefs.edit();
                    // Writing the "-1" sentinels means later screens reading these keys find no
                    // active order.
                    editor.putString("cdos", "-1");
                    editor.putString("num_ano", "-1");
                    editor.apply();
                    Toast.makeText(MapaVTRActivity.this, "Cancelamento realizado com sucesso.",
                            Toast.LENGTH_LONG).show();
                    Intent it = new Intent(MapaVTRActivity.this, MapaOrigemActivity.class);
                    startActivity(it);
                    finish();
                } else {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(
                            MapaVTRActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Aten\u00e7\u00e3o");
                    alt.setNeutralButton("Fechar",
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    soundTeclado.start();
                                }
                            });
                    alt.setMessage("Falha no envio. Por favor, tente de novo.");
                    alt.show();
                }
            } catch (Exception ignored) {
            }
            // Cleared at the end so polling and a new cancel stay blocked until the result has
            // been handled.
            mCancelarOSTask = null;
        }

        @Override
        protected void onCancelled() {
            mCancelarOSTask = null;
            showProgress(false);
        }
    }
}
