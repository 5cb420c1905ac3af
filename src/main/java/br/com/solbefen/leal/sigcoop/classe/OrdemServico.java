/*
 * Holds the data of one record, identified by CdOS and NumAno, as string fields, and exchanges it
 * with a .NET SOAP web service through ksoap2. Callers either fill fields through setters and call
 * Gravar or GravarCC, or pass explicit arguments to GravarAlterarValor, GravarAvaliacao or
 * Cancelar; the two-argument constructor instead loads a record at once through the private
 * Consultar. Every remote method takes the same path: it builds a SoapObject of string
 * PropertyInfo parameters, wraps it in a SOAP 1.1 envelope, posts it synchronously and reads back
 * a single string. That string is either "-1" or, for four of the six methods, a JSON object whose
 * keys are copied into fields. No remote method returns a value or throws; each reports its
 * outcome only through CdResp, so callers must read getCdResp after each call and before the next
 * call overwrites it.
 */
package br.com.solbefen.leal.sigcoop.classe;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Nothing synchronizes access to the fields, and every remote call writes into the same CdResp and
 * result fields, so the outcome of one call on an instance can be replaced by another call on that
 * instance.
 */
public class OrdemServico {
    /**
     * All data is kept as strings, exactly as the caller set it or as the JSON reply held it;
     * nothing here parses dates, times, numbers or coordinates, so their formats are whatever the
     * caller and the service agree on.
     */
    private String DtCorrida, HrCorrida, CdCliente, CdOS, NumAno, TxtEndereco, TxtComplEndereco;
    /**
     * NumNota and TxtSugestao are only stored through their setters and read back; no remote
     * method in this class sends or fills these two fields.
     */
    private String NumNota, TxtSugestao, NomOrigem, NomDestino, CdCobranca, CdPerfil, NumDocumento;
    private String CdSeguranca, DtValidade, NumLatitude, NumLongitude, NumLatitudeDestino, NumLongitudeDestino;
    /**
     * CdResp is the outcome of the last remote call: "-1" for any failure or for the service's own
     * "-1", "1" after a successful Gravar or Consultar, and the service's own value after the
     * other calls.
     */
    private String TxtObs, CdEmpresa, TxtSenha, CdResp, TxtSenhaVoucher, TxtMsgErro, VlOS, CdStatus, CdVTR;
    private String TxtFoto, NumViatura, NomPrimeiro, NumTelefone, TxtPlaca, NumAutorizacao, TxtMarcaModelo;
    /**
     * These boxed Booleans stay null until a successful Consultar sets them, so unboxing them
     * before that throws NullPointerException.
     */
    private Boolean IndNaoAutorizado, IndEmbarque;
    // URL do WebService
    private static final String NAMESPACE = "http://webservice.example/ws/";
    /**
     * Both constants are used by every remote method: the SOAPAction header is NAMESPACE followed
     * by the operation name, and every request is posted to URL.
     */
    private static final String URL = "http://webservice.example/ws/WebServiceTaxi.asmx";

    public String getTxtPlaca() {
        return TxtPlaca;
    }

    public void setTxtPlaca(String txtPlaca) {
        TxtPlaca = txtPlaca;
    }

    public String getTxtMarcaModelo() {
        return TxtMarcaModelo;
    }

    public void setTxtMarcaModelo(String txtMarcaModelo) {
        TxtMarcaModelo = txtMarcaModelo;
    }

    public String getCdCliente() {
        return CdCliente;
    }

    public String getCdOS() {
        return CdOS;
    }

    public void setCdOS(String cdOS) {
        CdOS = cdOS;
    }

    public void setNumAno(String numAno) {
        NumAno = numAno;
    }

    public String getNumAno() {
        return NumAno;
    }

    public String getDtCorrida() {
        return DtCorrida;
    }

    public void setDtCorrida(String dtCorrida) {
        DtCorrida = dtCorrida;
    }

