/*
 * Robolectric tests that follow a ride after it is ordered. Each order is saved through
 * OrdemServico.Gravar before login, so the login lands on MapaVTRActivity. The test then plays the
 * server's side with enviarCarro, moverCarro, embarque, encerrar, cancelarPelaBase and
 * escreverChat, and waits with AppHost.esperar for the screens to react. Checks read text views,
 * the GoogleMap's markers and single route line, the latest notification ticker, toasts, dialogs,
 * and the server's stored order and chat. The helpers build on each other: pedir places the order,
 * corrida adds the login, and corridaComCarro adds a car and waits for it to show.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import host.AppHost;
import standin.WebServiceStandIn;

import static br.com.solbefen.leal.sigcoopclient.LoginTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow the ride, cancel it, chat with the base, rate it; the base is the stand-in's calls. */
@RunWith(RobolectricTestRunner.class)
public class CorridaTest {
    /**
     * Reset in setUp, so each test's order number and chat start from a clean server.
     */
    private WebServiceStandIn base;

    @Before
    public void setUp() {
        base = AppHost.iniciar();
        base.reiniciar();
    }

    /** An order placed before the app starts, through the app's own GravarOS2; returns its CdOS. */
    static int pedir(OrdemServico os, String cdCobranca) {
        os.setNomOrigem("Sé");
        os.setNomDestino("Paraíso");
        os.setTxtEndereco("Praça da Sé, Sé, São Paulo, SP");
        os.setCdCobranca(cdCobranca);
        os.setCdPerfil("0");
        // Coordinates are stored as strings with a comma as the decimal separator. The map checks
        // later expect the pickup at -23.5505, -46.6333 and the destination at -23.571, -46.64.
        os.setNumLatitude("-23,5505");
        os.setNumLongitude("-46,6333");
        os.setNumLatitudeDestino("-23,571");
        os.setNumLongitudeDestino("-46,64");
        os.Gravar();
        // getCdOS gives a String. It is parsed because the server's ride calls take the order
        // number as an int.
        return Integer.parseInt(os.getCdOS());
    }

    /**
     * Returns the most recently posted notification, or null when none has been posted. Callers
     * compare its tickerText.
     */
    static Notification aviso() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> n = shadowOf(nm).getAllNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    /** Waits for the screen the given one starts next and opens it. */
    static Activity proxima(Activity de) {
        // Waiting first matters because the next screen is started asynchronously, after the
        // server's change is noticed.
        AppHost.esperar(() -> shadowOf(de).peekNextStartedActivity() != null);
        return AppHost.seguir(de);
    }

    /** Waits for the map's route line to run from the one point to the other (to the line's 1e-5 degrees). */
    private static void rota(GoogleMap m, LatLng de, LatLng para) {
        // Requires exactly one polyline with exactly two points, each within perto's tolerance, so
        // a leftover route or extra vertices keep the wait going.
        AppHost.esperar(() -> m.getPolylines().size() == 1 && m.getPolylines().get(0).getPoints().size() == 2
                && perto(m.getPolylines().get(0).getPoints().get(0), de)
                && perto(m.getPolylines().get(0).getPoints().get(1), para));
    }

    private static boolean perto(LatLng a, LatLng b) {
        // Both axes must differ by strictly less than 1e-6 degrees, so a point off by 1e-6 or more
        // does not match.
        return Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6;
    }

    private static boolean marcadorEm(GoogleMap m, double lat, double lng) {
        for (Marker k : m.getMarkers()) {
            // LatLng.equals compares exactly, so the marker must sit at precisely the coordinates
            // the server sent.
            if (k.getPosition().equals(new LatLng(lat, lng))) {
                return true;
            }
        }
        return false;
    }

    /** Ana's cash order, the app started and logged in: MapaVTRActivity. */
    private Activity corrida(int[] os) {
        // The array is an out parameter: the order number goes into os[0] so the test can address
        // the server, while the helper returns the screen.
        os[0] = pedir(new OrdemServico("1"), "1");
        Activity vtr = LoginTest.logar("ana@exemplo.com.br", "ana123");
        assertEquals(MapaVTRActivity.class, vtr.getClass());
        return vtr;
    }

    /** Ana's ride with the given car sent, once MapaVTRActivity shows it. */
    private Activity corridaComCarro(int[] os, int carro, String vtr) {
        Activity tela = corrida(os);
        base.enviarCarro(os[0], carro);
        // The car's label is the sign the screen has taken the car. Car 11 shows "VTR 101" and car
        // 13 shows "VTR 103".
        AppHost.esperar(() -> texto(tela, R.id.txtVTR).equals(vtr));
        return tela;
    }

