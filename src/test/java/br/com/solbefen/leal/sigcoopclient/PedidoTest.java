/*
 * Robolectric tests of the order flow: each test logs in and confirms the pickup point through
 * partida, then sets a destination, asks for a fare or sends an order, and checks the screens,
 * preferences, local database and the order map the server received. The helpers drive screens by
 * hand: a started screen is fetched from the shadow's started queues, built with AppHost.abrir or
 * AppHost.seguir, and its result is fed back with receiveResult. Asynchronous work is advanced
 * with AppHost.passar or awaited with AppHost.esperar. Queues are drained in a fixed order, so
 * each later paraResultado call finds the start it expects.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import br.com.solbefen.leal.sigcoop.classe.OSItemListView;
import br.com.solbefen.leal.sigcoop.dao.OrdemServicoDAO;
import br.com.solbefen.leal.sigcoop.vo.OrdemServicoVO;
import host.AppHost;
import standin.WebServiceStandIn;

import static br.com.solbefen.leal.sigcoopclient.LoginTest.clicar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.mensagem;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.digitar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.prefs;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.texto;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pickup point, destination and fare, order now, schedule a ride. */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

    /**
     * Server object the tests read sent orders from through ultimaOS; set up anew for each test.
     */
    private WebServiceStandIn servidor;

    @Before
    public void setUp() {
        servidor = AppHost.iniciar();
        // Reset before every test, so that ultimaOS and the order numbers reflect only this test's
        // requests.
        servidor.reiniciar();
    }

    /** Logs in, confirms the pickup point at the device's location with number, complement and notes. */
    static Activity partida(String email, String senha) {
        Activity origem = LoginTest.logar(email, senha);
        AppHost.esperar(() -> "Praça da Sé".equals(texto(origem, R.id.txtEnderecoOrigem)));
        // Empties the for-result queue, so the entry taken after the confirm click is the address
        // form's start and not an older one.
        while (shadowOf(origem).getNextStartedActivityForResult() != null) {
            // the starts before this screen, kept in that list too
        }
        origem.findViewById(R.id.BtnConfirmarOrigem).performClick();
        // The address form is built by hand and its result is handed back to the origin screen,
        // standing in for the system's round trip.
        Intent pedido = paraResultado(origem);
        Activity os = AppHost.abrir(pedido);
        digitar(os, R.id.NrEndereco, "100");
        digitar(os, R.id.TxtComplEndereco, "apto 12");
        digitar(os, R.id.TxtObs, "portão azul");
        os.findViewById(R.id.BtnSalvar).performClick();
        shadowOf(origem).receiveResult(pedido, Activity.RESULT_OK, shadowOf(os).getResultIntent());
        // Takes the plain start of the destination screen, which the origin opens once it gets the
        // form's result.
        Activity destino = AppHost.seguir(origem);
        // Drops that start's for-result record too, leaving the queue empty for the caller's own
        // paraResultado calls.
        shadowOf(origem).getNextStartedActivityForResult();
        return destino;
    }

    static GoogleMap mapa(Activity tela) {
        // One-slot array, because the lambda can only write to an effectively final holder.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) tela).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(g -> m[0] = g);
        // Runs pending tasks so the getMapAsync callback fires before returning; if it has not
        // fired, null is returned.
        AppHost.passar(0);
        return m[0];
    }

    /** Pans the map to the point and waits for its address. */
    static void arrastar(Activity tela, double lat, double lng, String rua) {
        // Zoom 17 is only the camera level; the wait below ends once the screen has looked up the
        // address for the new centre.
        mapa(tela).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        AppHost.esperar(() -> rua.equals(texto(tela, R.id.txtEnderecoDestino)));
    }

    static Intent preco(Activity tela) {
        tela.findViewById(R.id.BtnPreco).performClick();
        // Peeks without removing, so paraResultado can still take the entry from both queues.
        AppHost.esperar(() -> shadowOf(tela).peekNextStartedActivityForResult() != null);
        return paraResultado(tela);
    }

    /** The screen the given one started for a result last (the started list is shared: both are taken). */
    static Intent paraResultado(Activity tela) {
        // Discards the plain record of the same start; without it, that queue would keep a stale
        // head for later plain-start checks.
        shadowOf(tela).getNextStartedActivity();
        // Throws a NullPointerException if the screen started nothing for a result.
        return shadowOf(tela).getNextStartedActivityForResult().intent;
    }

    static void escolher(Activity tela, int campo, int item) {
        tela.findViewById(campo).performClick();
        // The tapped field opens a list dialog; item is the zero-based row index, e.g. row 3 of
        // the payment field is Pix.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Pedir táxi on a contract billing opens EmpresaActivity; its Validar keeps the contract, and
     * Pedir táxi again sends the order. Returns the screen the order opens.
     */
    static Activity pedirComContrato(Activity destino) {
        Activity empresa = tocar(destino, R.id.BtnTaxi);
        assertEquals(EmpresaActivity.class, empresa.getClass());
        digitar(empresa, R.id.CdEmpresa, "100");
        digitar(empresa, R.id.password, "bruno100");
        // Clears the last dialog so the wait below cannot end on an older one.
        ShadowAlertDialog.reset();
        empresa.findViewById(R.id.BtnValidarEmpresa).performClick();
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // button3 is the dialog's neutral button; the following assertion shows it closes the
        // company screen.
        clicar(android.R.id.button3);
        assertTrue(empresa.isFinishing());
        destino.findViewById(R.id.BtnTaxi).performClick();
        return CorridaTest.proxima(destino);
    }

    /** Taps the first saved address; its dialog opens. */
    static ListView primeiroEndereco(Activity enderecos) {
        ListView lv = enderecos.findViewById(R.id.listViewPadrao);
        // performItemClick needs a row view, so row 0 is built from the adapter; position and id
        // are both 0.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return lv;
    }

    @Test
    public void partidaNoLocalDoAparelho() {
        // The pickup comes from the device location, which partida waits to resolve to Praça da
        // Sé.
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        assertEquals(MapaDestinoActivity.class, destino.getClass());
        Intent it = destino.getIntent();
        assertEquals("Praça da Sé", it.getStringExtra("txtLogradouro"));
        assertEquals("Sé", it.getStringExtra("txtBairro"));
        assertEquals("São Paulo", it.getStringExtra("txtMunicipio"));
        assertEquals("SP", it.getStringExtra("txtEstado"));
        assertEquals(AppHost.LATITUDE, it.getDoubleExtra("numLatitude", 0), 1e-9);
        assertEquals(AppHost.LONGITUDE, it.getDoubleExtra("numLongitude", 0), 1e-9);
        assertEquals("Praça da Sé", texto(destino, R.id.txtEnderecoOrigem));
        // The form's number, complement and notes are kept in preferences until an order is sent,
        // as pedidoAgora checks.
        assertEquals("100", prefs().getString("NrEndereco", null));
        assertEquals("apto 12", prefs().getString("TxtComplEndereco", null));
        assertEquals("portão azul", prefs().getString("TxtObs", null));
        // Confirming the pickup also stores the address in the local database, looked up here by
        // street name.
        OrdemServicoVO salvo = new OrdemServicoDAO(destino).getByLogradouro("Praça da Sé");
        assertEquals("Sé", salvo.getTxtBairro());
        assertEquals(AppHost.LATITUDE, salvo.getNumLatitude(), 1e-9);
    }

    @Test
    public void destinoPeloMapaPelaPesquisaEPelosEnderecosSalvos() {
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        // Summing the comment below gives 5.50 + 1.65 + 4.50 = 11.65, shown with a dot as
        // separator.
        Intent venda = preco(destino);
        // 2 km x 2,75 + 5 min x 0,33 + 4,50 of boarding
        assertEquals("R$11.65", venda.getStringExtra("txtVlPreco"));
        // The fare request also draws exactly one route line on the map.
        assertEquals(1, mapa(destino).getPolylines().size());
        Activity sales = AppHost.abrir(venda);
        assertEquals("Praça da Sé", texto(sales, R.id.txtNmOrigem));
        assertEquals("Avenida Paulista", texto(sales, R.id.txtNmDestino));
        assertEquals("R$11.65", texto(sales, R.id.txtVlPreco));

        // The place search result is supplied by hand with the extras PlaceAutocomplete.getPlace
        // reads.
        destino.findViewById(R.id.PesquisaEndereco).performClick();
        Intent pesquisa = paraResultado(destino);
        assertEquals(PlaceAutocomplete.ACTION, pesquisa.getAction());
        shadowOf(destino).receiveResult(pesquisa, Activity.RESULT_OK, new Intent().putExtra("place_name", "Parque Ibirapuera")
                .putExtra("place_lat", -23.5874).putExtra("place_lng", -46.6576));
        // Lets the screen apply the result and move the camera before the checks.
        AppHost.passar(0);
        assertEquals("Parque Ibirapuera", texto(destino, R.id.txtEnderecoDestino));
        assertEquals(-23.5874, mapa(destino).getCameraPosition().target.latitude, 1e-9);

        destino.findViewById(R.id.BtnEndereco).performClick();
        Intent lista = paraResultado(destino);
        Activity enderecos = AppHost.abrir(lista);
        primeiroEndereco(enderecos);
        // button1, the positive button, picks the address and closes the list with it as the
        // result.
        clicar(android.R.id.button1);
        shadowOf(destino).receiveResult(lista, Activity.RESULT_OK, shadowOf(enderecos).getResultIntent());
        // The destination becomes the saved pickup address, the only entry the list holds.
        AppHost.esperar(() -> "Praça da Sé".equals(texto(destino, R.id.txtEnderecoDestino)));

        // The same intent opens a fresh list screen; here the negative button removes the entry,
        // leaving the list empty.
        ListView lv = primeiroEndereco(AppHost.abrir(lista));
        clicar(android.R.id.button2);
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void pedidoAgora() {
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        escolher(destino, R.id.LinearFormaPagto, 3);
        // The chosen payment row is shown on the destination screen before the order is sent.
        assertEquals("Pix", texto(destino, R.id.txtFormaPagto));
        destino.findViewById(R.id.BtnTaxi).performClick();
        // An immediate order goes straight to the next screen, with no scheduling step.
        assertEquals(MapaVTRActivity.class, CorridaTest.proxima(destino).getClass());

        Map<String, String> os = servidor.ultimaOS();
        assertEquals("1", os.get("CdCliente"));
        // The server gets one address string built from street, number, district, city and state.
        assertEquals("Praça da Sé, 100, Sé, São Paulo, SP", os.get("TxtEndereco"));
        assertEquals("apto 12", os.get("TxtComplEndereco"));
        assertEquals("portão azul", os.get("TxtObs"));
        assertEquals("Sé", os.get("NomOrigem"));
        assertEquals("Avenida Paulista", os.get("NomDestino"));
        assertEquals("11", os.get("CdCobranca"));
        assertEquals("0", os.get("CdPerfil"));
        // Coordinates reach the server with a comma as the decimal separator and four decimals,
        // e.g. -23.5614 set by arrastar arrives as -23,5614.
        assertEquals("-23,5505", os.get("NumLatitude"));
        assertEquals("-46,6333", os.get("NumLongitude"));
        assertEquals("-23,5614", os.get("NumLatitudeDestino"));
        assertEquals("-46,6559", os.get("NumLongitudeDestino"));
        assertEquals("N", os.get("IndProgramada"));
        // The order number returned by the server is kept in preferences under cdos.
        assertEquals(os.get("CdOS"), prefs().getString("cdos", null));
        // Sending the order clears the address form's saved number.
        assertNull(prefs().getString("NrEndereco", null));
    }

    @Test
    public void corridaProgramada() {
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        // Row 1 of the ride type field switches the order to a scheduled one, so Pedir táxi opens
        // the date and time screen instead.
        escolher(destino, R.id.LinearTipoCorrida, 1);
        assertEquals("Programada", texto(destino, R.id.txtTipoOS));
        destino.findViewById(R.id.BtnTaxi).performClick();
        Intent pedido = paraResultado(destino);
        Activity programada = AppHost.abrir(pedido);
        // Tomorrow keeps the chosen time in the future whatever day the test runs.
        LocalDate amanha = LocalDate.now().plusDays(1);
        ((DatePicker) programada.findViewById(R.id.DtCorrida)).updateDate(amanha.getYear(), amanha.getMonthValue() - 1, amanha.getDayOfMonth());
        ((TimePicker) programada.findViewById(R.id.HrCorrida)).setHour(9);
        ((TimePicker) programada.findViewById(R.id.HrCorrida)).setMinute(30);
        programada.findViewById(R.id.BtnConfirmarProgramada).performClick();
        shadowOf(destino).receiveResult(pedido, Activity.RESULT_OK, shadowOf(programada).getResultIntent());
        // The list of scheduled orders is opened as a plain start, not for a result, so that queue
        // is awaited.
        AppHost.esperar(() -> shadowOf(destino).peekNextStartedActivity() != null);

        Map<String, String> os = servidor.ultimaOS();
        // The date is sent as day/month/year; the DatePicker above takes a zero-based month, hence
        // the minus one.
        assertEquals(amanha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), os.get("DtCorrida"));
        assertEquals("09:30", os.get("HrCorrida"));
        assertEquals("S", os.get("IndProgramada"));
        Activity lista = AppHost.seguir(destino);
        assertEquals(ListOSProgramadaActivity.class, lista.getClass());
        ListView lv = lista.findViewById(R.id.listViewPadrao);
        // The adapter is set only once the list has loaded, so the first row is read after that.
        AppHost.esperar(() -> lv.getAdapter() != null);
        OSItemListView item = (OSItemListView) lv.getAdapter().getItem(0);
        assertEquals(os.get("CdOS"), item.getCdOS());
        assertEquals("Avenida Paulista", item.getNmDestino());
    }

    @Test
    public void perfilExecutivoPagaTarifaExecutiva() {
        // This account uses the executive rate, as the fare breakdown below shows.
        Activity destino = partida("carla@exemplo.com.br", "carla123");
        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        // 2 km x 3,80 (VlExecutivo) + 5 min x 0,33 + 4,50
        assertEquals("R$13.75", preco(destino).getStringExtra("txtVlPreco"));
    }

    @Test
    public void contratoPedeDestinoESenhaAntesDeEnviar() {
        Activity destino = partida("bruno@exemplo.com.br", "bruno123");
        // Order number before this test's order, to show that exactly one more is sent, e.g. 41
        // before means 42 after.
        String ultima = servidor.ultimaOS().get("CdOS");
        destino.findViewById(R.id.BtnPreco).performClick();
        // Without a destination, the fare button shows the message in a dialog and the order
        // button in a toast.
        assertEquals("Destino ausente.", mensagem());
        destino.findViewById(R.id.BtnTaxi).performClick();
        assertEquals("Destino ausente.", ShadowToast.getTextOfLatestToast());

        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        // With a contract billing the order is sent only after the company code and password are
        // validated.
        assertEquals(MapaVTRActivity.class, pedirComContrato(destino).getClass());
        Map<String, String> os = servidor.ultimaOS();
        assertEquals(String.valueOf(Integer.parseInt(ultima) + 1), os.get("CdOS"));
        assertEquals("4", os.get("CdCobranca"));
        assertEquals("100", os.get("CdEmpresa"));
        assertEquals("Bruno Lima", os.get("NmUsuario"));
    }

    /** The address form and the destination screen let go of their wake lock once closed. */
    @Test
    public void formularioEDestinoSoltamOWakeLockAoFechar() {
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        // A second address form is built directly, apart from the one partida used.
        ActivityController<OrdemServicoActivity> os = Robolectric.buildActivity(OrdemServicoActivity.class).setup();
        // The latest wake lock right after setup is taken as the one this form acquired.
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        os.get().findViewById(R.id.BtnSalvar).performClick();
        os.pause().stop().destroy();
        assertFalse(wl.isHeld());

        // Rebuilt with the intent partida's destination screen received, so it starts with the
        // same pickup extras.
        ActivityController<MapaDestinoActivity> tela = Robolectric.buildActivity(MapaDestinoActivity.class, destino.getIntent()).setup();
        wl = ShadowPowerManager.getLatestWakeLock();
        tela.get().onBackPressed();
        tela.pause().stop().destroy();
        assertFalse(wl.isHeld());
    }

    /** A fare whose route request fails draws no route and keeps the chosen destination. */
    @Test
    public void rotaQueFalhaNaoDesenhaNemMudaODestino() {
        Activity destino = partida("ana@exemplo.com.br", "ana123");
        arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        // A first fare draws a route, so the check below also covers removing it.
        preco(destino);
        destino.findViewById(R.id.PesquisaEndereco).performClick();
        shadowOf(destino).receiveResult(paraResultado(destino), Activity.RESULT_OK, new Intent().putExtra("place_name", "Parque Ibirapuera")
                .putExtra("place_lat", -23.5874).putExtra("place_lng", -46.6576));
        AppHost.passar(0);
        // The fare request runs with the network off; the wait ends once its progress dialog has
        // closed.
        LoginTest.semRede(() -> {
            destino.findViewById(R.id.BtnPreco).performClick();
            AppHost.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        // No line remains, neither the first route nor a new one, and the distance label stays
        // hidden.
        assertEquals(0, mapa(destino).getPolylines().size());
        assertEquals("Parque Ibirapuera", texto(destino, R.id.txtEnderecoDestino));
        assertEquals(View.INVISIBLE, destino.findViewById(R.id.txtDistancia).getVisibility());
    }
}