    public String getHrCorrida() {
        return HrCorrida;
    }

    public void setHrCorrida(String hrCorrida) {
        HrCorrida = hrCorrida;
    }

    public String getTxtEndereco() {
        return TxtEndereco;
    }

    public void setTxtEndereco(String txtEndereco) {
        TxtEndereco = txtEndereco;
    }

    public String getTxtComplEndereco() {
        return TxtComplEndereco;
    }

    public void setTxtComplEndereco(String txtComplEndereco) {
        TxtComplEndereco = txtComplEndereco;
    }

    public String getNomOrigem() {
        return NomOrigem;
    }

    public void setNomOrigem(String nomOrigem) {
        NomOrigem = nomOrigem;
    }

    public String getNomDestino() {
        return NomDestino;
    }

    public void setNomDestino(String nomDestino) {
        NomDestino = nomDestino;
    }

    public String getCdCobranca() {
        return CdCobranca;
    }

    public void setCdCobranca(String cdCobranca) {
        CdCobranca = cdCobranca;
    }

    public String getCdPerfil() {
        return CdPerfil;
    }

    public void setCdPerfil(String cdPerfil) {
        CdPerfil = cdPerfil;
    }

    public String getNumDocumento() {
        return NumDocumento;
    }

    public void setNumDocumento(String numDocumento) {
        NumDocumento = numDocumento;
    }

    public String getCdSeguranca() {
        return CdSeguranca;
    }

    public void setCdSeguranca(String cdSeguranca) {
        CdSeguranca = cdSeguranca;
    }

    public String getDtValidade() {
        return DtValidade;
    }

    public void setDtValidade(String dtValidade) {
        DtValidade = dtValidade;
    }

    public String getNumLatitude() {
        return NumLatitude;
    }

    public void setNumLatitude(String numLatitude) {
        NumLatitude = numLatitude;
    }

    public String getNumLongitude() {
        return NumLongitude;
    }

    public void setNumLongitude(String numLongitude) {
        NumLongitude = numLongitude;
    }

    public String getNumLatitudeDestino() {
        return NumLatitudeDestino;
    }

    public void setNumLatitudeDestino(String numLatitudeDestino) {
        NumLatitudeDestino = numLatitudeDestino;
    }

    public String getNumLongitudeDestino() {
        return NumLongitudeDestino;
    }

    public void setNumLongitudeDestino(String numLongitudeDestino) {
        NumLongitudeDestino = numLongitudeDestino;
    }

    public String getTxtObs() {
        return TxtObs;
    }

    public void setTxtObs(String txtObs) {
        TxtObs = txtObs;
    }

    public String getCdEmpresa() {
        return CdEmpresa;
    }

    public void setCdEmpresa(String cdEmpresa) {
        CdEmpresa = cdEmpresa;
    }

    public String getTxtSenha() {
        return TxtSenha;
    }

    public void setTxtSenha(String txtSenha) {
        TxtSenha = txtSenha;
    }

    /**
     * Only the remote methods set this field. Read it right after the call whose result you need,
     * because the next remote call replaces it.
     */
    public String getCdResp() {
        return CdResp;
    }

    /**
     * Set from the JSON reply by Gravar, GravarCC and GravarAlterarValor; a "-1" reply or an
     * exception leaves the previous message in place.
     */
    public String getTxtMsgErro() {
        return TxtMsgErro;
    }

    public String getTxtSenhaVoucher() {
        return TxtSenhaVoucher;
    }

    public String getVlOS() {
        return VlOS;
    }

    public String getCdStatus() {
        return CdStatus;
    }

    public String getCdVTR() {
        return CdVTR;
    }

    public String getTxtFoto() {
        return TxtFoto;
    }

    public String getNumViatura() {
        return NumViatura;
    }

    public String getNomPrimeiro() {
        return NomPrimeiro;
    }

