/*
 * Starts the app in its host, Robolectric, on the stand-ins (README: the start command):
 * launches the manifest's launcher activity, lets it run to the login screen and writes what
 * that screen shows to target/start.png.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.iniciar();
        Activity splash = AppHost.lancar();
        AppHost.passar(5);
        Activity tela = AppHost.seguir(splash);
        View v = tela.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + tela.getClass().getSimpleName() + " -> target/start.png");
    }
}
