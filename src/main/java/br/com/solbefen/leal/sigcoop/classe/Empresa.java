/*
 * Holds one company login's credentials and what a remote SOAP service returns for it, calling
 * that service through ksoap2 from the two-argument constructor and from each public Montar,
 * Gravar and Excluir method. Each call builds its request from fields set beforehand (CdEmpresa
 * and Passwork, and for some calls CdCliente, NmUsuario or CdCC), then blocks until the HTTP
 * exchange completes. Results are written back into fields, not returned. CdResp is the status
 * that every call overwrites, and the list calls also replace VetJSON, so callers read getCdResp
 * and the data getters after one call and before starting the next.
 */
package br.com.solbefen.leal.sigcoop.classe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Empresa
{
    /**
     * Single endpoint shared by every call in this class; each method pairs it with its own
     * METHOD_NAME and SOAP_ACTION.
     */
    private static final String URL = "http://ws.example/service/WebServiceTaxi.asmx" ;
    /**
     * Namespace of every request object; each SOAP_ACTION string is this namespace followed by the
     * method name, so the two must be changed together.
     */
    private static final String NAMESPACE = "http://ws.example/service/" ;

    public String getCdCliente() {
        return CdCliente;
    }

    /**
     * Set only by the three-argument constructor and has no setter; the two voucher calls send it,
     * so on objects built another way they send null.
     */
    private String CdCliente ;
    private String CdEmpresa ;
    private String Passwork ;
    private String CdCC ;
    /**
     * Status of the latest call, null before any call. It is "1" after a reply that parsed, the
     * raw reply when it is a code the method checks for, a server-supplied value for the two write
     * calls, and "-1" on any exception.
     */
    private String CdResp ;
    /**
     * Filled only by Consultar, so it stays null unless the two-argument constructor was used and
     * its call succeeded.
     */
    private String NmEmpresa ;
    private String NmCC ;
    private String IndGestor ;
    private String NmUsuario ;
    /**
     * Written only by the Gravar and Excluir calls when their reply parses; otherwise it keeps
     * whatever an earlier call left.
     */
    private String TxtMsgErro ;
    /**
     * Replaced by the four Montar calls and set to null when the reply is "-1". An exception
     * leaves it unchanged, so it can still hold a previous call's array.
     */
    private JSONArray VetJSON ;

    //Properties
    public String getCdEmpresa() {
        return CdEmpresa;
    }

    public void setCdEmpresa(String cdEmpresa) {
        CdEmpresa = cdEmpresa;
    }

    public String getPasswork() {
        return Passwork;
    }

    public void setPasswork(String passwork) {
        Passwork = passwork;
    }

    public String getNmEmpresa() {
        return NmEmpresa;
    }

    public String getCdCC() {
        return CdCC;
    }

    public void setCdCC(String cdCC) {
        CdCC = cdCC;
    }

    public String getNmCC() {
        return NmCC;
    }

    public String getIndGestor() {
        return IndGestor;
    }

    public String getNmUsuario() {
        return NmUsuario;
    }

    public void setNmUsuario(String nmUsuario) {
        NmUsuario = nmUsuario;
    }

    public String getCdResp() {
        return CdResp;
    }

    public String getTxtMsgErro() {
        return TxtMsgErro;
    }

    public JSONArray getVetJSON() {
        return VetJSON;
    }

    //Constructors
    public Empresa(String CdEmp){
        // Stores only the code and makes no network call; set Passwork and the other inputs before
        // calling a service method.
        CdEmpresa = CdEmp ;
    }

    public Empresa(String CdCli , String CdEmpresa, String passwork) {
        // No network call here; this is the only way to set CdCliente, which the voucher calls
        // need.
        CdCliente = CdCli;
        this.CdEmpresa = CdEmpresa;
        Passwork = passwork;
    }

    public Empresa(String CdEmp , String Psw){
        CdEmpresa = CdEmp ;
        Passwork = Psw ;
        // Contacts the service during construction, so creating the object blocks; check getCdResp
        // afterwards to see whether the name fields were filled.
        Consultar();
    }

    //webService
    private void Consultar()
    {
        // Validates CdEmpresa and Passwork with the service. A reply of "0" or "-1" is stored as
        // the status, and any other reply is read as a JSON object whose four name fields are
        // copied in.
        String METHOD_NAME = "ConsultarEmpresa" ;
        String SOAP_ACTION = "http://ws.example/service/ConsultarEmpresa";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pITxtSenha = new PropertyInfo() ;
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(PropertyInfo.STRING_CLASS);
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // Makes ksoap2 write the parameters in the form a .NET web service binds them by name.
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            // Sets the XML declaration that the transport writes at the start of each request
            // body.
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            // The cast needs a primitive reply; a complex or missing response throws here and ends
            // in the catch below.
            String Resp = s.toString();

            // Only these two strings are taken as codes; everything else must be a JSON object, or
            // parsing throws.
            if (Resp.equals("0") || Resp.equals("-1")) {
                this.CdResp = Resp ;
            }
            else {
                this.CdResp = "1" ;
                JSONObject json = new JSONObject(Resp) ;
                // A missing key throws JSONException, but fields assigned before it keep their new
                // values while CdResp becomes "-1".
                this.NmEmpresa = json.getString("NmEmpresa") ;
                this.NmCC = json.getString("NmCC") ;
                this.IndGestor = json.getString("IndGestor") ;
                this.NmUsuario = json.getString("NmUsuario") ;
            }
        }
        catch (Exception e)
        {
            // Network, cast and JSON errors all collapse to "-1", the same value a server "-1"
            // reply produces, so callers cannot tell them apart.
            this.CdResp = "-1" ;
        }
    }

    public void MontarVoucherAtual()
    {
        // Sends CdCliente, CdEmpresa and TxtSenha, so the object should come from the
        // three-argument constructor.
        String METHOD_NAME = "MontarVoucherAtual" ;
        String SOAP_ACTION = "http://ws.example/service/MontarVoucherAtual";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdCliente = new PropertyInfo() ;
            pICdCliente.setName("CdCliente");
            pICdCliente.setType(PropertyInfo.STRING_CLASS);
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pITxtSenha = new PropertyInfo() ;
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(PropertyInfo.STRING_CLASS);
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            // Any reply other than "-1" is parsed as a JSON array. For example, "[]" gives CdResp
            // "1" and an empty array, while "0" is not an array, so it throws and ends as "-1".
            if (!Resp.equals("-1")) {
                this.CdResp = "1" ;
                this.VetJSON = new JSONArray(Resp);
            }
            else {
                this.CdResp = Resp ;
                this.VetJSON = null;
            }

        }
        catch (Exception e)
        {
            // VetJSON is not cleared here, so a failed call still leaves the previous list
            // readable.
            this.CdResp = "-1" ;
        }
    }

    public void MontarVoucherAnterior()
    {
        // Same request and reply handling as MontarVoucherAtual, but it invokes the service's
        // MontarVoucherAnt operation.
        String METHOD_NAME = "MontarVoucherAnt" ;
        String SOAP_ACTION = "http://ws.example/service/MontarVoucherAnt";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdCliente = new PropertyInfo() ;
            pICdCliente.setName("CdCliente");
            pICdCliente.setType(PropertyInfo.STRING_CLASS);
            pICdCliente.setValue(this.CdCliente);
            request.addProperty(pICdCliente);

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pITxtSenha = new PropertyInfo() ;
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(PropertyInfo.STRING_CLASS);
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            if (!Resp.equals("-1")) {
                this.CdResp = "1" ;
                this.VetJSON = new JSONArray(Resp);
            }
            else {
                this.CdResp = Resp ;
                this.VetJSON = null;
            }

        }
        catch (Exception e)
        {
            this.CdResp = "-1" ;
        }
    }

    public void MontarEmpresaAutorizacao()
    {
        // Needs only CdEmpresa and Passwork; the list it returns is left in VetJSON with the same
        // "-1" and "1" handling as the voucher calls.
        String METHOD_NAME = "MontarEmpresaAutorizacao" ;
        String SOAP_ACTION = "http://ws.example/service/MontarEmpresaAutorizacao";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pITxtSenha = new PropertyInfo() ;
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(PropertyInfo.STRING_CLASS);
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            if (!Resp.equals("-1")) {
                this.CdResp = "1" ;
                this.VetJSON = new JSONArray(Resp);
            }
            else {
                this.CdResp = Resp ;
                this.VetJSON = null;
            }

        }
        catch (Exception e)
        {
            this.CdResp = "-1" ;
        }

    }

    public void MontarCentroCusto()
    {
        // The only call that sends the company code alone, without the password; the result goes
        // to VetJSON like the other list calls.
        String METHOD_NAME = "MontarCentroCusto" ;
        String SOAP_ACTION = "http://ws.example/service/MontarCentroCusto";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            if (!Resp.equals("-1")) {
                this.CdResp = "1" ;
                this.VetJSON = new JSONArray(Resp);
            }
            else {
                this.CdResp = Resp ;
                this.VetJSON = null;
            }

        }
        catch (Exception e)
        {
            this.CdResp = "-1" ;
        }

    }

    public void GravarEmpresaAutorizacao()
    {
        // Sends CdEmpresa, NmUsuario, Passwork and CdCC, so set NmUsuario and CdCC through their
        // setters first.
        String METHOD_NAME = "GravarEmpresaAutorizacao" ;
        String SOAP_ACTION = "http://ws.example/service/GravarEmpresaAutorizacao";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pINmUsuario = new PropertyInfo() ;
            pINmUsuario.setName("NmUsuario");
            pINmUsuario.setType(PropertyInfo.STRING_CLASS);
            pINmUsuario.setValue(this.NmUsuario);
            request.addProperty(pINmUsuario);

            PropertyInfo pITxtSenha = new PropertyInfo() ;
            pITxtSenha.setName("TxtSenha");
            pITxtSenha.setType(PropertyInfo.STRING_CLASS);
            pITxtSenha.setValue(this.Passwork);
            request.addProperty(pITxtSenha);

            PropertyInfo pICdCC = new PropertyInfo() ;
            // The field CdCC goes out under the parameter name NumCentroCusto, which is the name
            // the service receives.
            pICdCC.setName("NumCentroCusto");
            pICdCC.setType(PropertyInfo.STRING_CLASS);
            pICdCC.setValue(this.CdCC);
            request.addProperty(pICdCC);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            // A reply other than "-1" must be a JSON object with both CdResp and TxtMsgErro.
            // CdResp is then whatever string the server put there, not necessarily "1".
            if (!Resp.equals("-1")) {
                JSONObject json = new JSONObject(Resp) ;
                this.CdResp = json.getString("CdResp") ;
                this.TxtMsgErro = json.getString("TxtMsgErro") ;
            }
            else {
                this.CdResp = Resp ;
            }

        }
        catch (Exception e)
        {
            this.CdResp = "-1" ;
        }
    }

    public void ExcluirEmpresaAutorizacao()
    {
        // Sends only CdEmpresa and NmUsuario, with no password; the reply is handled the same way
        // as in GravarEmpresaAutorizacao.
        String METHOD_NAME = "ExcluirEmpresaAutorizacao" ;
        String SOAP_ACTION = "http://ws.example/service/ExcluirEmpresaAutorizacao";
        try
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME) ;

            PropertyInfo pICdEmpresa = new PropertyInfo() ;
            pICdEmpresa.setName("CdEmpresa");
            pICdEmpresa.setType(PropertyInfo.STRING_CLASS);
            pICdEmpresa.setValue(this.CdEmpresa);
            request.addProperty(pICdEmpresa);

            PropertyInfo pINmUsuario = new PropertyInfo() ;
            pINmUsuario.setName("NmUsuario");
            pINmUsuario.setType(PropertyInfo.STRING_CLASS);
            pINmUsuario.setValue(this.NmUsuario);
            request.addProperty(pINmUsuario);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request ;
            envelope.setOutputSoapObject(request);

            HttpTransportSE http = new HttpTransportSE(URL);
            http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            http.call(SOAP_ACTION, envelope);

            //Resposta
            SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
            String Resp = s.toString();

            if (!Resp.equals("-1")) {
                JSONObject json = new JSONObject(Resp) ;
                this.CdResp = json.getString("CdResp") ;
                this.TxtMsgErro = json.getString("TxtMsgErro") ;
            }
            else {
                this.CdResp = Resp ;
            }

        }
        catch (Exception e)
        {
            this.CdResp = "-1" ;
        }
    }


}
