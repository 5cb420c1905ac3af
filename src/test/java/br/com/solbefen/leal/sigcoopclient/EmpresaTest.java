/*
 * Robolectric tests that drive the app's contract screens from the main menu. They cover contract
 * login and its stored credentials, the gestor's list of authorized users with edit, delete and
 * add, and the contract's vouchers for this month and last month. Each test logs a client in
 * through LoginTest's helpers, enters a contract code and password on EmpresaActivity, and then
 * checks dialogs, toasts, SharedPreferences and list rows against the fixed data the server
 * returns. Results that screens return for a request are handed back by hand with receiveResult,
 * because the tests open each next screen themselves through AppHost.seguir.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import br.com.solbefen.leal.sigcoop.classe.Empresa;
import host.AppHost;

import static br.com.solbefen.leal.sigcoopclient.LoginTest.digitar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.lista;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.texto;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.clicar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.mensagem;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.menu;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.prefs;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contract login, contract users, contract vouchers. */
@RunWith(RobolectricTestRunner.class)
public class EmpresaTest {

    @Before
    public void setUp() {
        // Runs before every test because each test asserts exact seeded names, passwords and row
        // counts, and the gestor test deletes and adds users.
        AppHost.iniciar().reiniciar();
    }

    /** Types code and password on EmpresaActivity, validates and waits for the answer's dialog. */
    private static void validar(Activity empresa, String cd, String senha) {
        // Clears the last recorded dialog so the wait below only ends on the dialog this
        // validation opens, not on one left from an earlier step.
        ShadowAlertDialog.reset();
        digitar(empresa, R.id.CdEmpresa, cd);
        digitar(empresa, R.id.password, senha);
        empresa.findViewById(R.id.BtnValidarEmpresa).performClick();
        // The contract check answers asynchronously, and success and refusal both end in a dialog,
        // so the wait covers both outcomes.
        AppHost.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** Client login, contract login from the main menu, then back to the main menu. */
    private static Activity contrato(String email, String senha, String cd, String senhaEmpresa) {
        Activity empresa = tocar(menu(email, senha), R.id.BtnMainContrato);
        validar(empresa, cd, senhaEmpresa);
        // The success dialog is dismissed directly rather than through button3, which
        // contratoValidaGuardaELimpa shows finishes EmpresaActivity. Back then has to bring up the
        // main menu, which seguir returns.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        empresa.onBackPressed();
        return AppHost.seguir(empresa);
    }

    /** MenuConsultaActivity's "Usuários autorizados": the list it opens for a result, loaded. */
    private static Activity usuarios(Activity consulta) {
        ShadowAlertDialog.reset();
        consulta.findViewById(R.id.BtnMenuAutorizacao).performClick();
        // Takes the for-result start off the queue; its result only comes back later, in escolher,
        // through receiveResult.
        shadowOf(consulta).getNextStartedActivityForResult();
        Activity lista = AppHost.seguir(consulta);
        // A contract user who is not a gestor gets a refusal dialog and no adapter, so the wait
        // also ends on a dialog.
        AppHost.esperar(() -> ((ListView) lista.findViewById(R.id.listViewPadrao)).getAdapter() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return lista;
    }

    /** Picks a user of the list: MenuConsultaActivity gets it back and opens AutorizacaoUsuarioActivity. */
    private static Activity escolher(Activity consulta, Activity lista, int pos) {
        ListView lv = lista.findViewById(R.id.listViewPadrao);
        // Builds a fresh row view for the click and passes pos as both position and id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        assertTrue(lista.isFinishing());
        // Robolectric does not return results between activities by itself. The list's result
        // intent is handed to MenuConsultaActivity, which answers by starting
        // AutorizacaoUsuarioActivity.
        shadowOf(consulta).receiveResult(lista.getIntent(), Activity.RESULT_OK, shadowOf(lista).getResultIntent());
        Activity aut = AppHost.seguir(consulta);
        assertEquals(AutorizacaoUsuarioActivity.class, aut.getClass());
        return aut;
    }

    private static Spinner centrosCusto(Activity aut) {
        Spinner spn = aut.findViewById(R.id.SpnCentroCusto);
        // Cost centres load asynchronously. The seeded contract has three, at positions 0 to 2,
        // and position 2 reads back as "Comercial" later in the gestor test.
        AppHost.esperar(() -> spn.getCount() == 3);
        return spn;
    }

    /** Presses "Gravar" or confirms "Excluir" and waits for the main menu. */
    private static Activity enviar(Activity aut) {
        // Saving and deleting run asynchronously, so this waits until the form has started its
        // next screen, which must be the main menu.
        AppHost.esperar(() -> shadowOf(aut).peekNextStartedActivity() != null);
        Activity menu = AppHost.seguir(aut);
        assertEquals(MenuMainActivity.class, menu.getClass());
        return menu;
    }

    @Test
    public void contratoValidaGuardaELimpa() {
        Activity empresa = tocar(menu("bruno@exemplo.com.br", "bruno123"), R.id.BtnMainContrato);
        assertEquals(EmpresaActivity.class, empresa.getClass());
        validar(empresa, "100", "bruno100");
        assertEquals("Empresa: Construtora Horizonte Ltda\nUsuário: Bruno Lima\nCentro de Custo: Engenharia", mensagem());
        // A successful validation stores the contract code, its password and the gestor flag. The
        // flag is "N" for this user's password.
        assertEquals("100", prefs().getString("empresa", null));
        assertEquals("bruno100", prefs().getString("password_empresa", null));
        assertEquals("N", prefs().getString("ind_gestor", null));
        // button3 is the dialog's neutral button; pressing it closes EmpresaActivity.
        clicar(android.R.id.button3);
        assertTrue(empresa.isFinishing());

        // A fresh EmpresaActivity fills in the stored company and user names but leaves the
        // password field empty.
        Activity outra = AppHost.abrir(new Intent(empresa, EmpresaActivity.class));
        assertEquals("Construtora Horizonte Ltda", texto(outra, R.id.NmEmpresa));
        assertEquals("Bruno Lima", texto(outra, R.id.NmUsuario));
        assertEquals("", texto(outra, R.id.password));
        // Clearing asks first. After a yes, both stored keys are removed, the names are blanked
        // and the clear button is hidden.
        outra.findViewById(R.id.BtnLimparEmpresa).performClick();
        assertEquals("Confirma a limpeza?", mensagem());
        clicar(android.R.id.button1);
        assertNull(prefs().getString("empresa", null));
        assertNull(prefs().getString("password_empresa", null));
        assertEquals("", texto(outra, R.id.NmEmpresa));
        assertEquals(View.GONE, outra.findViewById(R.id.BtnLimparEmpresa).getVisibility());
    }

    @Test
    public void contratoSemSenhaOuComSenhaErrada() {
        Activity empresa = tocar(menu("bruno@exemplo.com.br", "bruno123"), R.id.BtnMainContrato);
        digitar(empresa, R.id.CdEmpresa, "100");
        // With no password typed, the field gets the required-field error straight away, before
        // any request.
        empresa.findViewById(R.id.BtnValidarEmpresa).performClick();
        assertEquals(empresa.getString(R.string.error_field_required),
                ((EditText) empresa.findViewById(R.id.password)).getError().toString());

        // A wrong password gets the refusal dialog, and nothing is stored under "empresa".
        validar(empresa, "100", "errada");
        assertEquals("Login inválido da empresa.", mensagem());
        assertNull(prefs().getString("empresa", null));
    }

    @Test
    public void gestorAlteraExcluiEIncluiUsuarios() {
        // The same client logs into contract 100 with the gestor's password, which unlocks the
        // user screens.
        Activity consulta = tocar(contrato("bruno@exemplo.com.br", "bruno123", "100", "gestor100"), R.id.BtnMainConsulta);
        Activity lista = usuarios(consulta);
        // Rows show the gestor first, so index 1 is the non-gestor user that is edited and then
        // deleted.
        assertEquals(List.of("Usuário: Marcos Silva | Senha: gestor100 | CC: Diretoria | Gestor: S",
                "Usuário: Bruno Lima | Senha: bruno100 | CC: Engenharia | Gestor: N"), lista(lista));

        Activity aut = escolher(consulta, lista, 1);
        assertEquals("Bruno Lima", texto(aut, R.id.NmUsuarioAut));
        // An existing user's name is shown but cannot be edited; only the password and cost centre
        // change.
        assertFalse(aut.findViewById(R.id.NmUsuarioAut).isEnabled());
        assertEquals("bruno100", texto(aut, R.id.TxtSenhaAut));
        Spinner spn = centrosCusto(aut);
        assertEquals("Engenharia", spn.getSelectedItem());
        digitar(aut, R.id.TxtSenhaAut, "bruno200");
        // Position 2 of the three cost centres is the one the reloaded list shows as "Comercial".
        spn.setSelection(2);
        aut.findViewById(R.id.BtnGravarAut).performClick();
        Activity menu = enviar(aut);
        assertEquals("Gravação realizada com sucesso.", ShadowToast.getTextOfLatestToast());

        consulta = tocar(menu, R.id.BtnMainConsulta);
        lista = usuarios(consulta);
        // Reopening the list checks that the new password and cost centre were saved, not just
        // shown.
        assertEquals("Usuário: Bruno Lima | Senha: bruno200 | CC: Comercial | Gestor: N", lista(lista).get(1));
        aut = escolher(consulta, lista, 1);
        aut.findViewById(R.id.BtnExcluirAut).performClick();
        assertEquals("Confirma a exclusão do usuário Bruno Lima?", mensagem());
        // button1 confirms the deletion; after it the list holds only the gestor.
        clicar(android.R.id.button1);
        menu = enviar(aut);
        consulta = tocar(menu, R.id.BtnMainConsulta);
        assertEquals(1, lista(usuarios(consulta)).size());

        // Back from the consulta menu brings up the main menu. Its authorization button opens an
        // empty form for a new user, so Excluir stays hidden.
        consulta.onBackPressed();
        aut = tocar(AppHost.seguir(consulta), R.id.BtnMainAutorizacao);
        assertEquals(AutorizacaoUsuarioActivity.class, aut.getClass());
        assertEquals(View.GONE, aut.findViewById(R.id.BtnExcluirAut).getVisibility());
        centrosCusto(aut).setSelection(2);
        digitar(aut, R.id.NmUsuarioAut, "Rita Alves");
        digitar(aut, R.id.TxtSenhaAut, "rita100");
        aut.findViewById(R.id.BtnGravarAut).performClick();
        enviar(aut);
        // Reads the new user back through the app's Empresa class using the contract code and the
        // new password. This shows the typed name and cost centre reached the server and that new
        // users are not gestors.
        Empresa nova = new Empresa("100", "rita100");
        assertEquals("Rita Alves", nova.getNmUsuario());
        assertEquals("Comercial", nova.getNmCC());
        assertEquals("N", nova.getIndGestor());
    }

    @Test
    public void usuarioQueNaoEGestorERecusado() {
        // The contract login here uses the non-gestor password, so the gestor flag is "N".
        Activity menu = contrato("bruno@exemplo.com.br", "bruno123", "100", "bruno100");
        ShadowAlertDialog.reset();
        menu.findViewById(R.id.BtnMainAutorizacao).performClick();
        assertEquals("Usuário não tem direito de gestor do contrato.", mensagem());
        // The main menu's authorization button shows the refusal and starts no screen.
        assertNull(shadowOf(menu).getNextStartedActivity());

        Activity consulta = tocar(menu, R.id.BtnMainConsulta);
        consulta.findViewById(R.id.BtnMenuAutorizacao).performClick();
        // The first attempt at the user list runs with the service out of reach and must end in
        // the communication-failure toast. The retry below, with the network back, gets the
        // refusal dialog and an empty list.
        LoginTest.semRede(() -> {
            AppHost.seguir(consulta);
            AppHost.esperar(() -> "Falha de comunicação. Tente de novo.".equals(ShadowToast.getTextOfLatestToast()));
        });
        Activity lista = usuarios(consulta);
        assertEquals("Usuário não tem direito de gestor do contrato.", mensagem());
        assertTrue(lista(lista).isEmpty());
    }

    @Test
    public void vouchersDoContratoNoMesENoAnterior() {
        Activity menu = contrato("bruno@exemplo.com.br", "bruno123", "100", "gestor100");
        Activity atual = tocar(tocar(menu, R.id.BtnMainConsulta), R.id.BtnMenuVoucherMesAtual);
        assertEquals(ListVoucherMesAtualActivity.class, atual.getClass());
        AppHost.esperar(() -> !lista(atual).isEmpty());
        // In "MM/yyyy", characters from index 3 on, past "MM/", are the year that the voucher
        // number is printed with.
        String mes = YearMonth.now().format(DateTimeFormatter.ofPattern("MM/yyyy"));
        assertEquals(List.of("1004/" + mes.substring(3) + " | R$16,80 | Usuário: Marcos Silva | Solicitante: Bruno Lima"
                + " | Origem: República | Destino: Consolação | VTR 12 | 01/" + mes + " 14:00"), lista(atual));

        atual.onBackPressed();
        Activity anterior = tocar(tocar(AppHost.seguir(atual), R.id.BtnMainConsulta), R.id.BtnMenuVoucherMesAnterior);
        assertEquals(ListVoucherMesAnteriorActivity.class, anterior.getClass());
        AppHost.esperar(() -> !lista(anterior).isEmpty());
        String ant = YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MM/yyyy"));
        assertEquals(List.of("1003/" + ant.substring(3) + " | R$41,20 | Usuário: Bruno Lima | Solicitante: Bruno Lima"
                + " | Origem: Centro | Destino: Itaim Bibi | VTR 13 | 15/" + ant + " 09:00"), lista(anterior));
    }

    @Test
    public void vouchersSemLoginDoContratoOuSemCorridas() {
        Activity consulta = tocar(menu("bruno@exemplo.com.br", "bruno123"), R.id.BtnMainConsulta);
        consulta.findViewById(R.id.BtnMenuVoucherMesAtual).performClick();
        // Vouchers need a contract login. The dialog's yes button leads to EmpresaActivity, which
        // seguir returns.
        assertEquals("Para acessar a consulta é preciso fazer login no Contrato.", mensagem());
        clicar(android.R.id.button1);
        Activity empresa = AppHost.seguir(consulta);
        assertEquals(EmpresaActivity.class, empresa.getClass());

        validar(empresa, "100", "bruno100");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        empresa.onBackPressed();
        Activity atual = tocar(tocar(AppHost.seguir(empresa), R.id.BtnMainConsulta), R.id.BtnMenuVoucherMesAtual);
        // Reset before the list loads, so a null dialog at the end means the empty month showed no
        // dialog at all.
        ShadowAlertDialog.reset();
        // ProgStatus going away marks the end of loading, even when no rows came back.
        AppHost.esperar(() -> atual.findViewById(R.id.ProgStatus).getVisibility() == View.GONE);
        assertTrue(lista(atual).isEmpty());
        assertEquals(View.VISIBLE, atual.findViewById(R.id.listViewPadrao).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
