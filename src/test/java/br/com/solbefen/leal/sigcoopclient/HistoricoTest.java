/*
 * Robolectric tests of the client's ride lists: rides of this month and last month, scheduled
 * rides, and cancelling a scheduled ride. They also cover ProgramacaoServico's notice when a
 * vehicle is sent. The server handle returned by AppHost.iniciar is kept in a field, because these
 * tests read an order's status back from it and dispatch a vehicle through it. Scheduled rides are
 * created beforehand through the app's own OrdemServico.Gravar, so the list screen finds them. The
 * started service is run by hand from the intent the list screen recorded, and time is advanced
 * with AppHost.passar until its notification appears.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import br.com.service.ProgramacaoServico;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import host.AppHost;
import standin.WebServiceStandIn;

import static br.com.solbefen.leal.sigcoopclient.LoginTest.lista;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.clicar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.mensagem;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.menu;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride history and scheduled rides. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {
    /**
     * Kept per test so assertions can read order status and trigger dispatch after UI actions.
     */
    private WebServiceStandIn servidor;

    @Before
    public void setUp() {
        servidor = AppHost.iniciar();
        servidor.reiniciar();
    }

    /** Waits until the list's load is over (its progress gone). */
    private static Activity carregada(Activity tela) {
        // Waits on the progress view, not on rows, so it also works for lists that load empty.
        AppHost.esperar(() -> tela.findViewById(R.id.ProgStatus).getVisibility() == View.GONE);
        return tela;
    }

    /** Ana's ride scheduled for tomorrow through the app's own order class (GravarOS2). */
    private static String programar(String hora) {
        // "1" matches the cod_cliente that LoginTest shows is stored for this client at login.
        OrdemServico os = new OrdemServico("1");
        // Dated tomorrow in dd/MM/yyyy, the same text the list later shows after "Data :".
        os.setDtCorrida(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        os.setHrCorrida(hora);
        os.setTxtEndereco("Praça da Sé, 100");
        os.setNomOrigem("Sé");
        os.setNomDestino("Paraíso");
        os.setCdCobranca("1");
        os.setCdPerfil("0");
        // Coordinates are passed as strings with a decimal comma.
        os.setNumLatitude("-23,5503");
        os.setNumLongitude("-46,6339");
        os.setNumLatitudeDestino("-23,5710");
        os.setNumLongitudeDestino("-46,6400");
        os.Gravar();
        // The test requires response code "1" from Gravar. The returned getCdOS() is the order
        // number the list rows start with.
        assertEquals("1", os.getCdResp());
        return os.getCdOS();
    }

    @Test
    public void corridasDoMesEDoMesAnterior() {
        Activity atual = carregada(tocar(tocar(menu("ana@exemplo.com.br", "ana123"), R.id.BtnMainConsulta), R.id.BtnMenuOSAtual));
        assertEquals(ListOSMesAtualActivity.class, atual.getClass());
        // Characters from index 3 on, past "MM/", are the year printed after the order number.
        String mes = YearMonth.now().format(DateTimeFormatter.ofPattern("MM/yyyy"));
        assertEquals(List.of("1002/" + mes.substring(3) + " | R$18,90 | Origem: Liberdade | Destino: Bela Vista"
                + " | VTR 12 - Visa | 01/" + mes + " 19:15"), lista(atual));

        atual.onBackPressed();
        Activity anterior = carregada(tocar(tocar(AppHost.seguir(atual), R.id.BtnMainConsulta), R.id.BtnMenuOSAnterior));
        assertEquals(ListOSMesAnteriorActivity.class, anterior.getClass());
        String ant = YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MM/yyyy"));
        assertEquals(List.of("1001/" + ant.substring(3) + " | R$23,40 | Origem: Sé | Destino: Paraíso"
                + " | VTR 11 - Dinheiro | 10/" + ant + " 08:30"), lista(anterior));
    }

    @Test
    public void listasSemCorridas() {
        Activity menu = menu("carla@exemplo.com.br", "carla123");
        // Reset before loading, so the null check at the end proves that empty lists open no
        // dialog.
        ShadowAlertDialog.reset();
        Activity atual = carregada(tocar(tocar(menu, R.id.BtnMainConsulta), R.id.BtnMenuOSAtual));
        assertTrue(lista(atual).isEmpty());
        atual.onBackPressed();
        Activity programadas = carregada(tocar(AppHost.seguir(atual), R.id.BtnMainProgramada));
        assertTrue(lista(programadas).isEmpty());
        assertEquals(View.VISIBLE, programadas.findViewById(R.id.listViewPadrao).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void programadasCancelaUmaEAvisaDoCarro() {
        String primeira = programar("10:00");
        String segunda = programar("11:00");
        // The year comes from tomorrow's date, the rides' date, so it still matches when tomorrow
        // falls in the next year.
        String ano = String.valueOf(LocalDate.now().plusDays(1).getYear());
        Activity lista = carregada(tocar(menu("ana@exemplo.com.br", "ana123"), R.id.BtnMainProgramada));
        assertEquals(ListOSProgramadaActivity.class, lista.getClass());
        // Opening the list starts ProgramacaoServico. The intent is kept so the service can be
        // built and run by hand further down.
        Intent servico = shadowOf(lista).getNextStartedService();
        assertEquals(ProgramacaoServico.class.getName(), servico.getComponent().getClassName());
        String dia = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals(List.of("O.S.: " + primeira + "/" + ano + " | Data :" + dia + " Hora: 10:00 | Sé | Paraíso | Dinheiro",
                "O.S.: " + segunda + "/" + ano + " | Data :" + dia + " Hora: 11:00 | Sé | Paraíso | Dinheiro"), lista(lista));

        ListView lv = lista.findViewById(R.id.listViewPadrao);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // Clicking a row opens an options dialog. Its button1 asks for confirmation, and a second
        // button1 cancels the order.
        assertEquals("Escolha a opção O.S.: O.S.: " + primeira + "/" + ano, mensagem());
        clicar(android.R.id.button1);
        assertEquals("Confirma o cancelamento da O.S.?", mensagem());
        clicar(android.R.id.button1);
        // Cancelling reloads the list asynchronously; the wait ends when only the second ride is
        // left.
        AppHost.esperar(() -> lista(lista).size() == 1);
        assertEquals("Cancelamento realizado com sucesso.", ShadowToast.getTextOfLatestToast());
        // The order's status is checked on the server, not just on screen.
        assertEquals(WebServiceStandIn.CANCELADA_CLIENTE, servidor.os(Integer.parseInt(primeira)).get("CdStatus"));
        assertTrue(lista(lista).get(0).startsWith("O.S.: " + segunda + "/"));
        // The reload starts the service again, and that second intent is used below.
        Intent outraVez = shadowOf(lista).getNextStartedService();
        assertEquals(ProgramacaoServico.class.getName(), outraVez.getComponent().getClassName());

        NotificationManager nm = (NotificationManager) lista.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first service is created and started; the second is only created here and started
        // after the first notice.
        ServiceController<ProgramacaoServico> sc = Robolectric.buildService(ProgramacaoServico.class, servico).create().startCommand(0, 1);
        ServiceController<ProgramacaoServico> outro = Robolectric.buildService(ProgramacaoServico.class, outraVez).create();
        try {
            // Sends vehicle 11 to the remaining order. Each check below advances the clock by 30 s
            // until the service posts a notification.
            servidor.enviarCarro(Integer.parseInt(segunda), 11);
            AppHost.esperar(() -> {
                AppHost.passar(30);
                return !shadowOf(nm).getAllNotifications().isEmpty();
            });
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("O.S. " + segunda + " Veículo: Chevrolet Spin Placa: ABC1D23",
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // After clearing, the restarted service gets 65 s of clock time, and no notice may
            // appear again for the same dispatch.
            nm.cancelAll();
            outro.startCommand(0, 2);
            long fim = SystemClock.uptimeMillis() + 65000;
            AppHost.esperar(() -> SystemClock.uptimeMillis() >= fim);
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            outro.destroy();
            sc.destroy();
        }
    }
}
