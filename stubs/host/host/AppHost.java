/*
 * The host's part of a run under Robolectric (stand-in for the device and the network setting):
 * starts the web-service stand-in, points the app's HTTP at it through the JVM proxy setting
 * (the app's addresses stay as they are), sets what the device gives (media info, location,
 * permissions) and follows the screens the app starts.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    public static final double LATITUDE = -23.5505;
    public static final double LONGITUDE = -46.6333;
    private static WebServiceStandIn servidor;

    private AppHost() {
    }

    /** Starts the stand-in once per JVM and sets up the device; returns the stand-in. */
    public static WebServiceStandIn iniciar() {
        if (servidor == null) {
            servidor = WebServiceStandIn.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(servidor.port()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return servidor;
    }

    /** Launches the manifest's launcher activity. */
    public static Activity lancar() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return abrir(it);
    }

    public static Activity abrir(Intent it) {
        try {
            Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen that the given one started last. */
    public static Activity seguir(Activity de) {
        Intent it = shadowOf(de).getNextStartedActivity();
        if (it == null) {
            throw new AssertionError(de.getClass().getSimpleName() + " started no screen");
        }
        return abrir(it);
    }

    /**
     * Lets the app's clock run a second at a time (its delayed posts and polling, and the
     * background tasks they wait on) until the condition holds.
     */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("timed out waiting");
            }
            passar(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the app's clock run on (delayed posts, polling timers). */
    public static void passar(long segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }
}