    @Test
    public void acompanhaACorridaAteAAvaliacao() {
        int[] os = new int[1];
        Activity vtr = corrida(os);
        // Before any car is sent, the screen shows the waiting message and "O.S.: " plus the
        // number, a slash and the order's NumAno, with the car panel hidden.
        assertEquals("AGUARDE... LOCALIZANDO SEU CARRO.", texto(vtr, R.id.TxtMsg));
        assertEquals("O.S.: " + os[0] + "/" + base.os(os[0]).get("NumAno"), texto(vtr, R.id.NrOS));
        assertEquals(View.GONE, vtr.findViewById(R.id.LinearVTR).getVisibility());

        base.enviarCarro(os[0], 11);
        AppHost.esperar(() -> texto(vtr, R.id.txtVTR).equals("VTR 101"));
        assertEquals("João", texto(vtr, R.id.txtNome));
        assertEquals("Chevrolet Spin", texto(vtr, R.id.txtModelo));
        assertEquals("ABC1D23", texto(vtr, R.id.txtPlaca));
        assertEquals(View.VISIBLE, vtr.findViewById(R.id.LinearVTR).getVisibility());
        assertEquals("Confirmado VTR", aviso().tickerText.toString());
        ImageView foto = vtr.findViewById(R.id.txtFoto);
        // The driver's photo loads asynchronously, so the test waits for a bitmap 96 pixels wide
        // rather than checking at once.
        AppHost.esperar(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 96);
        GoogleMap mapa = PedidoTest.mapa(vtr);
        // Before boarding, the route runs from the car at -23.545, -46.64 to the pickup point.
        assertTrue(marcadorEm(mapa, -23.545, -46.64));
        rota(mapa, new LatLng(-23.545, -46.64), new LatLng(-23.5505, -46.6333));

        base.moverCarro(os[0], -23.548, -46.636);
        AppHost.esperar(() -> marcadorEm(mapa, -23.548, -46.636));
        // The old position no longer has a marker, so the screen moves the car's marker rather
        // than adding another.
        assertFalse(marcadorEm(mapa, -23.545, -46.64));

        base.embarque(os[0]);
        AppHost.esperar(() -> "Embarque".equals(aviso().tickerText.toString()));
        assertEquals(View.VISIBLE, vtr.findViewById(R.id.LinearNavegar).getVisibility());
        // After boarding, the route starts at the car's last position and ends at the destination
        // instead of the pickup.
        rota(mapa, new LatLng(-23.548, -46.636), new LatLng(-23.571, -46.64));

        base.encerrar(os[0]);
        Activity avaliacao = proxima(vtr);
        assertEquals(AvaliacaoActivity.class, avaliacao.getClass());
        assertEquals("Ordem de serviço finalizada.", ShadowToast.getTextOfLatestToast());
        // Closing the order hands off to the rating screen and finishes the ride screen.
        assertTrue(vtr.isFinishing());
    }

    @Test
    public void cancelamentoPelaBase() {
        int[] os = new int[1];
        Activity vtr = corridaComCarro(os, 13, "VTR 103");
        base.cancelarPelaBase(os[0]);
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ordem de Serviço cancelada pelo Sede.", LoginTest.mensagem());
        // button3 is the dialog's neutral button, which takes the user back to LoginActivity.
        LoginTest.clicar(android.R.id.button3);
        assertEquals(LoginActivity.class, AppHost.seguir(vtr).getClass());
    }

    @Test
    public void cancelamentoPelaBaseAntesDoCarro() {
        int[] os = new int[1];
        corrida(os);
        base.cancelarPelaBase(os[0]);
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ordem de Serviço cancelada pelo Sede.", LoginTest.mensagem());
    }

    @Test
    public void ligaParaOMotoristaAoPermitir() {
        int[] os = new int[1];
        Activity vtr = corridaComCarro(os, 11, "VTR 101");
        // Denying the permission first makes the click request it. The test then grants it and
        // delivers the result itself, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        vtr.findViewById(R.id.BtnContato).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(vtr).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        vtr.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The dial intent carries the driver's number for car 11.
        assertEquals("tel:11991112222", shadowOf(vtr).getNextStartedActivity().getDataString());
    }

    /** A rotation ends the old screen: it lets its wake lock go and no longer follows the ride. */
    @Test
    public void telaGiradaParaDeSeguirASoltaATrava() {
        int[] os = new int[1];
        Activity vtr = corridaComCarro(os, 11, "VTR 101");
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        vtr.recreate();
        PagamentoTest.nadaMais(vtr);
        assertFalse(trava.isHeld());
        // Boarding made LinearNavegar visible in acompanhaACorridaAteAAvaliacao, so a hidden panel
        // here shows that the old screen stopped listening.
        base.embarque(os[0]);
        PagamentoTest.nadaMais(vtr);
        assertEquals(View.GONE, vtr.findViewById(R.id.LinearNavegar).getVisibility());
    }

