/*
 * Robolectric tests that drive the account screens end to end: registering after a rejected login,
 * editing that data from the main menu, reminding and changing the password, the help and main
 * menus, and the field checks done before any server call. Each test starts from AppHost.iniciar()
 * and a reset server, whose stored clients and sent mail the assertions read back alongside the
 * shared preferences. Screen changes are followed with AppHost.seguir, and dialogs are answered
 * with LoginTest's helpers. ShadowAlertDialog is reset between steps so that a dialog left by an
 * earlier step is not taken for a new one.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import host.AppHost;
import standin.WebServiceStandIn;

import static br.com.solbefen.leal.sigcoopclient.LoginTest.digitar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.texto;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.clicar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.entrar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.logar;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.mensagem;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.prefs;
import static br.com.solbefen.leal.sigcoopclient.LoginTest.telaLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cadastro, lembrar senha, alterar senha, ajuda e sobre, menu principal. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {
    private WebServiceStandIn servidor;

    @Before
    public void setUp() {
        servidor = AppHost.iniciar();
        servidor.reiniciar();
        // Clears any dialog recorded by an earlier test, so the first lookup of the latest dialog
        // in this test starts empty.
        ShadowAlertDialog.reset();
    }

    /**
     * Returns the field's error as a String, or null when no error is set, so that assertNull can
     * confirm a field passed its check.
     */
    private static String erro(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Presses the button and waits for the screen to open another, close, or show a dialog. */
    private static void enviar(Activity a, int botao) {
        // Without this reset, a dialog still recorded from an earlier step would satisfy the wait
        // at once, before the click's request had answered.
        ShadowAlertDialog.reset();
        a.findViewById(botao).performClick();
        // The three conditions cover the ways a submit ends: the screen starts another one,
        // finishes itself, or shows a message dialog.
        AppHost.esperar(() -> shadowOf(a).peekNextStartedActivity() != null || a.isFinishing()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /**
     * All five fields are typed on every call, so each attempt fully replaces the previous one.
     * errosNosCamposDoCadastro relies on this to change one field at a time.
     */
    private static void preencherCliente(Activity c, String nome, String telefone, String email, String senha, String confirma) {
        digitar(c, R.id.nome, nome);
        digitar(c, R.id.telefone, telefone);
        digitar(c, R.id.email, email);
        digitar(c, R.id.password, senha);
        digitar(c, R.id.passwordConfirma, confirma);
    }

    /** From the map, back opens the main menu; its "Cadastro" opens ClienteActivity. */
    private static Activity cadastroDoMenu(Activity mapa) {
        // Back from the map opens MenuMainActivity, and each step asserts the class so that a
        // wrong route fails at that step rather than at a later findViewById.
        mapa.onBackPressed();
        Activity menu = AppHost.seguir(mapa);
        assertEquals(MenuMainActivity.class, menu.getClass());
        menu.findViewById(R.id.BtnMainCadastro).performClick();
        Activity cliente = AppHost.seguir(menu);
        assertEquals(ClienteActivity.class, cliente.getClass());
        return cliente;
    }

    /**
     * The forgot-password link on the login screen leads to MenuAjudaActivity, not straight to the
     * reminder screen.
     */
    private static Activity ajuda(Activity login) {
        login.findViewById(R.id.LinkEsqueceu).performClick();
        Activity ajuda = AppHost.seguir(login);
        assertEquals(MenuAjudaActivity.class, ajuda.getClass());
        return ajuda;
    }

    @Test
    public void cadastraEDepoisAlteraOsDados() {
        Activity login = telaLogin();
        entrar(login, "diego@exemplo.com.br", "diego123");
        assertEquals("Cliente não cadastrado.", mensagem());
        // button1 is the dialog's positive button. Here it opens registration with the e-mail
        // typed at login already filled in.
        clicar(android.R.id.button1);
        Activity cliente = AppHost.seguir(login);
        assertEquals(ClienteActivity.class, cliente.getClass());
        assertEquals("diego@exemplo.com.br", texto(cliente, R.id.email));

        preencherCliente(cliente, "Diego Alves", "11955554444", "diego@exemplo.com.br", "diego123", "diego123");
        enviar(cliente, R.id.cadastro_button);
        assertEquals("Gravação realizada com sucesso.", ShadowToast.getTextOfLatestToast());
        Activity mapa = AppHost.seguir(cliente);
        assertEquals(MapaOrigemActivity.class, mapa.getClass());
        // The server record is looked up by e-mail. The CdCliente it assigned must equal the
        // cod_cliente preference, and cod_cobranca must start as "1".
        Map<String, String> novo = servidor.cliente("diego@exemplo.com.br");
        assertEquals("Diego Alves", novo.get("NomCliente"));
        assertEquals("11955554444", novo.get("NumTelefone"));
        assertEquals(novo.get("CdCliente"), prefs().getString("cod_cliente", null));
        assertEquals("1", prefs().getString("cod_cobranca", null));

        // Edit from the main menu's "Cadastro": the screen shows the kept data
        cliente = cadastroDoMenu(mapa);
        // The 11 digits "11955554444" are shown as "(11) 95555-4444": the area code in
        // parentheses, then the rest split 5-4.
        assertEquals("Diego Alves", texto(cliente, R.id.nome));
        assertEquals("(11) 95555-4444", texto(cliente, R.id.telefone));
        preencherCliente(cliente, "Diego A. Alves", "11944443333", "diego@exemplo.com.br", "diego123", "diego123");
        enviar(cliente, R.id.cadastro_button);
        mapa = AppHost.seguir(cliente);
        assertEquals(MapaOrigemActivity.class, mapa.getClass());
        assertEquals("Diego A. Alves", servidor.cliente("diego@exemplo.com.br").get("NomCliente"));
        assertEquals("Diego A. Alves", prefs().getString("nome", null));
        // The preferences keep the formatted phone, not the raw digits that were typed.
        assertEquals("(11) 94444-3333", prefs().getString("telefone", null));

        cliente = cadastroDoMenu(mapa);
        assertEquals("Diego A. Alves", texto(cliente, R.id.nome));
        assertEquals("(11) 94444-3333", texto(cliente, R.id.telefone));
    }

    @Test
    public void lembraASenhaPorEmail() {
        Activity login = telaLogin();
        entrar(login, "ana@exemplo.com.br", "errada1");
        assertEquals("Login inválido.", mensagem());
        // Choosing OK on the "Login inválido." dialog leads to the password reminder rather than
        // back to the form.
        clicar(android.R.id.button1);
        Activity lembrar = AppHost.seguir(login);
        assertEquals(LembrarSenhaActivity.class, lembrar.getClass());
        digitar(lembrar, R.id.email, "ana@exemplo.com.br");
        enviar(lembrar, R.id.btn_enviar);
        assertEquals("Email enviado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertTrue(lembrar.isFinishing());
        // Exactly one mail is queued, addressed to the account, and its body holds the account's
        // current password.
        List<Map<String, String>> caixa = servidor.caixaSaida();
        assertEquals(1, caixa.size());
        assertEquals("ana@exemplo.com.br", caixa.get(0).get("Para"));
        assertTrue(caixa.get(0).get("Texto").contains("ana123"));
    }

    @Test
    public void alteraASenha() {
        logar("ana@exemplo.com.br", "ana123");
        prefs().edit().putString("tela", "L").commit(); // como o voltar do login a deixa: sem login automatico
        Activity login = telaLogin();
        Activity ajuda = ajuda(login);
        ajuda.findViewById(R.id.BtnMenuTrocarSenha).performClick();
        Activity alterar = AppHost.seguir(ajuda);
        assertEquals(AlterarSenhaActivity.class, alterar.getClass());
        digitar(alterar, R.id.password_old, "ana123");
        digitar(alterar, R.id.password_new, "nova123");
        digitar(alterar, R.id.password_ok, "nova123");
        enviar(alterar, R.id.btn_enviar);
        assertEquals("Gravação da senha realizada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertTrue(alterar.isFinishing());
        // Once the server accepts the change, the new password replaces the old one in the
        // password preference.
        assertEquals("nova123", prefs().getString("password", null));

        // The same login screen is reused. The old password is now refused and the new one reaches
        // the map.
        entrar(login, "ana@exemplo.com.br", "ana123");
        assertEquals("Login inválido.", mensagem());
        ShadowAlertDialog.reset();
        entrar(login, "ana@exemplo.com.br", "nova123");
        assertEquals(MapaOrigemActivity.class, AppHost.seguir(login).getClass());
    }

    @Test
    public void ajudaAbreCadaTelaESobre() {
        Activity login = telaLogin();
        Object[][] botoes = {{R.id.BtnMenuEsqueceu, LembrarSenhaActivity.class},
                {R.id.BtnMenuTrocarSenha, AlterarSenhaActivity.class}, {R.id.BtnMenuSobre, SobreActivity.class}};
        Activity tela = null;
        // Each help button finishes the help screen as it opens its target, so every round opens a
        // fresh help screen from the login.
        for (Object[] b : botoes) {
            Activity ajuda = ajuda(login);
            ajuda.findViewById((Integer) b[0]).performClick();
            assertTrue(ajuda.isFinishing());
            tela = AppHost.seguir(ajuda);
            assertEquals(b[1], tela.getClass());
        }
        // After the loop, tela is SobreActivity, the last entry, so its name and version fields
        // are checked here.
        assertEquals(tela.getString(R.string.app_name), texto(tela, R.id.txtNomeApp));
        assertTrue(texto(tela, R.id.txtVersaoApp).startsWith("Versão "));
        tela.findViewById(R.id.BtnFecharSobre).performClick();
        assertTrue(tela.isFinishing());

        // Cancel finishes the help screen without starting any other.
        Activity ajuda = ajuda(login);
        ajuda.findViewById(R.id.BtnMenuCancelarAjuda).performClick();
        assertTrue(ajuda.isFinishing());
        assertNull(shadowOf(ajuda).getNextStartedActivity());
    }

    @Test
    public void menuPrincipalAbreCadaTelaESai() {
        Activity mapa = logar("ana@exemplo.com.br", "ana123");
        mapa.onBackPressed();
        // The intent that back started is kept, and each round opens a fresh menu from it with
        // AppHost.abrir, so every button is tried on an untouched menu.
        Intent it = shadowOf(mapa).getNextStartedActivity();
        Object[][] botoes = {{R.id.BtnMainCadastro, ClienteActivity.class}, {R.id.BtnMainCartao, CartaoCreditoActivity.class},
                {R.id.BtnMainContrato, EmpresaActivity.class}, {R.id.BtnMainConsulta, MenuConsultaActivity.class},
                {R.id.BtnMainProgramada, ListOSProgramadaActivity.class}};
        for (Object[] b : botoes) {
            Activity menu = AppHost.abrir(it);
            menu.findViewById((Integer) b[0]).performClick();
            assertEquals(b[1], AppHost.seguir(menu).getClass());
        }

        Activity menu = AppHost.abrir(it);
        menu.findViewById(R.id.BtnMainAutorizacao).performClick();
        // Authorization is refused until the user logs in to a contract. No screen starts until OK
        // is chosen, and OK leads to EmpresaActivity.
        assertEquals("Para acessar a autorização é preciso fazer login no Contrato.", mensagem());
        assertNull(shadowOf(menu).peekNextStartedActivity());
        clicar(android.R.id.button1);
        assertEquals(EmpresaActivity.class, AppHost.seguir(menu).getClass());

        menu = AppHost.abrir(it);
        // Exit asks for confirmation. button2 keeps the menu open, while button1 finishes it and
        // sets the tela preference to "N".
        shadowOf(menu).clickMenuItem(R.id.menuExit);
        assertEquals("Confirma a saida?", mensagem());
        clicar(android.R.id.button2);
        assertFalse(menu.isFinishing());
        shadowOf(menu).clickMenuItem(R.id.menuExit);
        clicar(android.R.id.button1);
        assertTrue(menu.isFinishing());
        assertEquals("N", prefs().getString("tela", null));
    }

    @Test
    public void errosNosCamposDoCadastro() {
        Activity login = telaLogin();
        entrar(login, "diego@exemplo.com.br", "diego123");
        clicar(android.R.id.button1);
        Activity c = AppHost.seguir(login);
        preencherCliente(c, "Di", "11955554444", "diego@exemplo.com.br", "diego123", "diego123");
        // performClick is called directly rather than through enviar, because these checks set a
        // field error at once and neither open a dialog nor start a screen.
        c.findViewById(R.id.cadastro_button).performClick();
        assertEquals(c.getString(R.string.error_invalid_nome), erro(c, R.id.nome));
        // A 6-digit phone is rejected, while the name "Diego" passes and its earlier error is
        // cleared.
        preencherCliente(c, "Diego", "119555", "diego@exemplo.com.br", "diego123", "diego123");
        c.findViewById(R.id.cadastro_button).performClick();
        assertNull(erro(c, R.id.nome));
        assertEquals(c.getString(R.string.error_invalid_telefone), erro(c, R.id.telefone));
        preencherCliente(c, "Diego", "11955554444", "diego.exemplo.com.br", "diego123", "diego123");
        c.findViewById(R.id.cadastro_button).performClick();
        assertEquals(c.getString(R.string.error_invalid_email), erro(c, R.id.email));
        // A confirmation that differs from the password marks passwordConfirma, not the password
        // field.
        preencherCliente(c, "Diego", "11955554444", "diego@exemplo.com.br", "diego123", "diego321");
        c.findViewById(R.id.cadastro_button).performClick();
        assertEquals(c.getString(R.string.error_invalid_password), erro(c, R.id.passwordConfirma));
        // Pending work is allowed to run first, so a request that started anyway would show as a
        // started screen or a stored client.
        AppHost.passar(1);
        assertNull(shadowOf(c).peekNextStartedActivity());
        assertNull(servidor.cliente("diego@exemplo.com.br"));
    }

    @Test
    public void errosAoLembrarEAlterarASenha() {
        Activity login = telaLogin();
        Activity ajuda = ajuda(login);
        ajuda.findViewById(R.id.BtnMenuEsqueceu).performClick();
        Activity lembrar = AppHost.seguir(ajuda);
        digitar(lembrar, R.id.email, "ana.exemplo.com.br");
        lembrar.findViewById(R.id.btn_enviar).performClick();
        // An e-mail without "@" is caught on the device, so this click needs no wait.
        assertEquals(lembrar.getString(R.string.error_invalid_email), erro(lembrar, R.id.email));
        digitar(lembrar, R.id.email, "ninguem@exemplo.com.br");
        // A well-formed but unknown address does reach the server, which answers "Cliente não
        // cadastrado." and sends no mail.
        enviar(lembrar, R.id.btn_enviar);
        assertEquals("Cliente não cadastrado.", mensagem());
        assertTrue(servidor.caixaSaida().isEmpty());

        ShadowAlertDialog.reset();
        entrar(login, "ana@exemplo.com.br", "ana123");
        AppHost.seguir(login);
        // After the successful login, tela is set to "L" so that telaLogin shows the form instead
        // of logging in again, as in alteraASenha.
        prefs().edit().putString("tela", "L").commit();
        ajuda = ajuda(telaLogin());
        ajuda.findViewById(R.id.BtnMenuTrocarSenha).performClick();
        Activity alterar = AppHost.seguir(ajuda);
        digitar(alterar, R.id.password_old, "ana123");
        digitar(alterar, R.id.password_new, "nova123");
        digitar(alterar, R.id.password_ok, "nova321");
        alterar.findViewById(R.id.btn_enviar).performClick();
        // A mismatch between the new password and its confirmation is flagged on password_ok
        // before any request.
        assertEquals(alterar.getString(R.string.error_invalid_password_new), erro(alterar, R.id.password_ok));
        digitar(alterar, R.id.password_old, "errada1");
        digitar(alterar, R.id.password_ok, "nova123");
        enviar(alterar, R.id.btn_enviar);
        assertEquals("Senha inválida.", mensagem());
        // The server rejects a wrong old password, so the stored TxtSenha keeps the original
        // value.
        assertEquals("ana123", servidor.cliente("ana@exemplo.com.br").get("TxtSenha"));
    }
}
