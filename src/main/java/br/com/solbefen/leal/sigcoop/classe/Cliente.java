/*
 * Holds one client's data and calls a SOAP web service with ksoap2 to log in, look up, save,
 * change the password, send an email and fetch lists of orders. Every remote call follows the same
 * path: build a request from fields or arguments, wrap it in a SOAP 1.1 envelope, post it to URL,
 * then read the reply as a single string. Results come back through fields, not return values:
 * CdResp holds status, CdCliente holds the client code and VetOS holds the order arrays. The
 * four-argument constructor makes the login call itself and blocks on HTTP, so on Android it
 * belongs on a background thread. CdCliente must be set, by login, Consultar, Gravar, a
 * constructor or the setter, before AlterarSenha or any MontarOS method.
 */
package br.com.solbefen.leal.sigcoop.classe;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Cliente {
    /**
     * Every SOAP_ACTION below is this namespace followed by the method name, so both must stay in
     * step with the service.
     */
    private static final String NAMESPACE = "http://webservice.example/ws/";
    /**
     * Shared endpoint; each call builds a fresh HttpTransportSE on it, so no connection state
     * carries over between calls.
     */
    private static final String URL = "http://webservice.example/ws/WebServiceTaxi.asmx";
    /**
     * Filled by the login reply, by Consultar and by Gravar, and sent by AlterarSenha, Gravar and
     * the MontarOS calls.
     */
    private String CdCliente;
    private String Email;
    /**
     * Sent as TxtSenha by both login and Gravar.
     */
    private String Passwork;
    private String NmPrimeiro;
    private String NumTelefone;
    /**
     * Set only by the login constructor and sent only with the login request.
     */
    private String NumVresao;
    private String TxtVersao;
    // Retorno
    private String DtConfirmacao;
    private String CdOS;
    private String NumAno;
    private String CdStatus;
    private String CdCobranca;
    /**
     * Status text whose meaning depends on the last call: "0" for a failed login, "-1" for other
     * failures, "1" after a MontarOS call that filled VetOS, or the service's raw reply for
     * EnviarEmail and AlterarSenha.
     */
    private String CdResp;
    private String CdPerfil;
    private String TxtSenhaVoucher;
    private String NumLatitude;
    private String NumLongitude;
    private String NumLatitudeDestino;
    private String NumLongitudeDestino;
    /**
     * These values are kept as the strings the service sent; nothing here parses them as numbers.
     */
    private String NumBand;
    private String VlBand;
    private String VlEmbarque;
    private String VlMinCorrida;
    private String VlMinParada;
    private String VlMinimo;
    private String VlViagem;
    private String VlExecutivo;
    private String VlUtilitario;
    private String TxtPromocao;
    private String TxtSubPromocao1;
    private String TxtSubPromocao2;
    private String TxPromocao1;
    private String TxPromocao2;
    /**
     * Replaced by each MontarOS call, set to null when the service answers "-1", and left
     * untouched when the call throws.
     */
    private JSONArray VetOS;

    public String getCdCliente() {
        return CdCliente;
    }
    public void setCdCliente(String cdCliente) { CdCliente = cdCliente; }
    public String getPasswork() {
        return Passwork;
    }
    public void setPasswork(String passwork) {
        Passwork = passwork;
    }
    public String getNmPrimeiro() {
        return NmPrimeiro;
    }
    public void setNmPrimeiro(String nmPrimeiro) {
        NmPrimeiro = nmPrimeiro;
    }
    public String getNumTelefone() {
        return NumTelefone;
    }
    public void setNumTelefone(String numTelefone) {
        NumTelefone = numTelefone;
    }
    public String getEmail() {
        return Email;
    }
    public void setEmail(String email) {
        Email = email;
    }
    public String getCdResp() {
        return CdResp;
    }
    public String getCdOS() {
        return CdOS;
    }
    public String getNumAno() {
        return NumAno;
    }
    public String getCdStatus() {
        return CdStatus;
    }
    /**
     * Besides returning the value, this getter writes null back into the field, so the text "null"
     * does not survive the first read.
     */
    public String getDtConfirmacao() {
        // JSON null arrives as the text "null"
        if ("null".equals(DtConfirmacao)){
            DtConfirmacao = null;
        }
        return DtConfirmacao;
    }
    public void setDtConfirmacao(String dtConfirmacao){
        DtConfirmacao = dtConfirmacao;
    }
    public String getCdCobranca() {
        return CdCobranca;
    }
    public String getCdPerfil() {
        return CdPerfil;
    }
    public void setCdPerfil(String cdPerfil){
        CdPerfil = cdPerfil;
    }
    public String getTxtSenhaVoucher() {
        return TxtSenhaVoucher;
    }
    public String getNumLatitude() {
        return NumLatitude;
    }
    public String getNumLongitude() {
        return NumLongitude;
    }
    public String getNumLatitudeDestino() {
        return NumLatitudeDestino;
    }
    public String getNumLongitudeDestino() {
        return NumLongitudeDestino;
    }
    public String getNumBand() {
        return NumBand;
    }
    public String getVlBand() {
        return VlBand;
    }
    public String getVlEmbarque() {
        return VlEmbarque;
    }
    public String getVlMinCorrida() {
        return VlMinCorrida;
    }
    public String getVlMinParada() {
        return VlMinParada;
    }
    public String getVlMinimo() {
        return VlMinimo;
    }
    public String getVlViagem() {
        return VlViagem;
    }
    public String getVlExecutivo() {
        return VlExecutivo;
    }
    public String getVlUtilitario() {
        return VlUtilitario;
    }
    public String getTxtPromocao() {
        return TxtPromocao;
    }
    public String getTxtSubPromocao1() {
        return TxtSubPromocao1;
    }
    public String getTxtSubPromocao2() {
        return TxtSubPromocao2;
    }
    public String getTxPromocao1() {
        return TxPromocao1;
    }
    public String getTxPromocao2() {
        return TxPromocao2;
    }
    public JSONArray getVetOS() { return VetOS; }

    /**
     * Runs the login call right away; the caller learns the outcome only by reading CdResp and the
     * other getters afterwards.
     */
    public Cliente(String email, String passwork, String numversao, String txtversao){
        this.Email = email;
        this.Passwork = passwork;
        this.NumVresao = numversao;
        this.TxtVersao = txtversao;
        ValidaLogin();
    }
    /**
     * Makes no network call; suits callers that already know the client code and go straight to
     * AlterarSenha or a MontarOS call.
     */
    public Cliente(String cdCodigo){
        this.CdCliente = cdCodigo;
    }
    /**
     * All fields stay null until setters, Consultar or Gravar fill them.
     */
    public Cliente(){
    }

    /**
     * Sends email, password and both version values, and expects a JSON object text back whose
     * keys are copied one by one into the fields.
     */
    private void ValidaLogin(){
        final String METHOD_NAME = "LoginCliente1";
        final String SOAP_ACTION = "http://webservice.example/ws/LoginCliente1";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pIEmail = new PropertyInfo();
            pIEmail.name = "TxtEmail";
            pIEmail.type = PropertyInfo.STRING_CLASS;
            pIEmail.setValue(this.Email);
            request.addProperty(pIEmail);
            PropertyInfo pITxtSenha = new PropertyInfo();
            pITxtSenha.name = "TxtSenha";
            pITxtSenha.type = PropertyInfo.STRING_CLASS;
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);
            PropertyInfo pINumVersao = new PropertyInfo();
            pINumVersao.name = "NumVersao";
            pINumVersao.type = PropertyInfo.STRING_CLASS;
            pINumVersao.setValue(this.NumVresao);
            request.addProperty(pINumVersao);
            PropertyInfo pITxtVersao = new PropertyInfo();
            pITxtVersao.name = "TxtVersao";
            pITxtVersao.type = PropertyInfo.STRING_CLASS;
            pITxtVersao.setValue(this.TxtVersao);
            request.addProperty(pITxtVersao);

            // dotNet set to true makes ksoap2 encode the parameters the way an ASP.NET service
            // expects; bodyOut and setOutputSoapObject both point at the same request.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            // Every call sends this XML declaration so the request body is declared as UTF-8.
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            // If the response is a complex object rather than a primitive, this cast throws and
            // the catch below sets CdResp to "0".
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();
            if (!TextUtils.isEmpty(Resp))
            {
                // getString throws when a key is absent, and the catch then sets CdResp to "0";
                // fields assigned before the missing key keep their new values. For example, a
                // reply lacking "CdPerfil" overwrites CdOS through CdCobranca and then leaves
                // CdResp as "0".
                JSONObject json = new JSONObject(Resp);
                this.CdOS 					= json.getString("CdOS");
                this.NumAno 				= json.getString("NumAno");
                this.DtConfirmacao 			= json.getString("DtConfirmacao");
                this.CdCliente 		        = json.getString("CdCliente");
                this.NmPrimeiro 	   	    = json.getString("NomCliente");
                this.NumTelefone   	        = json.getString("NumTelefone");
                this.CdStatus  	            = json.getString("CdStatus");
                this.CdCobranca 		    = json.getString("CdCobranca");
                this.CdPerfil 				= json.getString("CdPerfil");
                this.TxtSenhaVoucher        = json.getString("TxtSenhaVoucher");
                this.NumLatitude    	    = json.getString("NumLatitude");
                this.NumLongitude 		    = json.getString("NumLongitude");
                this.NumLatitudeDestino 	= json.getString("NumLatitudeDestino");
                this.NumLongitudeDestino    = json.getString("NumLongitudeDestino");
                this.NumBand   	            = json.getString("NumBand");
                this.VlBand 	   	        = json.getString("VlBand");
                this.VlEmbarque   	        = json.getString("VlEmbarque");
                this.VlMinCorrida  	        = json.getString("VlMinCorrida");
                this.VlMinParada 		    = json.getString("VlMinParada");
                this.VlMinimo 				= json.getString("VlMinimo");
                this.VlViagem   	        = json.getString("VlViagem");
                this.VlExecutivo   	        = json.getString("VlExecutivo");
                this.VlUtilitario 		    = json.getString("VlUtilitario");
                this.TxtPromocao 			= json.getString("TxtPromocao");
                this.TxtSubPromocao1   	    = json.getString("TxtSubPromocao1");
                this.TxtSubPromocao2 		= json.getString("TxtSubPromocao2");
                this.TxPromocao1 		    = json.getString("TxPromocao1");
                this.TxPromocao2 		    = json.getString("TxPromocao2");
                // CdResp is read last, so it holds the service's own code only when every earlier
                // key was present.
                this.CdResp 				= json.getString("CdResp");
            }
            else
            {
                // An empty reply yields CdResp "0", the same value an exception produces.
                if (TextUtils.isEmpty(Resp))
                {
                    this.CdResp = "0";
                }
                else
                {
                    this.CdResp = Resp;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure here, whether network, cast or JSON, gives "0", while the other calls
            // use "-1".
            this.CdResp = "0";
        }
    }
    /**
     * Uses its arguments rather than the fields, so it works on an instance made with the
     * no-argument constructor; the raw reply goes into CdResp.
     */
    public void EnviarEmail(String cdCodigo, String txtEmail) {
        final String METHOD_NAME = "EnviarEmail";
        final String SOAP_ACTION = "http://webservice.example/ws/EnviarEmail";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(cdCodigo);
            request.addProperty(pICdCliente);
            PropertyInfo pIEmail = new PropertyInfo();
            pIEmail.name = "TxtEmail";
            pIEmail.type = PropertyInfo.STRING_CLASS;
            pIEmail.setValue(txtEmail);
            request.addProperty(pIEmail);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            // The reply text is stored as is; "-1" is also used for an exception, so the two
            // cannot be told apart from CdResp alone.
            this.CdResp = s.toString();
        }
        catch (Exception e)
        {
            this.CdResp = "-1";
        }
    }
    /**
     * Sends this.CdCliente with both passwords, so CdCliente must be set first; the Passwork field
     * is not updated here.
     */
    public void AlterarSenha(String txtSenhaAtual, String txtSenhaNova){
        final String METHOD_NAME = "AlterarSenha";
        final String SOAP_ACTION = "http://webservice.example/ws/AlterarSenha";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);
            PropertyInfo pITxtSenhaAtual = new PropertyInfo();
            pITxtSenhaAtual.name = "TxtSenhaAtual";
            pITxtSenhaAtual.type = PropertyInfo.STRING_CLASS;
            pITxtSenhaAtual.setValue(txtSenhaAtual);
            request.addProperty(pITxtSenhaAtual);
            PropertyInfo pITxtSenhaNova = new PropertyInfo();
            pITxtSenhaNova.name = "TxtSenhaNova";
            pITxtSenhaNova.type = PropertyInfo.STRING_CLASS;
            pITxtSenhaNova.setValue(txtSenhaNova);
            request.addProperty(pITxtSenhaNova);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            // Raw service reply, stored unchanged.
            this.CdResp = s.toString();
        }
        catch (Exception e)
        {
            this.CdResp = "-1";
        }
    }
    /**
     * Looks up a client by phone number; the reply becomes CdCliente, not CdResp, and on failure
     * CdCliente keeps its previous value while CdResp becomes "-1".
     */
    public void Consultar(String numTelefone) {
        final String METHOD_NAME = "ConsultarCliente";
        final String SOAP_ACTION = "http://webservice.example/ws/ConsultarCliente";
        try
        {
            // Stored before the request is built, so the phone number is kept even when the call
            // fails.
            this.NumTelefone = numTelefone;
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pINumTelefone = new PropertyInfo();
            pINumTelefone.name = "NumTelefone";
            pINumTelefone.type = PropertyInfo.STRING_CLASS;
            pINumTelefone.setValue(this.NumTelefone);
            request.addProperty(pINumTelefone);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            // On success CdResp is left as it was, so callers check CdCliente for the result.
            this.CdCliente = s.toString();
        }
        catch (Exception e)
        {
            this.CdResp = "-1";
        }
    }
    /**
     * Sends the five fields CdCliente, NmPrimeiro, NumTelefone, Email and Passwork, which must be
     * set beforehand, and stores the service's reply as the new CdCliente.
     */
    public void Gravar() {
        final String METHOD_NAME = "GravarCliente";
        final String SOAP_ACTION = "http://webservice.example/ws/GravarCliente";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);
            PropertyInfo pINmPrimeiro = new PropertyInfo();
            pINmPrimeiro.name = "NmPrimeiro";
            pINmPrimeiro.type = PropertyInfo.STRING_CLASS;
            pINmPrimeiro.setValue(this.NmPrimeiro);
            request.addProperty(pINmPrimeiro);
            PropertyInfo pINumTelefone = new PropertyInfo();
            // The parameter name here is "NumTel", while Consultar sends "NumTelefone"; each must
            // match its own service operation exactly.
            pINumTelefone.name = "NumTel";
            pINumTelefone.type = PropertyInfo.STRING_CLASS;
            pINumTelefone.setValue(this.NumTelefone);
            request.addProperty(pINumTelefone);
            PropertyInfo pIEmail = new PropertyInfo();
            pIEmail.name = "TxtEmail";
            pIEmail.type = PropertyInfo.STRING_CLASS;
            pIEmail.setValue(this.Email);
            request.addProperty(pIEmail);
            PropertyInfo pITxtSenha = new PropertyInfo();
            pITxtSenha.name = "TxtSenha";
            pITxtSenha.type = PropertyInfo.STRING_CLASS;
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            this.CdCliente = s.toString();
        }
        catch (Exception e)
        {
            // As in Consultar, an exception leaves CdCliente unchanged and reports only through
            // CdResp.
            this.CdResp = "-1";
        }
    }
    /**
     * Fetches a list for CdCliente; any reply other than "-1" is parsed as a JSON array into
     * VetOS. A reply of "[]" gives an empty VetOS with CdResp "1", while "-1" sets CdResp to "-1"
     * and clears VetOS.
     */
    public void MontarOSAnt() {
        final String METHOD_NAME = "MontarOSAnt";
        final String SOAP_ACTION = "http://webservice.example/ws/MontarOSAnt";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();
            if (!Resp.equals("-1")){
                // CdResp becomes "1" before parsing; if the text is not a valid array, the parser
                // throws, the catch resets CdResp to "-1", and VetOS keeps its old contents.
                this.CdResp = "1";
                VetOS = new JSONArray(Resp);
            } else {
                this.CdResp = Resp;
                VetOS = null;
            }
        }
        catch (Exception e)
        {
            this.CdResp = "-1";
        }
    }
    /**
     * Same request shape and result rules as MontarOSAnt, calling the MontarOSAtual operation
     * instead.
     */
    public void MontarOSAtual(){
        final String METHOD_NAME = "MontarOSAtual";
        final String SOAP_ACTION = "http://webservice.example/ws/MontarOSAtual";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();
            // A null reply string cannot reach here, because toString on the primitive yields
            // text; a cast failure above lands in the catch.
            if (!Resp.equals("-1")){
                this.CdResp = "1";
                VetOS = new JSONArray(Resp);
            } else {
                this.CdResp = Resp;
                VetOS = null;
            }
        }
        catch (Exception e)
        {
            this.CdResp = "-1";
        }
    }
    /**
     * Same contract as the other two MontarOS calls, for the MontarOSProgramada operation; it
     * alone also logs the failure.
     */
    public void MontarOSProgramada(){
        final String METHOD_NAME = "MontarOSProgramada";
        final String SOAP_ACTION = "http://webservice.example/ws/MontarOSProgramada";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pICdCliente = new PropertyInfo();
            pICdCliente.name = "CdCliente";
            pICdCliente.type = PropertyInfo.STRING_CLASS;
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            http.call(SOAP_ACTION, envelope);

            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();
            if (!Resp.equals("-1")){
                this.CdResp = "1";
                VetOS = new JSONArray(Resp);
            } else {
                this.CdResp = Resp;
                VetOS = null;
            }
        }
        catch (Exception e)
        {
            // String.valueOf turns a null exception message into "null", so Log.i is never handed
            // a null message.
            Log.i("pda", String.valueOf(e.getMessage()));
            this.CdResp = "-1";
        }
    }
}