    @Test
    public void clienteCancelaOPedido() {
        int[] os = new int[1];
        Activity vtr = corrida(os);
        vtr.findViewById(R.id.BtnCancela).performClick();
        assertEquals("Confirma o cancelamento da O.S.?", LoginTest.mensagem());
        LoginTest.clicar(android.R.id.button1);
        assertEquals(MapaOrigemActivity.class, proxima(vtr).getClass());
        assertEquals("Cancelamento realizado com sucesso.", ShadowToast.getTextOfLatestToast());
        // The server records a client cancellation, and the cdos preference is set to "-1", as it
        // is after a rating.
        assertEquals(WebServiceStandIn.CANCELADA_CLIENTE, base.os(os[0]).get("CdStatus"));
        assertEquals("-1", LoginTest.prefs().getString("cdos", null));
    }

    @Test
    public void conversaComABase() {
        int[] os = new int[1];
        Activity vtr = corrida(os);
        base.enviarCarro(os[0], 11);
        // The chat panel appears only once a car has been sent.
        AppHost.esperar(() -> vtr.findViewById(R.id.LinearChat).getVisibility() == View.VISIBLE);
        base.escreverChat(os[0], "Motorista a caminho.");
        AppHost.esperar(() -> "Nova mensagem".equals(aviso().tickerText.toString()));
        assertEquals("Motorista a caminho.", texto(vtr, R.id.TxtMsg));

        vtr.findViewById(R.id.BtnChat).performClick();
        Activity chat = AppHost.seguir(vtr);
        ListView lista = chat.findViewById(R.id.listChatPadrao);
        // The chat screen loads the one message the server wrote before it opened.
        AppHost.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);

        EditText msg = chat.findViewById(R.id.txtMsgChat);
        // An empty message is refused with the required-field error, and the server's chat still
        // holds only one entry.
        chat.findViewById(R.id.BtnEnviarChat).performClick();
        assertEquals(chat.getString(R.string.error_field_required), msg.getError().toString());
        assertEquals(1, base.chat(os[0]).size());

        msg.setText("Estou na portaria.");
        chat.findViewById(R.id.BtnEnviarChat).performClick();
        AppHost.esperar(() -> lista.getAdapter().getCount() == 2);
        // The second entry is the client's. It is stored with CdUsuario "CLIENTE" and IndSentido
        // "V", and the input field is cleared after sending.
        Map<String, String> enviada = base.chat(os[0]).get(1);
        assertEquals("CLIENTE", enviada.get("CdUsuario"));
        assertEquals("Estou na portaria.", enviada.get("TxtMsg"));
        assertEquals("V", enviada.get("IndSentido"));
        assertEquals("", msg.getText().toString());

        // The client's message on a row recycled from the base's sits on the right only.
        View balao = lista.getAdapter().getView(1, lista.getAdapter().getView(0, null, lista), lista).findViewById(R.id.idBalao);
        // getRules is indexed by verb, and 0 means the rule is off, so the left alignment from the
        // recycled row must have been removed.
        int[] regras = ((RelativeLayout.LayoutParams) balao.getLayoutParams()).getRules();
        assertEquals(0, regras[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(RelativeLayout.TRUE, regras[RelativeLayout.ALIGN_PARENT_RIGHT]);

        // lista belongs to the old instance. After recreation, a new server message leaves its
        // count at 2, so the finished screen no longer polls.
        chat.recreate();
        PagamentoTest.nadaMais(chat);
        base.escreverChat(os[0], "Chegando.");
        PagamentoTest.nadaMais(chat);
        assertEquals(2, lista.getAdapter().getCount());
    }

    @Test
    public void avaliaACorrida() {
        // The order is sent a car and closed before the app starts, so the login goes straight on
        // to the rating screen.
        int os = pedir(new OrdemServico("1"), "1");
        base.enviarCarro(os, 11);
        base.encerrar(os);
        Activity avaliacao = proxima(LoginTest.logar("ana@exemplo.com.br", "ana123"));
        assertEquals(AvaliacaoActivity.class, avaliacao.getClass());
        assertEquals("João", texto(avaliacao, R.id.txtNmMotorista));
        ((RatingBar) avaliacao.findViewById(R.id.ratingBarMotorista)).setRating(4);
        ((RatingBar) avaliacao.findViewById(R.id.ratingBarViatura)).setRating(3);
        ((EditText) avaliacao.findViewById(R.id.TxtSugestao)).setText("Carro limpo.");
        avaliacao.findViewById(R.id.btn_avaliacao).performClick();
        assertEquals(MapaOrigemActivity.class, proxima(avaliacao).getClass());
        Map<String, String> o = base.os(os);
        // Both ratings and the suggestion are stored as strings. The order moves to AVALIADA and
        // cdos is reset to "-1".
        assertEquals("4", o.get("NumNotaMotorista"));
        assertEquals("3", o.get("NumNotaVeiculo"));
        assertEquals("Carro limpo.", o.get("TxtSugestao"));
        assertEquals(WebServiceStandIn.AVALIADA, o.get("CdStatus"));
        assertEquals("-1", LoginTest.prefs().getString("cdos", null));
    }
}
