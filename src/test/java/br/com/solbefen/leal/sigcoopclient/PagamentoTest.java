/*
 * Robolectric tests of what follows a ride: the voucher screen for contract orders and card
 * authorization for card orders, then rating, plus saving, picking and deleting stored cards and
 * screen rotation during polling. The server handle drives each ride from the outside: it sends a
 * car, ends the ride, sets the fare, authorizes or refuses the card, or changes the billing. The
 * app's screens find these changes by polling. The helpers build an ended ride on the right
 * payment screen, answer ConfirmaValorActivity, finish the rating, and let polling run 25 s to
 * show no further screen opens. Each helper takes a one-element int array so it can return the
 * order number next to the activity.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import br.com.solbefen.leal.sigcoop.dao.CartaoCreditoDAO;
import host.AppHost;
import standin.WebServiceStandIn;

import static br.com.solbefen.leal.sigcoopclient.CorridaTest.proxima;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voucher value, card authorisation, keeping cards; the base is the stand-in's calls. */
@RunWith(RobolectricTestRunner.class)
public class PagamentoTest {
    private WebServiceStandIn base;

    @Before
    public void setUp() {
        base = AppHost.iniciar();
        base.reiniciar();
    }

    /** Bruno's contract order placed from the app, ended by the base: MapaVTRActivity opens VoucherActivity. */
    private Activity voucher(int[] os) {
        Activity destino = PedidoTest.partida("bruno@exemplo.com.br", "bruno123");
        PedidoTest.arrastar(destino, -23.5614, -46.6559, "Avenida Paulista");
        Activity vtr = PedidoTest.pedirComContrato(destino);
        ShadowAlertDialog.reset();
        // The order just placed is the server's latest one, and its number is read from there.
        os[0] = Integer.parseInt(base.ultimaOS().get("CdOS"));
        base.enviarCarro(os[0], 12);
        base.encerrar(os[0]);
        Activity tela = proxima(vtr);
        assertEquals(VoucherActivity.class, tela.getClass());
        // Reaching the voucher screen stores "vouche" as "1".
        assertEquals("1", LoginTest.prefs().getString("vouche", null));
        return tela;
    }

    /** Ana's ride paid by Visa, ended by the base: MapaVTRActivity opens AutorizacaoCCActivity. */
    private Activity cartao(int[] os) {
        OrdemServico c = new OrdemServico("1");
        c.setNumDocumento("4111111111111111");
        c.setCdSeguranca("123");
        c.setDtValidade("12/30");
        // Places a card-paid order for the first client outside the UI; logging in afterwards
        // lands on MapaVTRActivity for it.
        os[0] = CorridaTest.pedir(c, "9");
        Activity vtr = LoginTest.logar("ana@exemplo.com.br", "ana123");
        base.enviarCarro(os[0], 11);
        base.encerrar(os[0]);
        Activity tela = proxima(vtr);
        assertEquals(AutorizacaoCCActivity.class, tela.getClass());
        return tela;
    }

    /** ConfirmaValorActivity, opened by the poll for a result: confirms the base's value, or a new one. */
    private void confirmarValor(Activity de, String novo) {
        // The paying screen polls for the fare and opens ConfirmaValorActivity itself once the
        // base has set it.
        AppHost.esperar(() -> shadowOf(de).peekNextStartedActivity() != null);
        Intent it = shadowOf(de).getNextStartedActivity();
        Activity cv = AppHost.abrir(it);
        assertEquals(ConfirmaValorActivity.class, cv.getClass());
        EditText vl = cv.findViewById(R.id.VlCorrida);
        // Callers set "25,50" on the base beforehand, so the screen must show that value before
        // any change.
        assertEquals("25,50", vl.getText().toString());
        // A null novo confirms the base's value. Anything else is typed after Alterar and sent as
        // the new fare.
        if (novo != null) {
            cv.findViewById(R.id.BtnAlterarValor).performClick();
            vl.setText(novo);
        }
        cv.findViewById(R.id.BtnConfirmarValor).performClick();
        // The value screen's result is delivered by hand to the paying screen, which then moves
        // on.
        shadowOf(de).receiveResult(it, shadowOf(cv).getResultCode(), shadowOf(cv).getResultIntent());
    }

    /** AvaliacaoActivity follows and sends the rating: MapaOrigemActivity, the order rated. */
    private void avaliar(Activity de, int os) {
        Activity av = proxima(de);
        assertEquals(AvaliacaoActivity.class, av.getClass());
        av.findViewById(R.id.btn_avaliacao).performClick();
        assertEquals(MapaOrigemActivity.class, proxima(av).getClass());
        // Rating must leave the order in the AVALIADA status on the server.
        assertEquals(WebServiceStandIn.AVALIADA, base.os(os).get("CdStatus"));
    }