    public String getNumAutorizacao() {
        return NumAutorizacao;
    }

    public Boolean getIndNaoAutorizado() {
        return IndNaoAutorizado;
    }

    public Boolean getIndEmbarque() {
        return IndEmbarque;
    }

    public String getNumNota() {
        return NumNota;
    }

    public String getTxtSugestao() {
        return TxtSugestao;
    }

    public void setNumNota(String numNota) {
        NumNota = numNota;
    }

    public void setTxtSugestao(String txtSugestao) {
        TxtSugestao = txtSugestao;
    }

    public String getNumTelefone() {
        return NumTelefone;
    }

    /**
     * Writes NumTelefone, the same field that getNumTelefone returns and that a successful
     * Consultar overwrites.
     */
    public void setTelefoneVTR(String numTelefone) {
        NumTelefone = numTelefone;
    }

    /**
     * Every other field stays null. Gravar sends whatever the fields hold, so set the others
     * before calling it.
     */
    public OrdemServico(String cdCliente) {
        this.CdCliente = cdCliente;
    }

    /**
     * For callers that fill the fields through setters or that only use the methods taking
     * explicit arguments.
     */
    public OrdemServico() {

    }

    public OrdemServico(String cdOS, String numAno) {
        this.CdOS = cdOS;
        this.NumAno = numAno;
        // Runs the blocking Consultar inside the constructor, so building this object costs a
        // network round trip. A failed lookup still yields an object, with only CdOS, NumAno and
        // CdResp set, so check getCdResp afterwards.
        Consultar();
    }

