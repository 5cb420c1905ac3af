/*
 * Picks the ride's starting point on a map. A 500 ms poll looks for the device's last known
 * position until one is found, and the camera moves there once both the map and a position exist.
 * Every new camera center is reverse-geocoded, first with the platform Geocoder on a worker thread
 * that reports through hEnd, then with the web geocode service when that yields no street. The
 * street, district, city and state fields are cleared at each lookup, and the confirm button needs
 * a street. After OrdemServicoActivity returns OK, its details go to shared preferences, and the
 * point and address go to MapaDestinoActivity as extras.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.solbefen.leal.sigcoop.dao.OrdemServicoDAO;
import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela inicial depois do login: a partida é o centro do mapa, que começa na última posição
 * conhecida do aparelho. Confirmada a partida, ela fica nos endereços salvos, o cliente informa
 * número, complemento e observação (OrdemServicoActivity) e segue para MapaDestinoActivity.
 */
public class MapaOrigemActivity extends AppCompatActivity implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private static final int RETORNO_OS = 1;
    private static final int REQUEST_PERMISSION = 3;
    /**
     * Static, so the permission dialog is shown at most once per process; later polls without
     * permission just return.
     */
    private static boolean FlagPermission = true;

    private SharedPreferences prefs;
    private MediaPlayer soundTeclado;
    private TextView txtEnderecoOrigemView;
    private GoogleMap mMap;
    private final Handler handler = new Handler();
    /**
     * Position poll; it stops reposting itself once latitude is non-zero.
     */
    private Runnable runnable;

    // Latitude 0 quer dizer "ainda sem posição"
    private double latitude = 0;
    private double longitude = 0;

    private String mLogradouro;
    private String mBairro;
    private String mMunicipio;
    private String mEstado;

    /**
     * Recebe o resultado do Geocoder da plataforma (thread de GetGPS): 0 com o endereço, 1 sem ele,
     * e então tenta o geocode web.
     */
    private final Handler hEnd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, where the Handler was created, so it can update the label
            // directly.
            if (msg.what == 0) {
                Address end = (Address) msg.obj;
                mLogradouro = end.getThoroughfare();
                mBairro = end.getSubLocality();
                // City falls back to the sub-admin area, and district falls back to city, so for
                // an address with no sub-locality the district repeats the city.
                mMunicipio = end.getLocality() != null ? end.getLocality() : end.getSubAdminArea();
                mEstado = end.getAdminArea();
                if (mBairro == null) {
                    mBairro = mMunicipio;
                }
                txtEnderecoOrigemView.setText(mLogradouro);
            } else {
                // On a platform miss or error, asks the web geocode for the current point.
                new LocationAsyncTask(latitude, longitude).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_origem);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Keeps the screen on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        prefs = getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);

        txtEnderecoOrigemView = (TextView) findViewById(R.id.txtEnderecoOrigem);

        findViewById(R.id.BtnConfirmarOrigem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                // The street is null while a lookup is pending or after one found nothing, so
                // confirming then shows "Partida ausente."
                if (mLogradouro != null) {
                    // Saves before opening the details screen, so the point stays saved even if
                    // that screen is cancelled.
                    SalvarEndereco();
                    startActivityForResult(new Intent(MapaOrigemActivity.this, OrdemServicoActivity.class), RETORNO_OS);
                } else {
                    AlertDialog.Builder alt = new AlertDialog.Builder(new ContextThemeWrapper(MapaOrigemActivity.this, R.style.dialogStyle));
                    alt.setIcon(android.R.drawable.ic_dialog_alert);
                    alt.setTitle("Atenção");
                    alt.setMessage("Partida ausente.");
                    alt.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            soundTeclado.start();
                        }
                    });
                    alt.show();
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Map readiness and the first position can come in either order; setUpMap runs from both
        // and moves the camera on whichever comes second.
        mapFragment.getMapAsync(this);

        // Procura a última posição conhecida a cada 500 ms até achar uma
        runnable = new Runnable() {
            @Override
            public void run() {
                // A camera move to a non-zero point also ends the poll, since it sets latitude.
                if (latitude == 0) {
                    checkLocation();
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Registers for camera moves before setUpMap, so the move that setUpMap starts reaches
        // onCameraChange.
        mMap.setOnCameraChangeListener(this);
        setUpMap();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // O centro do mapa é a partida: cada novo centro pede o seu endereço
        if (cameraPosition != null && cameraPosition.target.latitude != 0
                && (cameraPosition.target.latitude != latitude || cameraPosition.target.longitude != longitude)) {
            latitude = cameraPosition.target.latitude;
            longitude = cameraPosition.target.longitude;
            GetGPS();
        }
    }

    private void setUpMap() {
        // Needs both the map and a position; the camera animates to zoom 17.
        if (mMap != null && latitude != 0) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Última posição do GPS, ou da rede se o GPS não tiver nenhuma.
     */
    private void checkLocation() {
        try {
            // From API 23 location permission is granted at run time; while neither fine nor
            // coarse location is granted, each poll comes here and returns until a position
            // appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (FlagPermission) {
                    FlagPermission = false;
                    // Only fine location is requested.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
                }
                return;
            }
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back to the network provider when GPS has no stored fix.
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Moves the camera and looks up the address; the poll ends at its next run, since
                // latitude is now set.
                setUpMap();
                GetGPS();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Endereço do ponto pelo Geocoder da plataforma, fora da thread principal; o resultado vem por hEnd.
     */
    private void GetGPS() {
        mLogradouro = null;
        mBairro = null;
        mMunicipio = null;
        mEstado = null;
        // Placeholder shown until a lookup finds a street.
        txtEnderecoOrigemView.setText("SUA PARTIDA");
        // Copies the point, so the worker geocodes the position current at call time even if the
        // camera moves meanwhile.
        final double lat = latitude;
        final double lng = longitude;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address end = null;
                try {
                    List<Address> addresses = new Geocoder(MapaOrigemActivity.this, Locale.getDefault()).getFromLocation(lat, lng, 1);
                    // A first result without a street counts as a miss, which sends the lookup to
                    // the web service.
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getThoroughfare() != null) {
                        end = addresses.get(0);
                    }
                } catch (Exception e) {
                }
                hEnd.sendMessage(hEnd.obtainMessage(end != null ? 0 : 1, end));
            }
        }).start();
    }

    /**
     * Guarda a partida como endereço salvo (ListEnderecoActivity), uma vez por logradouro.
     */
    private void SalvarEndereco() {
        try {
            OrdemServicoDAO dao = new OrdemServicoDAO(getBaseContext());
            // The street name is the key: two points on the same street are saved once, with the
            // coordinates of the first.
            if (dao.getByLogradouro(mLogradouro) == null) {
                OrdemServicoVO vo = new OrdemServicoVO();
                vo.setTxtLogradouro(mLogradouro);
                vo.setTxtBairro(mBairro);
                vo.setTxtMunicipio(mMunicipio);
                vo.setTxtUF(mEstado);
                vo.setNumLatitude(latitude);
                vo.setNumLongitude(longitude);
                dao.insert(vo);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled details leave this screen open, so the user can pick again.
        if (requestCode == RETORNO_OS && resultCode == RESULT_OK) {
            // Lidos por MapaDestinoActivity, que os limpa depois do pedido
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NrEndereco", data.getStringExtra("NrEndereco"));
            editor.putString("TxtComplEndereco", data.getStringExtra("TxtComplEndereco"));
            editor.putString("TxtObs", data.getStringExtra("TxtObs"));
            editor.apply();

            // Passes the address and the point to the destination screen.
            Intent it = new Intent(this, MapaDestinoActivity.class);
            it.putExtra("txtLogradouro", mLogradouro);
            it.putExtra("txtBairro", mBairro);
            it.putExtra("txtMunicipio", mMunicipio);
            it.putExtra("txtEstado", mEstado);
            it.putExtra("numLatitude", latitude);
            it.putExtra("numLongitude", longitude);
            startActivity(it);
            // Finishes, so this screen is removed from the back stack.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and Up both go to the main menu and close this screen.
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
     * Geocode web, quando o Geocoder da plataforma não dá o endereço.
     */
    private class LocationAsyncTask extends AsyncTask<Void, Void, String> {
        private final String httpUrl;

        LocationAsyncTask(double lat, double lng) {
            // Coordinates go into the query as Java's default double text: -8.05 and -34.9 give
            // latlng=-8.05,-34.9.
            httpUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true&language=pt-BR";
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(httpUrl).openConnection();
                // The response is read as UTF-8 and joined without line breaks, which JSON parsing
                // does not need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                return buffer.toString();
            } catch (IOException e) {
                // A network failure returns null; parsing null then throws, and the catch in
                // onPostExecute leaves the fields as they are.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
                    // Only the first result is read.
                    JSONArray item = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                    for (int i = 0; i < item.length(); i++) {
                        // Each component is classified by the first entry in its types list.
                        String tipo = item.getJSONObject(i).getJSONArray("types").getString(0);
                        if (tipo.equalsIgnoreCase("route")) {
                            mLogradouro = item.getJSONObject(i).getString("long_name");
                        } else if (tipo.equalsIgnoreCase("sublocality_level_1")) {
                            mBairro = item.getJSONObject(i).getString("long_name");
                        } else if (tipo.equalsIgnoreCase("administrative_area_level_2")) {
                            mMunicipio = item.getJSONObject(i).getString("long_name");
                        } else if (tipo.equalsIgnoreCase("administrative_area_level_1")) {
                            // The state takes the short name; the other fields take the long name.
                            mEstado = item.getJSONObject(i).getString("short_name");
                        }
                    }
                    if (mBairro == null) {
                        mBairro = mMunicipio;
                    }
                    // Without a route the label keeps its placeholder, and confirming stays
                    // blocked.
                    if (mLogradouro != null) {
                        txtEnderecoOrigemView.setText(mLogradouro);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