    /** Lets the polling run 25 s more: no screen opens again. */
    static void nadaMais(Activity de) {
        // 25 s of clock is enough for polling to start another screen if it was still going to.
        long fim = SystemClock.uptimeMillis() + 25000;
        AppHost.esperar(() -> SystemClock.uptimeMillis() >= fim);
        assertNull(shadowOf(de).getNextStartedActivity());
    }

    /** Turns the screen: the old one lets its wake lock go and stops polling, so only the new one asks for the value. */
    private Intent girar(Activity tela, int os) {
        // Taken before recreate, so this is the old instance's lock.
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        tela.recreate();
        nadaMais(tela);
        assertFalse(trava.isHeld());
        // The fare is set only after the old polling has been checked, so a value request can only
        // come from the screen that is still polling.
        base.definirValor(os, "25,50");
        AppHost.esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        Intent it = shadowOf(tela).getNextStartedActivity();
        nadaMais(tela);
        return it;
    }

    private static String ultimaMensagem(List<Map<String, String>> chat) {
        // The latest chat entry is the last element, and its TxtMsg text is returned.
        return chat.get(chat.size() - 1).get("TxtMsg");
    }

    @Test
    public void voucherConfirmaOValorEAvalia() {
        int[] os = new int[1];
        Activity v = voucher(os);
        assertEquals("Construtora Horizonte Ltda", texto(v, R.id.NmEmpresa));
        assertEquals("Bruno Lima", texto(v, R.id.NmUsuario));
        assertEquals("O.S.: " + os[0] + "/" + base.os(os[0]).get("NumAno"), texto(v, R.id.NrOS));
        assertEquals(base.os(os[0]).get("TxtSenhaVoucher"), texto(v, R.id.TxtSenha));
        // The vehicle line appears once polling reads the car sent to the order, vehicle 12.
        AppHost.esperar(() -> texto(v, R.id.txtVTR).equals("12 - Pedro"));

        base.definirValor(os[0], "25,50");
        confirmarValor(v, null);
        avaliar(v, os[0]);
        assertEquals("CLIENTE CONFIRMA O VALOR DO VOUCHER R$25,50", ultimaMensagem(base.chat(os[0])));
        // Rating resets "cdos" to "-1", so the next login goes to the origin map instead of a
        // pending ride.
        assertEquals("-1", LoginTest.prefs().getString("cdos", null));
        assertEquals(MapaOrigemActivity.class, LoginTest.logar("bruno@exemplo.com.br", "bruno123").getClass());
    }

    @Test
    public void voucherSemValorEValorAlterado() {
        int[] os = new int[1];
        Activity v = voucher(os);
        // Confirming before the base has set a fare shows a wait dialog.
        v.findViewById(R.id.BtnConfirma).performClick();
        assertEquals("Por favor, aguarde o valor.", LoginTest.mensagem());

        base.definirValor(os[0], "25,50");
        confirmarValor(v, "30,00");
        avaliar(v, os[0]);
        // The typed fare replaces the base's on the order.
        assertEquals("30,00", base.os(os[0]).get("VlOS"));
    }

    @Test
    public void cobrancaMudadaPelaBaseAvaliaUmaVezSo() {
        int[] os = new int[1];
        Activity v = voucher(os);
        // Billing changed by the base while the payment screen is open goes straight to rating.
        // nadaMais then shows the rating screen opens only once, for vouchers and for cards.
        base.mudarCobranca(os[0], "1");
        avaliar(v, os[0]);
        nadaMais(v);

        Activity cc = cartao(os);
        base.mudarCobranca(os[0], "1");
        avaliar(cc, os[0]);
        nadaMais(cc);
    }

