/*
 * Robolectric tests of the launch and login path: the splash screen, field and server refusals,
 * the automatic login that a stored password allows, no network, an old app version, exit, and the
 * wake lock. The class also holds the package-private static helpers that the other test classes
 * import. These cover opening screens, typing and reading fields, flattening list rows to text,
 * reading and pressing the latest dialog, the app's SharedPreferences, and running a step with the
 * network cut off. Each helper that opens a screen waits on AppHost for asynchronous work and
 * returns the activity that seguir opens next, so calls can be chained from the launcher to any
 * menu.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and log in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppHost.iniciar().reiniciar();
    }

    static Activity telaLogin() {
        // Five seconds of clock let SplashActivity move on to LoginActivity.
        Activity splash = AppHost.lancar();
        assertEquals(SplashActivity.class, splash.getClass());
        AppHost.passar(5);
        Activity login = AppHost.seguir(splash);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** Types e-mail and password, presses the button and waits for a new screen or a dialog. */
    static void entrar(Activity login, String email, String senha) {
        ((EditText) login.findViewById(R.id.LoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.LoginPassword)).setText(senha);
        login.findViewById(R.id.sign_in_button).performClick();
        // The login answer is asynchronous: success starts a screen and refusal shows a dialog, so
        // the wait stops on either.
        AppHost.esperar(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** Logs a client of the stand-in's data in from the launcher; returns the screen login opened. */
    static Activity logar(String email, String senha) {
        Activity login = telaLogin();
        entrar(login, email, senha);
        return AppHost.seguir(login);
    }

    static SharedPreferences prefs() {
        // The "SIGCOOPGPS" file is where the app keeps the session values these tests assert on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SIGCOOPGPS", Context.MODE_PRIVATE);
    }

    static String mensagem() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with "no dialog" instead of a NullPointerException when nothing was shown.
        assertNotNull("no dialog", d);
        return shadowOf(d).getMessage().toString();
    }

    /** Presses a button of the latest dialog and runs what it posts. */
    static void clicar(int botao) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(botao);
        // passar(0) runs the tasks the click posted without moving the clock.
        AppHost.passar(0);
    }

    /** Logs in, then goes from the home map to the main menu (its back). */
    static Activity menu(String email, String senha) {
        Activity mapa = logar(email, senha);
        // Back from the home map is expected to start the main menu, which seguir returns.
        mapa.onBackPressed();
        return AppHost.seguir(mapa);
    }

    /** Presses a button of the screen and opens the screen it starts. */
    static Activity tocar(Activity tela, int botao) {
        tela.findViewById(botao).performClick();
        return AppHost.seguir(tela);
    }

    static void digitar(Activity tela, int campo, String texto) {
        ((EditText) tela.findViewById(campo)).setText(texto);
    }

    static String texto(Activity tela, int campo) {
        return ((TextView) tela.findViewById(campo)).getText().toString();
    }

    /** What each row of the list shows, its visible texts joined by " | ". */
    static List<String> lista(Activity tela) {
        ListView lista = tela.findViewById(R.id.listViewPadrao);
        List<String> r = new ArrayList<>();
        ListAdapter a = lista.getAdapter();
        // A list with no adapter yet counts as empty, which lets callers poll with
        // lista(...).isEmpty().
        for (int i = 0; a != null && i < a.getCount(); i++) {
            StringBuilder b = new StringBuilder();
            textos(a.getView(i, null, lista), b);
            r.add(b.toString());
        }
        return r;
    }

    /**
     * Walks the row depth-first in child order. A view that is not VISIBLE is skipped along with
     * all its children. The first text gets no separator, so TextViews "A", hidden "B" and "C"
     * give "A | C".
     */
    private static void textos(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            b.append(b.length() == 0 ? "" : " | ").append(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            textos(((ViewGroup) v).getChildAt(i), b);
        }
    }

    @Test
    public void clienteLogaEChegaAoMapaDeOrigem() {
        Activity tela = logar("ana@exemplo.com.br", "ana123");
        assertEquals(MapaOrigemActivity.class, tela.getClass());
        // A good login stores the client's code, name, phone and flag-fall value, resets "cdos" to
        // "-1" and sets "tela" to "N".
        assertEquals("1", prefs().getString("cod_cliente", null));
        assertEquals("-1", prefs().getString("cdos", null));
        assertEquals("Ana Souza", prefs().getString("nome", null));
        assertEquals("(11) 98765-4321", prefs().getString("telefone", null));
        assertEquals("2.75", prefs().getString("VlBand", null));
        assertEquals("N", prefs().getString("tela", null));
    }

    @Test
    public void camposERecusasDoServico() {
        Activity login = telaLogin();
        // With empty fields the e-mail gets the required-field error and no request is sent.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.LoginEmail)).getError().toString());

        entrar(login, "ana@exemplo.com.br", "errada1");
        assertEquals("Login inválido.", mensagem());
        // Confirming the invalid-login dialog opens LembrarSenhaActivity.
        clicar(android.R.id.button1);
        assertEquals(LembrarSenhaActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        entrar(login, "ninguem@exemplo.com.br", "qualquer");
        assertEquals("Cliente não cadastrado.", mensagem());
        // For an unknown e-mail, yes opens ClienteActivity, and the typed e-mail is stored for it.
        clicar(android.R.id.button1);
        assertEquals(ClienteActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ninguem@exemplo.com.br", prefs().getString("email", null));
    }

    @Test
    public void senhaGuardadaLogaSozinhaSoComTelaN() {
        // With a stored password but "tela" "L", the login screen starts nothing even after a
        // second.
        prefs().edit().putString("email", "ana@exemplo.com.br").putString("password", "ana123")
                .putBoolean("lembar_senha", true).putString("tela", "L").commit();
        Activity login = telaLogin();
        AppHost.passar(1);
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        // The same stored password with "tela" "N" logs in without typing and reaches
        // MapaOrigemActivity.
        prefs().edit().putString("tela", "N").commit();
        Activity splash = AppHost.lancar();
        AppHost.passar(5);
        Activity login2 = AppHost.seguir(splash);
        AppHost.esperar(() -> shadowOf(login2).peekNextStartedActivity() != null);
        assertEquals(MapaOrigemActivity.class, AppHost.seguir(login2).getClass());
    }

    /** Runs a step with the service out of reach: the proxy points at a closed port. */
    static void semRede(Runnable passo) {
        // Saved so the proxy port can be put back in finally.
        String porta = System.getProperty("http.proxyPort");
        // Port 0 gets a free port. The socket closes when the try block ends, so the proxy then
        // points at a port with nothing listening.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            passo.run();
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
    }

    @Test
    public void semRespostaVersaoAntigaESaida() throws Exception {
        Activity login = telaLogin();
        semRede(() -> entrar(login, "ana@exemplo.com.br", "ana123"));
        assertEquals("Falha de comunicação. Tente de novo.", mensagem());

        ShadowAlertDialog.reset();
        // Raising the server's minimum version makes a good login answer with the update dialog.
        // Its button1 opens the play_store address.
        AppHost.iniciar().versaoMinima(2);
        entrar(login, "ana@exemplo.com.br", "ana123");
        assertEquals("Por favor, baixe a nova versão do aplicativo no Play Store.", mensagem());
        clicar(android.R.id.button1);
        assertEquals(login.getString(R.string.play_store), shadowOf(login).getNextStartedActivity().getDataString());

        // The exit menu asks for confirmation and then finishes LoginActivity.
        shadowOf(login).clickMenuItem(R.id.menuExit);
        assertEquals("Confirma a saida?", mensagem());
        clicar(android.R.id.button1);
        assertTrue(login.isFinishing());
    }

    @Test
    public void telaDeLoginSoltaOWakeLockAoFechar() {
        // setup() runs the activity up to resumed, when the wake lock is held. The lock must be
        // released once the activity is destroyed.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        c.pause().stop().destroy();
        assertFalse(wl.isHeld());
    }
}