    /**
     * Sends nineteen caller-filled fields to the GravarOS2 operation. On success it replaces CdOS
     * and NumAno with the values in the reply, so later calls such as GravarCC target the record
     * the reply names.
     */
    public void Gravar() {
        // declaração das variáveis
        final String METHOD_NAME = "GravarOS2";
        // Built the same way in every remote method, so METHOD_NAME sets both the request element
        // name and the SOAPAction header.
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Seta parâmetros
            final PropertyInfo pIDtCorrida = new PropertyInfo();
            // Each PropertyInfo becomes a child element of the request, named by setName; these
            // names are what the service receives, so they must match its parameter names.
            pIDtCorrida.setName("DtCorrida");
            pIDtCorrida.setType(String.class);
            pIDtCorrida.setValue(DtCorrida);
            request.addProperty(pIDtCorrida);

            final PropertyInfo pIHrCorrida = new PropertyInfo();
            pIHrCorrida.setName("HrCorrida");
            pIHrCorrida.setType(String.class);
            pIHrCorrida.setValue(HrCorrida);
            request.addProperty(pIHrCorrida);

            final PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.setName("CdCliente");
            pICdCliente.setType(String.class);
            pICdCliente.setValue(CdCliente);
            request.addProperty(pICdCliente);

            final PropertyInfo pITxtEndereco = new PropertyInfo();
            pITxtEndereco.setName("TxtEndereco");
            pITxtEndereco.setType(String.class);
            pITxtEndereco.setValue(TxtEndereco);
            request.addProperty(pITxtEndereco);

            final PropertyInfo pITxtComplEndereco = new PropertyInfo();
            pITxtComplEndereco.setName("TxtComplEndereco");
            pITxtComplEndereco.setType(String.class);
            pITxtComplEndereco.setValue(TxtComplEndereco);
            request.addProperty(pITxtComplEndereco);

            final PropertyInfo pINomOrigem = new PropertyInfo();
            pINomOrigem.setName("NomOrigem");
            pINomOrigem.setType(String.class);
            pINomOrigem.setValue(NomOrigem);
            request.addProperty(pINomOrigem);

            final PropertyInfo pINomDestino = new PropertyInfo();
            pINomDestino.setName("NomDestino");
            pINomDestino.setType(String.class);
            pINomDestino.setValue(NomDestino);
            request.addProperty(pINomDestino);

            final PropertyInfo pICdCobranca = new PropertyInfo();
            pICdCobranca.setName("CdCobranca");
            pICdCobranca.setType(String.class);
            pICdCobranca.setValue(CdCobranca);
            request.addProperty(pICdCobranca);

            final PropertyInfo pICdPercil = new PropertyInfo();
            pICdPercil.setName("CdPerfil");
            pICdPercil.setType(String.class);
            pICdPercil.setValue(CdPerfil);
            request.addProperty(pICdPercil);

            final PropertyInfo pINumDocumento = new PropertyInfo();
            pINumDocumento.setName("NumDocumento");
            pINumDocumento.setType(String.class);
            pINumDocumento.setValue(NumDocumento);
            request.addProperty(pINumDocumento);

            final PropertyInfo pICdSeguranca = new PropertyInfo();
            pICdSeguranca.setName("CdSeguranca");
            pICdSeguranca.setType(String.class);
            pICdSeguranca.setValue(CdSeguranca);
            request.addProperty(pICdSeguranca);

            final PropertyInfo pIDtValidade = new PropertyInfo();
            pIDtValidade.setName("DtValidade");
            pIDtValidade.setType(String.class);
            pIDtValidade.setValue(DtValidade);
            request.addProperty(pIDtValidade);

            final PropertyInfo pINumLatitude = new PropertyInfo();
            pINumLatitude.setName("NumLatitude");
            pINumLatitude.setType(String.class);
            pINumLatitude.setValue(NumLatitude);
            request.addProperty(pINumLatitude);

            final PropertyInfo pINumLongitude = new PropertyInfo();
            pINumLongitude.setName("NumLongitude");
            pINumLongitude.setType(String.class);
            pINumLongitude.setValue(NumLongitude);
            request.addProperty(pINumLongitude);

            final PropertyInfo pINumLatitudeDestino = new PropertyInfo();
            pINumLatitudeDestino.setName("NumLatitudeDestino");
            pINumLatitudeDestino.setType(String.class);
            pINumLatitudeDestino.setValue(NumLatitudeDestino);
            request.addProperty(pINumLatitudeDestino);

            final PropertyInfo pINumLongitudeDestino = new PropertyInfo();
            pINumLongitudeDestino.setName("NumLongitudeDestino");
            pINumLongitudeDestino.setType(String.class);
            pINumLongitudeDestino.setValue(NumLongitudeDestino);
            request.addProperty(pINumLongitudeDestino);

            final PropertyInfo pITxtObs = new PropertyInfo();
            pITxtObs.setName("TxtObs");
            pITxtObs.setType(String.class);
            pITxtObs.setValue(TxtObs);
            request.addProperty(pITxtObs);

            final PropertyInfo pICdEmpresa = new PropertyInfo();
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(String.class);
            pICdEmpresa.setValue(CdEmpresa);
            request.addProperty(pICdEmpresa);

            final PropertyInfo pITxtSenha = new PropertyInfo();
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(String.class);
            pITxtSenha.setValue(TxtSenha);
            request.addProperty(pITxtSenha);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Switches ksoap2 to its .NET-compatible serialization, which every method in this
            // class uses for this service.
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // Define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            // Replaces the XML declaration written before each request with one that names UTF-8.
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            // Synchronous: blocks the calling thread until the reply arrives or the transport
            // throws, and any such failure ends in the catch below.
            http.call(SOAP_ACTION, envelope);

            // Retorno
            final String Resp = ((SoapPrimitive) envelope.getResponse()).toString();

            // The service signals failure with the plain string "-1"; any other reply is parsed as
            // JSON. For example, {"CdOS":"15","NumAno":"7","TxtSenhaVoucher":"ab","TxtMsgErro":""}
            // sets CdOS to "15" and NumAno to "7".
            if (!Resp.equals("-1")) {
                // Set before parsing, so a malformed reply or a missing key still ends as "-1"
                // through the catch. Fields already assigned from earlier keys keep their new
                // values.
                this.CdResp = "1";
                JSONObject json = new JSONObject(Resp);
                this.CdOS = json.getString("CdOS");
                this.NumAno = json.getString("NumAno");
                this.TxtSenhaVoucher = json.getString("TxtSenhaVoucher");
                this.TxtMsgErro = json.getString("TxtMsgErro");
            } else {
                this.CdResp = Resp;
            }
        } catch (final Exception e) {
            // Transport errors, a reply that is not a SoapPrimitive (ClassCastException) and JSON
            // errors all end as "-1", the same value as the service's own "-1". The exception
            // itself is discarded.
            this.CdResp = "-1";
        }
    }

    /**
     * Sends six fields to GravarCC and takes CdOS and NumAno from this object, so they must
     * already name the target record, for example from a successful Gravar, from the two-argument
     * constructor or from setCdOS and setNumAno. Unlike Gravar, it takes CdResp from the reply's
     * own CdResp key instead of fixing it to "1".
     */
    public void GravarCC() {
        // declaração das variáveis
        final String METHOD_NAME = "GravarCC";
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // seta parâmetros
            final PropertyInfo pICdOS = new PropertyInfo();
            pICdOS.setName("CdOS");
            pICdOS.setType(String.class);
            pICdOS.setValue(CdOS);
            request.addProperty(pICdOS);

            final PropertyInfo pINumAno = new PropertyInfo();
            pINumAno.setName("NumAno");
            pINumAno.setType(String.class);
            pINumAno.setValue(NumAno);
            request.addProperty(pINumAno);

            final PropertyInfo pICdCobranca = new PropertyInfo();
            pICdCobranca.setName("CdCobranca");
            pICdCobranca.setType(String.class);
            pICdCobranca.setValue(CdCobranca);
            request.addProperty(pICdCobranca);

            final PropertyInfo pINumDocumento = new PropertyInfo();
            pINumDocumento.setName("NumDocumento");
            pINumDocumento.setType(String.class);
            pINumDocumento.setValue(NumDocumento);
            request.addProperty(pINumDocumento);

            final PropertyInfo pICdSeguranca = new PropertyInfo();
            pICdSeguranca.setName("CdSeguranca");
            pICdSeguranca.setType(String.class);
            pICdSeguranca.setValue(CdSeguranca);
            request.addProperty(pICdSeguranca);

            final PropertyInfo pIDtValidade = new PropertyInfo();
            pIDtValidade.setName("DtValidade");
            pIDtValidade.setType(String.class);
            pIDtValidade.setValue(DtValidade);
            request.addProperty(pIDtValidade);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            // Retorno
            final SoapPrimitive s = (SoapPrimitive) envelope.getResponse();

            final String Resp = s.toString();

            // A JSON reply without a CdResp or TxtMsgErro key throws JSONException and ends as
            // "-1" in the catch.
            if (!Resp.equals("-1")) {
                JSONObject json = new JSONObject(Resp);
                this.CdResp = json.getString("CdResp");
                this.TxtMsgErro = json.getString("TxtMsgErro");
            } else {
                this.CdResp = Resp;
            }
        } catch (final Exception e) {
            this.CdResp = "-1";
        }
    }

    /**
     * The parameters CdOS and NumAno shadow the fields of the same names, so the record targeted
     * is the one given in the arguments, and this object's own CdOS and NumAno are neither read
     * nor changed. Only CdResp and, for a JSON reply, TxtMsgErro are updated.
     */
    public void GravarAlterarValor(String CdOS, String NumAno, String VlCorrida) {
        // declaração das variáveis
        final String METHOD_NAME = "GravarAlterarValor";
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // seta parâmetros
            final PropertyInfo pICdOS = new PropertyInfo();
            pICdOS.setName("CdOS");
            pICdOS.setType(String.class);
            pICdOS.setValue(CdOS);
            request.addProperty(pICdOS);

            final PropertyInfo pINumAno = new PropertyInfo();
            pINumAno.setName("NumAno");
            pINumAno.setType(String.class);
            pINumAno.setValue(NumAno);
            request.addProperty(pINumAno);

            final PropertyInfo pIVlCorrida = new PropertyInfo();
            pIVlCorrida.setName("VlCorrida");
            pIVlCorrida.setType(String.class);
            // VlCorrida is sent exactly as the caller's string; no decimal separator is converted
            // here, unlike the coordinates in Consultar.
            pIVlCorrida.setValue(VlCorrida);
            request.addProperty(pIVlCorrida);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            // Retorno
            final SoapPrimitive s = (SoapPrimitive) envelope.getResponse();

            final String Resp = s.toString();

            if (!Resp.equals("-1")) {
                JSONObject json = new JSONObject(Resp);
                this.CdResp = json.getString("CdResp");
                this.TxtMsgErro = json.getString("TxtMsgErro");
            } else {
                this.CdResp = Resp;
            }
        } catch (final Exception e) {
            this.CdResp = "-1";
        }
    }

    /**
     * Sends the two ratings and the suggestion as given, to the operation GravarAvaliacao1. The
     * TxtSugestao parameter shadows the field, so neither that field nor NumNota is sent or
     * updated.
     */
    public void GravarAvaliacao(String CdOS, String NumAno, String NumNotaMotorista, String NumNotaVeiculo, String TxtSugestao) {
        // declaração das variáveis
        final String METHOD_NAME = "GravarAvaliacao1";
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // seta parâmetros
            final PropertyInfo pICdOS = new PropertyInfo();
            pICdOS.setName("CdOS");
            pICdOS.setType(String.class);
            pICdOS.setValue(CdOS);
            request.addProperty(pICdOS);

            final PropertyInfo pINumAno = new PropertyInfo();
            pINumAno.setName("NumAno");
            pINumAno.setType(String.class);
            pINumAno.setValue(NumAno);
            request.addProperty(pINumAno);

            final PropertyInfo pINumNotaMotorista = new PropertyInfo();
            pINumNotaMotorista.setName("NumNotaMotorista");
            pINumNotaMotorista.setType(String.class);
            pINumNotaMotorista.setValue(NumNotaMotorista);
            request.addProperty(pINumNotaMotorista);

            final PropertyInfo pINumNotaVeiculo = new PropertyInfo();
            pINumNotaVeiculo.setName("NumNotaVeiculo");
            pINumNotaVeiculo.setType(String.class);
            pINumNotaVeiculo.setValue(NumNotaVeiculo);
            request.addProperty(pINumNotaVeiculo);

            final PropertyInfo pITxtSugestao = new PropertyInfo();
            pITxtSugestao.setName("TxtSugestao");
            pITxtSugestao.setType(String.class);
            pITxtSugestao.setValue(TxtSugestao);
            request.addProperty(pITxtSugestao);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            // Retorno
            final SoapPrimitive s = (SoapPrimitive) envelope.getResponse();

            // The reply is not parsed as JSON here: CdResp holds the service's raw string, so any
            // value other than "-1" means whatever the service returns.
            this.CdResp = s.toString();
        } catch (final Exception e) {
            this.CdResp = "-1";
        }
    }

    /**
     * As in GravarAlterarValor, the arguments shadow the fields, so this can cancel a record other
     * than the one this object holds, and no field except CdResp changes.
     */
    public void Cancelar(String CdOS, String NumAno) {
        // declaração das variáveis
        final String METHOD_NAME = "CancelarOS";
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // seta parâmetros
            final PropertyInfo pICdOS = new PropertyInfo();
            pICdOS.setName("CdOS");
            pICdOS.setType(String.class);
            pICdOS.setValue(CdOS);
            request.addProperty(pICdOS);

            final PropertyInfo pINumAno = new PropertyInfo();
            pINumAno.setName("NumAno");
            pINumAno.setType(String.class);
            pINumAno.setValue(NumAno);
            request.addProperty(pINumAno);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            // Retorno
            final SoapPrimitive s = (SoapPrimitive) envelope.getResponse();

            // Stores the raw reply, as GravarAvaliacao does, so a failed call and the service's
            // "-1" both read as "-1".
            this.CdResp = s.toString();

        } catch (final Exception e) {
            this.CdResp = "-1";
        }
    }

    /**
     * Called only from the two-argument constructor, after CdOS and NumAno are set. On success it
     * fills the result fields and overwrites NumLatitude, NumLongitude, CdCobranca, NumDocumento,
     * TxtPlaca and TxtMarcaModelo with the service's values.
     */
    private void Consultar() {
        // declaração das variáveis
        final String METHOD_NAME = "ConsultarOS";
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        try {
            // Cria objeto SoapObject para passar para o HttpTransportSE
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // seta parâmetros
            final PropertyInfo pICdOS = new PropertyInfo();
            pICdOS.setName("CdOS");
            pICdOS.setType(String.class);
            pICdOS.setValue(CdOS);
            request.addProperty(pICdOS);

            final PropertyInfo pINumAno = new PropertyInfo();
            pINumAno.setName("NumAno");
            pINumAno.setType(String.class);
            pINumAno.setValue(NumAno);
            request.addProperty(pINumAno);

            // Cria o envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            // define a saida
            envelope.setOutputSoapObject(request);
            final HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            // Retorno
            final SoapPrimitive s = (SoapPrimitive) envelope.getResponse();

            final String Resp = s.toString();

            // Keys are read one at a time, so a missing key stops the copy partway: earlier fields
            // keep their new values, later fields keep their old ones, and CdResp becomes "-1".
            if (!Resp.equals("-1")) {
                JSONObject json = new JSONObject(Resp);
                this.CdVTR = json.getString("CdVTR");
                this.TxtFoto = json.getString("TxtFoto");
                this.NomPrimeiro = json.getString("NomPrimeiro");
                this.NumTelefone = json.getString("NumTelefone");
                this.NumViatura = json.getString("NumViatura");
                this.TxtPlaca = json.getString("TxtPlaca");
                this.TxtMarcaModelo = json.getString("TxtMarcaModelo");
                // Turns a comma decimal separator into a dot, so "-23,55" becomes "-23.55"; the
                // character class matches every comma in the string, and a value that already uses
                // a dot is left unchanged.
                this.NumLatitude = json.getString("NumLatitude").replaceAll("[,]", ".");
                this.NumLongitude = json.getString("NumLongitude").replaceAll("[,]", ".");
                this.CdStatus = json.getString("CdStatus");
                this.CdCobranca = json.getString("CdCobranca");
                this.TxtSenhaVoucher = json.getString("TxtSenhaVoucher");
                this.NumDocumento = json.getString("NumDocumento");
                this.NumAutorizacao = json.getString("NumAutorizacao");
                // org.json's getBoolean throws unless the value is a boolean or the string "true"
                // or "false", which ends the lookup as "-1".
                this.IndNaoAutorizado = json.getBoolean("IndNaoAutorizado");
                this.IndEmbarque = json.getBoolean("IndEmbarque");
                this.VlOS = json.getString("VlOS");
                // Set only after every key has been read, so "1" means the whole reply was copied.
                this.CdResp = "1";
            } else {
                // For the service's "-1", no field except CdResp changes, so on a freshly
                // constructed object the result getters still return null.
                this.CdResp = Resp;
            }

        } catch (final Exception e) {
            // A network failure during construction ends here as well; the object is still built,
            // and only CdResp reports the failure.
            this.CdResp = "-1";
        }
    }
}