    @Test
    public void cartaoAutorizadoEAvaliado() {
        int[] os = new int[1];
        Activity cc = cartao(os);
        AppHost.esperar(() -> texto(cc, R.id.txtVTR).equals("11 - João"));
        assertEquals("Visa", texto(cc, R.id.NmBandeira));
        assertEquals("4111.1111.1111.1111", texto(cc, R.id.NumeroCartao));

        base.definirValor(os[0], "25,50");
        // The fare is sent while a poll runs: the poll's answer is not taken for an authorization.
        AppHost.esperar(() -> shadowOf(cc).peekNextStartedActivity() != null);
        // Async tasks started while the fare is sent are queued instead of run, so the poll
        // already in progress answers first; they run only after 10 s have passed.
        List<Runnable> fila = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fila::add);
        confirmarValor(cc, null);
        AppHost.passar(10);
        ShadowPausedAsyncTask.overrideExecutor(null);
        fila.forEach(Runnable::run);
        AppHost.passar(1);
        // The screen is still open, so the poll's answer was not taken as a card authorization.
        assertFalse(cc.isFinishing());
        base.autorizarCartao(os[0], "A12345");
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("AUTORIZAÇÃO NO.: A12345", LoginTest.mensagem());
        // button3 closes the authorization dialog, and the flow goes on to rating.
        LoginTest.clicar(android.R.id.button3);
        avaliar(cc, os[0]);
        assertEquals("CLIENTE CONFIRMA AUTORIZAÇÃO DO CARTÃO.", ultimaMensagem(base.chat(os[0])));
    }

    @Test
    public void cartaoRecusadoENovoCartao() {
        int[] os = new int[1];
        Activity cc = cartao(os);
        base.recusarCartao(os[0]);
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("NÃO AUTORIZADO.", LoginTest.mensagem());
        LoginTest.clicar(android.R.id.button3);
        // After a refusal, the button for entering a new card is shown.
        assertEquals(View.VISIBLE, cc.findViewById(R.id.BtnCartao).getVisibility());

        // A fare accepted while the refusal shows is sent as the fare, not as a confirmed card.
        base.definirValor(os[0], "25,50");
        confirmarValor(cc, null);
        // The form becomes visible again, and the screen stays open and does not move on.
        AppHost.esperar(() -> cc.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertFalse(cc.isFinishing());

        cc.findViewById(R.id.BtnCartao).performClick();
        Intent it = shadowOf(cc).getNextStartedActivity();
        Activity novo = AppHost.abrir(it);
        assertEquals(CartaoCreditoActivity.class, novo.getClass());
        ((Spinner) novo.findViewById(R.id.Bandeira)).setSelection(3);
        AppHost.passar(1);
        ((EditText) novo.findViewById(R.id.NumeroCartao)).setText("5555444433331111");
        ((EditText) novo.findViewById(R.id.MesValidade)).setText("1129");
        ((EditText) novo.findViewById(R.id.CodigoSeguranca)).setText("321");
        ShadowAlertDialog.reset();
        // The first save runs with no network: it must show the send-failure dialog and keep the
        // screen open for a retry.
        LoginTest.semRede(() -> {
            novo.findViewById(R.id.BtnGravarCC).performClick();
            AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        });
        assertEquals("Falha no envio. Por favor, tente de novo.", LoginTest.mensagem());
        assertFalse(novo.isFinishing());
        novo.findViewById(R.id.BtnGravarCC).performClick();
        AppHost.esperar(() -> novo.isFinishing());
        // The card screen's result goes back by hand to the authorization screen, which takes the
        // new card.
        shadowOf(cc).receiveResult(it, shadowOf(novo).getResultCode(), shadowOf(novo).getResultIntent());
        Map<String, String> o = base.os(os[0]);
        assertEquals("10", o.get("CdCobranca"));
        assertEquals("5555444433331111", o.get("NumDocumento"));
        // The old authorization number is cleared and the new-card button is hidden again.
        assertEquals("", texto(cc, R.id.NrAutorizacao));
        assertEquals(View.GONE, cc.findViewById(R.id.BtnCartao).getVisibility());
        AppHost.esperar(() -> texto(cc, R.id.NmBandeira).equals("Mastercard"));
        assertEquals("5555.4444.3333.1111", texto(cc, R.id.NumeroCartao));
    }

    @Test
    public void amexEDinersComMenosDigitos() {
        Activity menu = LoginTest.menu("ana@exemplo.com.br", "ana123");
        // Brand positions 0 and 1 accept a 15-digit number with a 4-digit code and a 14-digit
        // number with a 3-digit code.
        String[][] cartoes = {{"378282246310005", "1234"}, {"30569309025904", "123"}};
        for (int i = 0; i < 2; i++) {
            menu.findViewById(R.id.BtnMainCartao).performClick();
            Activity cc = AppHost.seguir(menu);
            // Each passar(1) lets the screen and the brand change settle before the fields are
            // typed.
            AppHost.passar(1);
            ((Spinner) cc.findViewById(R.id.Bandeira)).setSelection(i);
            AppHost.passar(1);
            ((EditText) cc.findViewById(R.id.NumeroCartao)).setText(cartoes[i][0]);
            ((EditText) cc.findViewById(R.id.MesValidade)).setText("1230");
            ((EditText) cc.findViewById(R.id.CodigoSeguranca)).setText(cartoes[i][1]);
            cc.findViewById(R.id.BtnGravarCC).performClick();
            AppHost.esperar(() -> cc.isFinishing());
        }
        // Both cards are stored locally, read back through CartaoCreditoDAO.
        assertEquals(2, new CartaoCreditoDAO(RuntimeEnvironment.getApplication()).getAll().size());
    }

    @Test
    public void voucherGiradoSoltaConsultaTravaESons() {
        int[] os = new int[1];
        Intent it = girar(voucher(os), os[0]);
        List<ShadowMediaPlayer> sons = new ArrayList<>();
        // Records every media player created from here on, which covers the value screen's sounds.
        ShadowMediaPlayer.setCreateListener((mp, som) -> sons.add(som));
        // The value screen turned before any button: its three sounds stop.
        AppHost.abrir(it).recreate();
        AppHost.passar(1);
        // The first three players are the value screen's sounds, and none may still play after the
        // rotation.
        for (ShadowMediaPlayer som : sons.subList(0, 3)) {
            assertFalse(som.isReallyPlaying());
        }
    }

    @Test
    public void cartaoGiradoSoltaConsultaETrava() {
        int[] os = new int[1];
        girar(cartao(os), os[0]);
    }

    @Test
    public void guardaEscolheEApagaCartoes() {
        Activity menu = LoginTest.menu("ana@exemplo.com.br", "ana123");
        menu.findViewById(R.id.BtnMainCartao).performClick();
        Activity cc = AppHost.seguir(menu);
        AppHost.passar(1);
        ((Spinner) cc.findViewById(R.id.Bandeira)).setSelection(2);
        AppHost.passar(1);
        EditText numero = cc.findViewById(R.id.NumeroCartao);
        EditText validade = cc.findViewById(R.id.MesValidade);
        // Eight digits fail the number check. Validity "0120" then fails the MM/YY check until
        // "1230" is typed.
        numero.setText("41111111");
        validade.setText("1230");
        ((EditText) cc.findViewById(R.id.CodigoSeguranca)).setText("123");
        cc.findViewById(R.id.BtnGravarCC).performClick();
        assertEquals("Número do cartão inválido.", numero.getError().toString());
        numero.setText("4111111111111111");
        validade.setText("0120");
        cc.findViewById(R.id.BtnGravarCC).performClick();
        assertEquals("Validade inválida (MM/AA).", validade.getError().toString());
        validade.setText("1230");
        cc.findViewById(R.id.BtnGravarCC).performClick();
        AppHost.esperar(() -> cc.isFinishing());
        assertEquals("Confirmação do Cartão de crédto realizada com sucesso.", ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.BtnMainCartao).performClick();
        Activity cc2 = AppHost.seguir(menu);
        shadowOf(cc2).clickMenuItem(R.id.menuListCartao);
        Intent it = shadowOf(cc2).getNextStartedActivity();
        Activity lista = AppHost.abrir(it);
        ListView lv = lista.findViewById(R.id.listViewPadrao);
        assertEquals(1, lv.getAdapter().getCount());
        View linha = lv.getAdapter().getView(0, null, lv);
        assertEquals("Visa", ((TextView) linha.findViewById(R.id.txtNomCartao)).getText().toString());
        // The list shows the number in groups of four joined by dots, then the validity as MM/YY.
        assertEquals("4111.1111.1111.1111 - 12/30", ((TextView) linha.findViewById(R.id.txtNumCartao)).getText().toString());
        lv.performItemClick(linha, 0, 0);
        // Choosing a row returns its card to CartaoCreditoActivity, which fills in the number and
        // selects brand position 2.
        shadowOf(cc2).receiveResult(it, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        AppHost.passar(1);
        assertEquals("4111.1111.1111.1111", texto(cc2, R.id.NumeroCartao));
        assertEquals(2, ((Spinner) cc2.findViewById(R.id.Bandeira)).getSelectedItemPosition());

        // The delete section shows only for a card picked from the list. Confirming it empties the
        // local store.
        assertEquals(View.VISIBLE, cc2.findViewById(R.id.LinearExcluirCC).getVisibility());
        cc2.findViewById(R.id.BtnExcluirCC).performClick();
        LoginTest.clicar(android.R.id.button1);
        assertEquals("Exclusão do Cartão realizada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertTrue(new CartaoCreditoDAO(RuntimeEnvironment.getApplication()).getAll().isEmpty());
    }
}
