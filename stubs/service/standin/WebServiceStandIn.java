/*
 * Stand-in for the cooperative's web service (its central system, which also commands the cars)
 * and for the maps web services (Google's directions and geocoding servers and the host of the
 * driver photos); the real ones are not rebuilt here. An HTTP server on 127.0.0.1 that the app
 * reaches through the JVM proxy setting, its own addresses unchanged. It answers the SOAP 1.1
 * methods of the service at both of the app's addresses from real state kept in memory (loaded
 * from standin.json, then changed by what the app sends), the directions with the straight line
 * between the two points, the reverse geocoding with the nearest street of the data file, and the
 * driver photos with a plain image. What the base and the drivers do, a run or a test does through
 * the plain public calls near the end (enviarCarro, moverCarro, embarque, encerrar...).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public final class WebServiceStandIn {
    // CdStatus of an order: the app itself reads 5 (cancelled by the base) and 6 (ride over)
    public static final String AGUARDANDO = "1", A_CAMINHO = "2", EMBARCADO = "3",
            CANCELADA_SEDE = "5", ENCERRADA = "6", CANCELADA_CLIENTE = "7", AVALIADA = "8";
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    private final HttpServer http;
    private JSONObject dados;
    private final List<Map<String, String>> clientes = new ArrayList<>();
    private final List<Map<String, String>> viaturas = new ArrayList<>();
    private final Map<Integer, Map<String, String>> ordens = new LinkedHashMap<>();
    private final Map<Integer, List<Map<String, String>>> chats = new HashMap<>();
    private final List<Map<String, String>> caixaSaida = new ArrayList<>();
    private int proximaOS;
    private byte[] foto;

    private WebServiceStandIn() throws IOException {
        reiniciar();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1, on a free port. */
    public static WebServiceStandIn start() {
        try {
            return new WebServiceStandIn();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Back to the data file: clients, contracts and past rides as loaded; new orders, chats and mail gone. */
    public synchronized void reiniciar() {
        try (InputStream in = WebServiceStandIn.class.getResourceAsStream("/standin.json")) {
            dados = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            clientes.clear();
            viaturas.clear();
            ordens.clear();
            chats.clear();
            caixaSaida.clear();
            lerMapas(dados.getJSONArray("Clientes"), clientes);
            lerMapas(dados.getJSONArray("Viaturas"), viaturas);
            proximaOS = dados.getInt("ProximaOS");
            JSONArray hist = dados.getJSONArray("Historico");
            for (int i = 0; i < hist.length(); i++) {
                Map<String, String> h = mapa(hist.getJSONObject(i));
                YearMonth mes = YearMonth.now().plusMonths(Integer.parseInt(h.remove("Mes")));
                LocalDate dia = mes.atDay(Integer.parseInt(h.remove("Dia")));
                novaOS(h, LocalDateTime.of(dia, LocalTime.parse(h.get("HrCorrida"), HORA)), false).put("CdStatus", AVALIADA);
            }
        } catch (Exception e) {
            throw new IllegalStateException("standin.json", e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] corpo = ex.getRequestBody().readAllBytes();
        String json = "application/json; charset=UTF-8";
        try {
            if (path.endsWith(".asmx")) {
                soap(ex, corpo);
            } else if (path.endsWith("/directions/json")) {
                responder(ex, 200, json, rota(consulta(ex)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/geocode/json")) {
                responder(ex, 200, json, endereco(consulta(ex)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/fotos/")) {
                responder(ex, 200, "image/png", foto());
            } else {
                responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            responder(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + xml(String.valueOf(e)) + "</faultstring></soap:Fault>"));
        }
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> consulta(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String par : raw == null ? new String[0] : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- SOAP 1.1 framing

    /** Method = first element of Body, parameters = its child elements; the reply takes the method's namespace. */
    private void soap(HttpExchange ex, byte[] corpo) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(corpo))
                .getElementsByTagNameNS("*", "Body").item(0);
        Element metodo = filho(body.getFirstChild());
        Map<String, String> p = new LinkedHashMap<>();
        for (Element e = filho(metodo.getFirstChild()); e != null; e = filho(e.getNextSibling())) {
            p.put(e.getLocalName(), nulo(e) ? null : e.getTextContent());
        }
        String nome = metodo.getLocalName();
        String ns = metodo.getNamespaceURI() == null ? "http://tempuri.org/" : metodo.getNamespaceURI();
        String r;
        synchronized (this) {
            r = chamar(nome, p);
        }
        if (r == null) {
            responder(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + "M\u00e9todo desconhecido: " + xml(nome) + "</faultstring></soap:Fault>"));
        } else {
            responder(ex, 200, "text/xml; charset=utf-8", envelope("<" + nome + "Response xmlns=\"" + xml(ns) + "\"><"
                    + nome + "Result>" + xml(r) + "</" + nome + "Result></" + nome + "Response>"));
        }
    }

    private static Element filho(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static boolean nulo(Element e) {
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            String nome = a.item(i).getLocalName() == null ? a.item(i).getNodeName() : a.item(i).getLocalName();
            if ((nome.endsWith("nil") || nome.endsWith("null")) && "true".equals(a.item(i).getNodeValue())) {
                return true;
            }
        }
        return false;
    }

    private static byte[] envelope(String conteudo) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + conteudo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String chamar(String metodo, Map<String, String> p) throws JSONException {
        String cli = p.get("CdCliente");
        YearMonth mes = YearMonth.now();
        return switch (metodo) {
            case "LoginCliente1" -> loginCliente(p);
            case "ConsultarCliente" -> consultarCliente(p.get("NumTelefone"));
            case "GravarCliente" -> gravarCliente(p);
            case "EnviarEmail" -> enviarEmail(p.get("CdCliente"), p.get("TxtEmail"));
            case "AlterarSenha" -> alterarSenha(p);
            case "MontarOSAtual" -> lista(os -> doCliente(os, cli) && noMes(os, mes));
            case "MontarOSAnt" -> lista(os -> doCliente(os, cli) && noMes(os, mes.minusMonths(1)));
            case "MontarOSProgramada" -> lista(os -> doCliente(os, cli) && (programada(os) || carroAProgramada(os)));
            case "GravarOS2" -> gravarOS(p);
            case "ConsultarOS" -> consultarOS(ordem(p));
            case "CancelarOS" -> cancelarOS(ordem(p));
            case "GravarAvaliacao1" -> gravarAvaliacao(ordem(p), p);
            case "GravarCC" -> gravarCC(ordem(p), p);
            case "GravarAlterarValor" -> gravarAlterarValor(ordem(p), p.get("VlCorrida"));
            case "ConsultaChat" -> consultaChat(ordem(p));
            case "ConsultarChatList" -> chatList(ordem(p));
            case "GravarChat" -> gravarChat(ordem(p), p);
            case "ConsultarEmpresa" -> consultarEmpresa(p.get("CdEmpresa"), p.get("TxtSenha"));
            case "MontarVoucherAtual" -> vouchers(p, mes);
            case "MontarVoucherAnt" -> vouchers(p, mes.minusMonths(1));
            case "MontarEmpresaAutorizacao" -> usuariosEmpresa(p.get("CdEmpresa"), p.get("TxtSenha"));
            case "MontarCentroCusto" -> centrosCusto(p.get("CdEmpresa"));
            case "GravarEmpresaAutorizacao" -> gravarUsuario(p);
            case "ExcluirEmpresaAutorizacao" -> excluirUsuario(p.get("CdEmpresa"), p.get("NmUsuario"));
            default -> null;
        };
    }

    // ---------------------------------------------------------------- client

    private String loginCliente(Map<String, String> p) throws JSONException {
        Map<String, String> c = clienteEmail(p.get("TxtEmail"));
        String resp = inteiro(p.get("NumVersao")) < dados.getInt("NumVersaoMinima") ? "2"
                : c == null ? "-1" : !c.get("TxtSenha").equals(p.get("TxtSenha")) ? "-2" : "1";
        boolean ok = resp.equals("1");
        Map<String, String> os = null;
        if (ok) {
            for (Map<String, String> o : ordens.values()) {
                if (doCliente(o, c.get("CdCliente")) && aberta(o)) {
                    os = o;
                }
            }
        }
        JSONObject r = new JSONObject();
        r.put("CdOS", os == null ? "-1" : os.get("CdOS"));
        r.put("NumAno", os == null ? "-1" : os.get("NumAno"));
        r.put("DtConfirmacao", nulo(os == null ? null : os.get("DtConfirmacao")));
        r.put("CdCliente", ok ? c.get("CdCliente") : "0");
        r.put("NomCliente", ok ? txt(c.get("NomCliente")) : "");
        r.put("NumTelefone", ok ? txt(c.get("NumTelefone")) : "");
        r.put("CdStatus", os == null ? "0" : os.get("CdStatus"));
        r.put("CdCobranca", txt(os != null ? os.get("CdCobranca") : ok ? c.get("CdCobranca") : ""));
        r.put("CdPerfil", ok ? txt(c.get("CdPerfil")) : "");
        r.put("TxtSenhaVoucher", nulo(os == null ? null : os.get("TxtSenhaVoucher")));
        for (String k : new String[]{"NumLatitude", "NumLongitude", "NumLatitudeDestino", "NumLongitudeDestino"}) {
            r.put(k, os == null ? "0" : virgula(os.get(k)));
        }
        JSONObject tarifa = dados.getJSONObject("Tarifa");
        for (Iterator<String> k = tarifa.keys(); k.hasNext(); ) {
            String nome = k.next();
            r.put(nome, tarifa.get(nome));
        }
        return r.put("CdResp", resp).toString();
    }

    private String consultarCliente(String telefone) {
        for (Map<String, String> c : clientes) {
            if (digitos(c.get("NumTelefone")).equals(digitos(telefone)) && !digitos(telefone).isEmpty()) {
                return c.get("CdCliente");
            }
        }
        return "0";
    }

    private String gravarCliente(Map<String, String> p) {
        Map<String, String> c = clienteCd(p.get("CdCliente"));
        if (c == null) {
            int cd = 0;
            for (Map<String, String> o : clientes) {
                cd = Math.max(cd, Integer.parseInt(o.get("CdCliente")));
            }
            c = new LinkedHashMap<>(Map.of("CdCliente", String.valueOf(cd + 1), "CdCobranca", "1", "CdPerfil", "0"));
            clientes.add(c);
        }
        String[][] campos = {{"NmPrimeiro", "NomCliente"}, {"NumTel", "NumTelefone"}, {"TxtEmail", "TxtEmail"}, {"TxtSenha", "TxtSenha"}};
        for (String[] k : campos) {
            if (p.get(k[0]) != null) {
                c.put(k[1], p.get(k[0]).trim());
            }
        }
        return c.get("CdCliente");
    }

    /** The password goes to the client's registered e-mail, which must be the one given. */
    private String enviarEmail(String cdCliente, String email) {
        Map<String, String> c = clienteCd(cdCliente) != null ? clienteCd(cdCliente) : clienteEmail(email);
        if (c == null || email == null || !c.get("TxtEmail").equalsIgnoreCase(email.trim())) {
            return "0";
        }
        caixaSaida.add(Map.of("Para", c.get("TxtEmail"), "Assunto", "Sua senha de acesso",
                "Texto", "Ol\u00e1, " + c.get("NomCliente") + ". Sua senha de acesso \u00e9: " + c.get("TxtSenha")));
        return "1";
    }

    private String alterarSenha(Map<String, String> p) {
        Map<String, String> c = clienteCd(p.get("CdCliente"));
        if (c == null || !c.get("TxtSenha").equals(p.get("TxtSenhaAtual")) || vazio(p.get("TxtSenhaNova"))) {
            return "-1";
        }
        c.put("TxtSenha", p.get("TxtSenhaNova"));
        return "1";
    }

    // ---------------------------------------------------------------- orders

    private String gravarOS(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("CdOS", "0").put("NumAno", "0").put("TxtSenhaVoucher", JSONObject.NULL).put("TxtMsgErro", "");
        LocalDateTime quando;
        try {
            quando = vazio(p.get("DtCorrida")) ? LocalDateTime.now().withSecond(0).withNano(0)
                    : LocalDateTime.of(LocalDate.parse(p.get("DtCorrida").trim(), DATA),
                    vazio(p.get("HrCorrida")) ? LocalTime.MIDNIGHT : LocalTime.parse(p.get("HrCorrida").trim(), HORA));
        } catch (Exception e) {
            return r.put("TxtMsgErro", "Data ou hora da corrida inv\u00e1lida.").toString();
        }
        JSONObject usuario = "4".equals(p.get("CdCobranca")) ? usuarioEmpresa(empresa(p.get("CdEmpresa")), p.get("TxtSenha")) : null;
        if (clienteCd(p.get("CdCliente")) == null) {
            return r.put("TxtMsgErro", "Cliente n\u00e3o cadastrado.").toString();
        } else if ("4".equals(p.get("CdCobranca")) && usuario == null) {
            return r.put("TxtMsgErro", "Contrato ou senha do contrato inv\u00e1lidos.").toString();
        }
        Map<String, String> os = novaOS(p, quando, !vazio(p.get("DtCorrida")));
        if (usuario != null) {
            os.put("NmUsuario", usuario.getString("NmUsuario"));
        }
        return r.put("CdOS", os.get("CdOS")).put("NumAno", os.get("NumAno")).put("TxtSenhaVoucher", nulo(os.get("TxtSenhaVoucher"))).toString();
    }

    /** Records an order: every field given is kept as sent, plus the central system's own. */
    private Map<String, String> novaOS(Map<String, String> campos, LocalDateTime quando, boolean programada) {
        int cd = proximaOS++;
        Map<String, String> os = new LinkedHashMap<>();
        os.put("CdOS", String.valueOf(cd));
        os.put("NumAno", String.valueOf(quando.getYear()));
        os.putAll(Map.of("NumLatitude", "0", "NumLongitude", "0", "NumLatitudeDestino", "0", "NumLongitudeDestino", "0"));
        os.putAll(campos);
        os.put("DtCorrida", quando.format(DATA));
        os.put("HrCorrida", quando.format(HORA));
        os.put("IndProgramada", programada ? "S" : "N");
        os.put("CdStatus", AGUARDANDO);
        boolean voucher = "4".equals(os.get("CdCobranca")) || "5".equals(os.get("CdCobranca"));
        os.put("TxtSenhaVoucher", voucher ? String.format("%04d", (cd * 7393 + 4219) % 10000) : null);
        os.putIfAbsent("NmUsuario", "");
        os.putIfAbsent("CdVTR", "0");
        os.put("NumLatitudeVTR", "0");
        os.put("NumLongitudeVTR", "0");
        os.put("IndEmbarque", "false");
        os.put("DtConfirmacao", null);
        os.putIfAbsent("VlOS", "0,00");
        os.put("NumAutorizacao", null);
        os.put("IndNaoAutorizado", "false");
        ordens.put(cd, os);
        return os;
    }

    private String consultarOS(Map<String, String> os) throws JSONException {
        if (os == null) {
            return "-1";
        }
        Map<String, String> v = null;
        for (Map<String, String> c : viaturas) {
            if (c.get("CdVTR").equals(os.get("CdVTR"))) {
                v = c;
            }
        }
        JSONObject r = new JSONObject().put("CdVTR", os.get("CdVTR"));
        for (String k : new String[]{"TxtFoto", "NomPrimeiro", "NumTelefone", "NumViatura", "TxtPlaca", "TxtMarcaModelo"}) {
            r.put(k, v == null ? "" : txt(v.get(k)));
        }
        r.put("NumLatitude", virgula(os.get("NumLatitudeVTR")));
        r.put("NumLongitude", virgula(os.get("NumLongitudeVTR")));
        for (String k : new String[]{"CdStatus", "CdCobranca", "NumDocumento"}) {
            r.put(k, txt(os.get(k)));
        }
        r.put("TxtSenhaVoucher", nulo(os.get("TxtSenhaVoucher")));
        r.put("NumAutorizacao", nulo(os.get("NumAutorizacao")));
        r.put("IndNaoAutorizado", Boolean.parseBoolean(os.get("IndNaoAutorizado")));
        r.put("IndEmbarque", Boolean.parseBoolean(os.get("IndEmbarque")));
        return r.put("VlOS", os.get("VlOS")).toString();
    }

    /** The client may cancel until boarding. */
    private String cancelarOS(Map<String, String> os) {
        if (os == null || !(AGUARDANDO.equals(os.get("CdStatus")) || A_CAMINHO.equals(os.get("CdStatus")))) {
            return "0";
        }
        os.put("CdStatus", CANCELADA_CLIENTE);
        return "1";
    }

    /** A ride over is rated once, which closes it. */
    private String gravarAvaliacao(Map<String, String> os, Map<String, String> p) {
        if (os == null || !ENCERRADA.equals(os.get("CdStatus"))) {
            return "0";
        }
        os.put("NumNotaMotorista", p.get("NumNotaMotorista"));
        os.put("NumNotaVeiculo", p.get("NumNotaVeiculo"));
        os.put("TxtSugestao", p.get("TxtSugestao"));
        os.put("CdStatus", AVALIADA);
        return "1";
    }

    /** The card the client pays with: a new card waits for a new authorisation. */
    private String gravarCC(Map<String, String> os, Map<String, String> p) throws JSONException {
        if (os == null || fechada(os)) {
            return resposta("0", "Ordem de servi\u00e7o n\u00e3o encontrada ou encerrada.");
        }
        for (String k : new String[]{"CdCobranca", "NumDocumento", "CdSeguranca", "DtValidade"}) {
            os.put(k, p.get(k));
        }
        os.put("NumAutorizacao", null);
        os.put("IndNaoAutorizado", "false");
        return resposta("1", "");
    }

    /** The value the client gives. */
    private String gravarAlterarValor(Map<String, String> os, String valor) throws JSONException {
        if (os == null || fechada(os)) {
            return resposta("0", "Ordem de servi\u00e7o n\u00e3o encontrada ou encerrada.");
        }
        String v = dinheiro(valor);
        if (v == null) {
            return resposta("0", "Valor inv\u00e1lido.");
        }
        os.put("VlOS", v);
        return resposta("1", "");
    }

    // ---------------------------------------------------------------- chat

    private String consultaChat(Map<String, String> os) {
        String ultima = "";
        for (Map<String, String> m : os == null ? List.<Map<String, String>>of() : chat(os)) {
            if (!"CLIENTE".equals(m.get("CdUsuario"))) {
                ultima = m.get("TxtMsg");
            }
        }
        return ultima;
    }

    private String chatList(Map<String, String> os) {
        return os == null || chat(os).isEmpty() ? "-1" : new JSONArray(chat(os)).toString();
    }

    /** A client's message (IndConfirmacao true when it confirms the value or the card's authorisation). */
    private String gravarChat(Map<String, String> os, Map<String, String> p) {
        if (os == null || vazio(p.get("TxtMSG"))) {
            return "0";
        }
        chat(os).add(mensagem("CLIENTE", p.get("TxtMSG"), p.get("IndSentido")));
        return "1";
    }

    private List<Map<String, String>> chat(Map<String, String> os) {
        return chats.computeIfAbsent(Integer.parseInt(os.get("CdOS")), k -> new ArrayList<>());
    }

    private static Map<String, String> mensagem(String usuario, String texto, String sentido) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("DtChat", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        m.put("CdUsuario", usuario);
        m.put("TxtMsg", texto);
        m.put("IndSentido", sentido == null ? "" : sentido);
        return m;
    }

    // ---------------------------------------------------------------- contracts

    private String consultarEmpresa(String cdEmpresa, String senha) throws JSONException {
        JSONObject emp = empresa(cdEmpresa);
        JSONObject u = usuarioEmpresa(emp, senha);
        if (u == null) {
            return "0";
        }
        return new JSONObject().put("NmEmpresa", emp.getString("NmEmpresa")).put("NmCC", centroCusto(emp, u.getString("CdCentroCusto")))
                .put("IndGestor", u.getString("IndGestor")).put("NmUsuario", u.getString("NmUsuario")).toString();
    }

    /** The contract's rides of that month: all of them for a manager, else the user's own. */
    private String vouchers(Map<String, String> p, YearMonth mes) throws JSONException {
        JSONObject u = usuarioEmpresa(empresa(p.get("CdEmpresa")), p.get("TxtSenha"));
        if (u == null) {
            return "-1";
        }
        String cdEmpresa = p.get("CdEmpresa").trim(), usuario = u.getString("NmUsuario");
        boolean gestor = "S".equals(u.getString("IndGestor"));
        return lista(os -> "4".equals(os.get("CdCobranca")) && cdEmpresa.equals(os.get("CdEmpresa")) && noMes(os, mes)
                && (gestor || usuario.equals(os.get("NmUsuario"))));
    }

    private String usuariosEmpresa(String cdEmpresa, String senha) throws JSONException {
        JSONObject emp = empresa(cdEmpresa);
        JSONObject u = usuarioEmpresa(emp, senha);
        if (u == null || !"S".equals(u.getString("IndGestor"))) {
            return "-1";
        }
        JSONArray r = new JSONArray();
        JSONArray us = emp.getJSONArray("Usuarios");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            r.put(new JSONObject().put("NomUsuario", o.getString("NmUsuario")).put("TxtSenha", o.getString("TxtSenha"))
                    .put("NmCC", centroCusto(emp, o.getString("CdCentroCusto"))).put("IndGestor", o.getString("IndGestor")));
        }
        return r.length() == 0 ? "-1" : r.toString();
    }

    /** Items {CdCentroCusto, TxtDescricao}, as CentroCustoVO holds them. */
    private String centrosCusto(String cdEmpresa) throws JSONException {
        JSONObject emp = empresa(cdEmpresa);
        return emp == null || emp.getJSONArray("CentrosCusto").length() == 0 ? "-1" : emp.getJSONArray("CentrosCusto").toString();
    }

    /** Adds a contract user, or updates the one of that name; a password names one user only. */
    private String gravarUsuario(Map<String, String> p) throws JSONException {
        JSONObject emp = empresa(p.get("CdEmpresa"));
        String nome = p.get("NmUsuario") == null ? "" : p.get("NmUsuario").trim();
        if (emp == null) {
            return resposta("0", "Contrato n\u00e3o encontrado.");
        } else if (nome.isEmpty() || vazio(p.get("TxtSenha"))) {
            return resposta("0", "Informe o usu\u00e1rio e a senha.");
        } else if (centroCusto(emp, p.get("NumCentroCusto")).isEmpty()) {
            return resposta("0", "Centro de custo n\u00e3o encontrado.");
        }
        JSONObject u = null;
        JSONArray us = emp.getJSONArray("Usuarios");
        for (int i = 0; i < us.length(); i++) {
            if (us.getJSONObject(i).getString("NmUsuario").equalsIgnoreCase(nome)) {
                u = us.getJSONObject(i);
            }
        }
        JSONObject outro = usuarioEmpresa(emp, p.get("TxtSenha"));
        if (outro != null && outro != u) {
            return resposta("0", "Senha j\u00e1 usada por outro usu\u00e1rio.");
        }
        if (u == null) {
            u = new JSONObject().put("NmUsuario", nome).put("IndGestor", "N");
            us.put(u);
        }
        u.put("TxtSenha", p.get("TxtSenha").trim()).put("CdCentroCusto", p.get("NumCentroCusto").trim());
        return resposta("1", "");
    }

    private String excluirUsuario(String cdEmpresa, String nome) throws JSONException {
        JSONObject emp = empresa(cdEmpresa);
        JSONArray us = emp == null ? new JSONArray() : emp.getJSONArray("Usuarios");
        for (int i = 0; i < us.length(); i++) {
            if (nome != null && us.getJSONObject(i).getString("NmUsuario").equalsIgnoreCase(nome.trim())) {
                us.remove(i);
                return resposta("1", "");
            }
        }
        return resposta("0", "Usu\u00e1rio n\u00e3o encontrado.");
    }

    private JSONObject empresa(String cd) throws JSONException {
        JSONArray emps = dados.getJSONArray("Empresas");
        for (int i = 0; i < emps.length(); i++) {
            if (cd != null && emps.getJSONObject(i).getString("CdEmpresa").equals(cd.trim())) {
                return emps.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject usuarioEmpresa(JSONObject emp, String senha) throws JSONException {
        JSONArray us = emp == null ? new JSONArray() : emp.getJSONArray("Usuarios");
        for (int i = 0; i < us.length(); i++) {
            if (senha != null && us.getJSONObject(i).getString("TxtSenha").equals(senha.trim())) {
                return us.getJSONObject(i);
            }
        }
        return null;
    }

    private static String centroCusto(JSONObject emp, String cd) throws JSONException {
        JSONArray cc = emp.getJSONArray("CentrosCusto");
        for (int i = 0; i < cc.length(); i++) {
            if (cd != null && cc.getJSONObject(i).getString("CdCentroCusto").equals(cd.trim())) {
                return cc.getJSONObject(i).getString("TxtDescricao");
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- order state and lists

    private Map<String, String> ordem(Map<String, String> p) {
        Map<String, String> os = ordens.get(inteiro(p.get("CdOS")));
        return os == null || !vazio(p.get("NumAno")) && !os.get("NumAno").equals(p.get("NumAno").trim()) ? null : os;
    }

    private static LocalDateTime quando(Map<String, String> os) {
        return LocalDateTime.of(LocalDate.parse(os.get("DtCorrida"), DATA), LocalTime.parse(os.get("HrCorrida"), HORA));
    }

    /** Scheduled and still to come (no car sent yet). */
    private static boolean programada(Map<String, String> os) {
        return "S".equals(os.get("IndProgramada")) && AGUARDANDO.equals(os.get("CdStatus")) && quando(os).isAfter(LocalDateTime.now());
    }

    /** Scheduled, still to come, and the base has sent its car: listed with it (the watcher's notice). */
    private static boolean carroAProgramada(Map<String, String> os) {
        return "S".equals(os.get("IndProgramada")) && A_CAMINHO.equals(os.get("CdStatus")) && quando(os).isAfter(LocalDateTime.now());
    }

    /** What the client follows at login: waiting, car on its way, on board, or over and not yet rated. */
    private static boolean aberta(Map<String, String> os) {
        String s = os.get("CdStatus");
        return (AGUARDANDO.equals(s) || A_CAMINHO.equals(s) || EMBARCADO.equals(s)) && !programada(os)
                || ENCERRADA.equals(s);
    }

    private static boolean fechada(Map<String, String> os) {
        String s = os.get("CdStatus");
        return CANCELADA_SEDE.equals(s) || CANCELADA_CLIENTE.equals(s) || AVALIADA.equals(s);
    }

    private static boolean noMes(Map<String, String> os, YearMonth mes) {
        return YearMonth.from(quando(os)).equals(mes) && !programada(os)
                && !CANCELADA_SEDE.equals(os.get("CdStatus")) && !CANCELADA_CLIENTE.equals(os.get("CdStatus"));
    }

    private static boolean doCliente(Map<String, String> os, String cdCliente) {
        return cdCliente != null && cdCliente.trim().equals(os.get("CdCliente"));
    }

    private String lista(Predicate<Map<String, String>> filtro) throws JSONException {
        JSONArray r = new JSONArray();
        for (Map<String, String> os : ordens.values()) {
            if (filtro.test(os)) {
                Map<String, String> c = clienteCd(os.get("CdCliente"));
                r.put(new JSONObject().put("CdOS", os.get("CdOS")).put("NumOS", os.get("NumAno"))
                        .put("NomOrigem", txt(os.get("NomOrigem"))).put("NomDestino", txt(os.get("NomDestino"))).put("CdVTR", os.get("CdVTR"))
                        .put("FormaPagto", dados.getJSONObject("FormasPagto").optString(txt(os.get("CdCobranca")), "OUTROS"))
                        .put("DtCorrida", os.get("DtCorrida")).put("HrCorrida", os.get("HrCorrida")).put("VlOS", os.get("VlOS"))
                        .put("NmUsuario", txt(os.get("NmUsuario"))).put("NmSolicitante", c == null ? "" : txt(c.get("NomCliente"))));
            }
        }
        return r.length() == 0 ? "-1" : r.toString();
    }

    // ---------------------------------------------------------------- maps

    /** Directions: the straight line between origin and destination, at 30 km/h. */
    private static JSONObject rota(Map<String, String> q) throws JSONException {
        double[] a = ponto(q.get("origin")), b = ponto(q.get("destination"));
        // Only "lat,lng" text is read here. A place name or an address, which Google's directions
        // service would geocode, ends up as NOT_FOUND with no routes.
        if (a == null || b == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        }
        long m = Math.round(distancia(a, b));
        long s = Math.round(m * 3.6 / 30);
        String km = m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000.0).replace('.', ',');
        JSONObject perna = new JSONObject()
                .put("distance", new JSONObject().put("text", km).put("value", m))
                .put("duration", new JSONObject().put("text", Math.max(1, Math.round(s / 60.0)) + " min").put("value", s));
        StringBuilder linha = new StringBuilder();
        long lat = Math.round(a[0] * 1e5), lng = Math.round(a[1] * 1e5);
        long lat2 = Math.round(b[0] * 1e5), lng2 = Math.round(b[1] * 1e5);
        for (long v : new long[]{lat, lng, lat2 - lat, lng2 - lng}) {
            v = v < 0 ? ~(v << 1) : v << 1;
            for (; v >= 0x20; v >>= 5) {
                linha.append((char) ((0x20 | (v & 0x1f)) + 63));
            }
            linha.append((char) (v + 63));
        }
        // The route holds only overview_polyline and one leg with distance and duration. Google's
        // replies also carry bounds, steps, start and end locations and addresses, and none of
        // these are here.
        JSONObject r = new JSONObject().put("overview_polyline", new JSONObject().put("points", linha.toString()))
                .put("legs", new JSONArray().put(perna));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(r));
    }

    /** Reverse geocoding: the nearest street of the data file. */
    private JSONObject endereco(Map<String, String> q) throws JSONException {
        double[] p = ponto(q.get("latlng"));
        JSONArray ruas = dados.getJSONArray("Ruas");
        // An unreadable latlng also gets ZERO_RESULTS here, whereas Google's geocoder answers a
        // malformed request with INVALID_REQUEST.
        if (p == null || ruas.length() == 0) {
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        JSONObject rua = null;
        double melhor = Double.MAX_VALUE;
        for (int i = 0; i < ruas.length(); i++) {
            JSONObject o = ruas.getJSONObject(i);
            double d = distancia(p, new double[]{o.getDouble("Lat"), o.getDouble("Lng")});
            if (d < melhor) {
                melhor = d;
                rua = o;
            }
        }
        JSONObject cid = dados.getJSONObject("Cidade");
        JSONArray partes = new JSONArray()
                .put(parte(rua.getString("Nome"), rua.getString("Nome"), "route"))
                .put(parte(rua.getString("Bairro"), rua.getString("Bairro"), "sublocality_level_1", "sublocality", "political"))
                .put(parte(cid.getString("Nome"), cid.getString("Nome"), "administrative_area_level_2", "political"))
                .put(parte(cid.getString("Estado"), cid.getString("UF"), "administrative_area_level_1", "political"));
        // This gives one result that has only address components. There is no formatted_address,
        // geometry, place_id or types, which Google's results carry, and there are no country or
        // street number parts. Google usually gives several results for one point.
        JSONObject r = new JSONObject().put("address_components", partes);
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(r));
    }

    private static JSONObject parte(String longo, String curto, String... tipos) throws JSONException {
        return new JSONObject().put("long_name", longo).put("short_name", curto).put("types", new JSONArray(List.of(tipos)));
    }

    private static double[] ponto(String s) {
        try {
            String[] v = s.split(",");
            return new double[]{Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    /** Haversine, in metres. */
    private static double distancia(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The driver photo: a plain grey-blue square. */
    private synchronized byte[] foto() throws IOException {
        if (foto == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 96; y++) {
                    img.setRGB(x, y, 0x7A8FA6);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            foto = out.toByteArray();
        }
        return foto;
    }

    // ---------------------------------------------------------------- small helpers

    private Map<String, String> clienteCd(String cd) {
        for (Map<String, String> c : clientes) {
            if (cd != null && c.get("CdCliente").equals(cd.trim())) {
                return c;
            }
        }
        return null;
    }

    private Map<String, String> clienteEmail(String email) {
        for (Map<String, String> c : clientes) {
            if (email != null && c.get("TxtEmail").equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private static String resposta(String cdResp, String erro) throws JSONException {
        return new JSONObject().put("CdResp", cdResp).put("TxtMsgErro", erro).toString();
    }

    /** "25,50" or "25.50" to "25,50"; null when not a positive amount. */
    private static String dinheiro(String v) {
        try {
            BigDecimal d = new BigDecimal(v.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP);
            return d.signum() > 0 ? d.toPlainString().replace('.', ',') : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String txt(String v) {
        return v == null ? "" : v;
    }

    /** A value the app reads as absent when it is null: JSON null. */
    private static Object nulo(String v) {
        return v == null ? JSONObject.NULL : v;
    }

    private static String virgula(String v) {
        return v == null ? "0" : v.replace('.', ',');
    }

    private static String digitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int inteiro(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, String> mapa(JSONObject o) throws JSONException {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String nome = k.next();
            m.put(nome, String.valueOf(o.get(nome)));
        }
        return m;
    }

    private static void lerMapas(JSONArray a, List<Map<String, String>> destino) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            destino.add(mapa(a.getJSONObject(i)));
        }
    }

    private Map<String, String> ordem(int cdOS) {
        Map<String, String> os = ordens.get(cdOS);
        if (os == null) {
            throw new IllegalArgumentException("no order " + cdOS);
        }
        return os;
    }

    // ---------------------------------------------------------------- what the base and the drivers do

    /** The base takes the order and sends a car: the car shows up at its place in the data file. */
    public synchronized void enviarCarro(int cdOS, int cdVTR) {
        Map<String, String> os = ordem(cdOS);
        for (Map<String, String> v : viaturas) {
            if (v.get("CdVTR").equals(String.valueOf(cdVTR))) {
                os.put("CdVTR", v.get("CdVTR"));
                os.put("NumLatitudeVTR", v.get("NumLatitude"));
                os.put("NumLongitudeVTR", v.get("NumLongitude"));
                os.put("CdStatus", A_CAMINHO);
                return;
            }
        }
        throw new IllegalArgumentException("no car " + cdVTR);
    }

    public synchronized void moverCarro(int cdOS, double lat, double lng) {
        ordem(cdOS).put("NumLatitudeVTR", String.valueOf(lat));
        ordem(cdOS).put("NumLongitudeVTR", String.valueOf(lng));
    }

    /** The driver marks the client on board. */
    public synchronized void embarque(int cdOS) {
        ordem(cdOS).put("IndEmbarque", "true");
        ordem(cdOS).put("DtConfirmacao", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        ordem(cdOS).put("CdStatus", EMBARCADO);
    }

    /** The fare, e.g. "25,50". */
    public synchronized void definirValor(int cdOS, String valor) {
        String v = dinheiro(valor);
        if (v == null) {
            throw new IllegalArgumentException(valor);
        }
        ordem(cdOS).put("VlOS", v);
    }

    public synchronized void autorizarCartao(int cdOS, String numAutorizacao) {
        ordem(cdOS).put("NumAutorizacao", numAutorizacao);
        ordem(cdOS).put("IndNaoAutorizado", "false");
    }

    public synchronized void recusarCartao(int cdOS) {
        ordem(cdOS).put("NumAutorizacao", null);
        ordem(cdOS).put("IndNaoAutorizado", "true");
    }

    /** The base changes how the ride is paid (CdCobranca, e.g. "1" cash). */
    public synchronized void mudarCobranca(int cdOS, String cdCobranca) {
        ordem(cdOS).put("CdCobranca", cdCobranca);
    }

    /** The ride is over (status 6). */
    public synchronized void encerrar(int cdOS) {
        ordem(cdOS).put("CdStatus", ENCERRADA);
    }

    /** The base cancels the order (status 5). */
    public synchronized void cancelarPelaBase(int cdOS) {
        ordem(cdOS).put("CdStatus", CANCELADA_SEDE);
    }

    /** A message from the base in the order's chat. */
    public synchronized void escreverChat(int cdOS, String texto) {
        chat(ordem(cdOS)).add(mensagem("SEDE", texto, ""));
    }

    /** The cooperative takes app versions from this one on (a newer release). */
    public synchronized void versaoMinima(int numVersao) throws JSONException {
        dados.put("NumVersaoMinima", numVersao);
    }

    // ---------------------------------------------------------------- what a test reads

    /** The order's fields as kept (everything GravarOS2 sent, status, car, value, rating...), or null. */
    public synchronized Map<String, String> os(int cdOS) {
        return ordens.containsKey(cdOS) ? new LinkedHashMap<>(ordens.get(cdOS)) : null;
    }

    /** The order recorded last, or null. */
    public synchronized Map<String, String> ultimaOS() {
        Map<String, String> ultima = null;
        for (Map<String, String> os : ordens.values()) {
            ultima = os;
        }
        return ultima == null ? null : new LinkedHashMap<>(ultima);
    }

    /** The order's chat, {DtChat, CdUsuario, TxtMsg, IndSentido} each. */
    public synchronized List<Map<String, String>> chat(int cdOS) {
        return ordens.containsKey(cdOS) ? new ArrayList<>(chat(ordens.get(cdOS))) : List.of();
    }

    /** The mail sent, {Para, Assunto, Texto} each. */
    public synchronized List<Map<String, String>> caixaSaida() {
        return new ArrayList<>(caixaSaida);
    }

    /** The client with that e-mail (CdCliente, NomCliente, NumTelefone, TxtEmail, TxtSenha, ...), or null. */
    public synchronized Map<String, String> cliente(String email) {
        Map<String, String> c = clienteEmail(email);
        return c == null ? null : new LinkedHashMap<>(c);
    }
}
