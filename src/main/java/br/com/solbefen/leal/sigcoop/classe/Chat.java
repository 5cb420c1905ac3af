/*
 * Wraps one service order's chat, identified by CdOS and NumAno, and exchanges it with a SOAP 1.1
 * web service through ksoap2. Each of the three calls builds a request with CdOS and NumAno as
 * string properties, sends it over HTTP in a .NET-style envelope and reads a single primitive
 * reply. Results are not returned but left in fields for the caller to read afterwards: TxtMsg
 * from ConsultaChat, VetChat and CdResp from ConsultaChatList, and CdResp from GravarChat. The
 * calls are synchronous and block the calling thread until the service answers or fails. Any
 * exception during a call, from the network or from parsing, leaves CdResp set to "-1".
 */
package br.com.solbefen.leal.sigcoop.classe;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Chat {

	private String CdOS;
	private String NumAno;
	private String IndSentido;
	private String TxtMsg;
	private Boolean IndConfirmacao;
	private String CdResp;
	private String TxtMsgErro;
	private JSONArray VetChat;
	private static final String NAMESPACE = "http://ws.example/service/";
	private static final String URL = "http://ws.example/service/WebServiceTaxi.asmx";

	public String getCdOS() {
		return CdOS;
	}

	public void setCdOS(String cdOS) {
		CdOS = cdOS;
	}

	public String getNumAno() {
		return NumAno;
	}

	public void setNumAno(String numAno) {
		NumAno = numAno;
	}

	public String getIndSentido() {
		return IndSentido;
	}

	public void setIndSentido(String indSentido) {
		IndSentido = indSentido;
	}

	public String getTxtMsg() {
		return TxtMsg;
	}

	public void setTxtMsg(String txtMsg) {
		TxtMsg = txtMsg;
	}

	public Boolean getIndConfirmacao() {
		return IndConfirmacao;
	}

	public void setIndConfirmacao(Boolean indConfirmacao) {
		IndConfirmacao = indConfirmacao;
	}

	public String getCdResp() {
		return CdResp;
	}

	public String getTxtMsgErro() {
		return TxtMsgErro;
	}

	public JSONArray getVetChat() {
		return VetChat;
	}


	public Chat(String cdOS, String numAno) {
		super();
		CdOS = cdOS;
		NumAno = numAno;
	}

	public void ConsultaChat() {

		String METHOD_NAME = "ConsultaChat";
		String SOAP_ACTION = "http://ws.example/service/ConsultaChat";

		try {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo pICdOS = new PropertyInfo();
			pICdOS.name = "CdOS";
			pICdOS.type = PropertyInfo.STRING_CLASS;
			pICdOS.setValue(CdOS);
			request.addProperty(pICdOS);

			PropertyInfo pINumAno = new PropertyInfo();
			pINumAno.name = "NumAno";
			pINumAno.type = PropertyInfo.STRING_CLASS;
			pINumAno.setValue(NumAno);
			request.addProperty(pINumAno);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet mode makes ksoap2 qualify the parameters with NAMESPACE in the way an ASP.NET
			// service expects.
			envelope.dotNet = true;

			envelope.bodyOut = request;
			envelope.setOutputSoapObject(request);

			HttpTransportSE http = new HttpTransportSE(URL);
			http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

			http.call(SOAP_ACTION, envelope);
			// A reply that is not a primitive throws a ClassCastException here, and the catch
			// turns it into CdResp "-1".
			SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
			TxtMsg = s.toString();

		} catch (Exception e) {
			CdResp = "-1";
		}
	}	
	
	public void ConsultaChatList() {

		String METHOD_NAME = "ConsultarChatList";
		String SOAP_ACTION = "http://ws.example/service/ConsultarChatList";

		try {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo pICdOS = new PropertyInfo();
			pICdOS.name = "CdOS";
			pICdOS.type = PropertyInfo.STRING_CLASS;
			pICdOS.setValue(CdOS);
			request.addProperty(pICdOS);

			PropertyInfo pINumAno = new PropertyInfo();
			pINumAno.name = "NumAno";
			pINumAno.type = PropertyInfo.STRING_CLASS;
			pINumAno.setValue(NumAno);
			request.addProperty(pINumAno);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.bodyOut = request;
			envelope.setOutputSoapObject(request);

			HttpTransportSE http = new HttpTransportSE(URL);
			http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

			http.call(SOAP_ACTION, envelope);
			SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
			String Resp = s.toString();

			// The service answers the literal "-1" when there is nothing to return, and any other
			// reply is parsed as a JSON array; for example "[{...},{...}]" gives a VetChat of
			// length 2. CdResp is set to "1" before parsing, so a reply that is not valid JSON
			// still ends as "-1" through the catch.
			if (!Resp.equals("-1")){
				CdResp = "1";
				VetChat = new JSONArray(Resp);					
			}
			else {
				CdResp = Resp;
				VetChat = null;
			}

		} catch (Exception e) {
			CdResp = "-1";
		}
	}	
	
	/**
	 * Sends one message for this order. The arguments go only into the request and do not update
	 * the IndSentido, TxtMsg or IndConfirmacao fields. CdResp receives the service's reply text
	 * unchanged, or "-1" on any exception.
	 */
	public void GravarChat(
			String indSentido,
			String txtMsg,
            Boolean indConfirmacao) {

		String METHOD_NAME = "GravarChat";
		String SOAP_ACTION = "http://ws.example/service/GravarChat";

		try {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo pICdOS = new PropertyInfo();
			pICdOS.name = "CdOS";
			pICdOS.type = PropertyInfo.STRING_CLASS;
			pICdOS.setValue(CdOS);
			request.addProperty(pICdOS);

			PropertyInfo pINumAno = new PropertyInfo();
			pINumAno.name = "NumAno";
			pINumAno.type = PropertyInfo.STRING_CLASS;
			pINumAno.setValue(NumAno);
			request.addProperty(pINumAno);

			PropertyInfo pIIndSentido = new PropertyInfo();
			pIIndSentido.name = "IndSentido";
			pIIndSentido.type = PropertyInfo.STRING_CLASS;
			pIIndSentido.setValue(indSentido);
			request.addProperty(pIIndSentido);

			PropertyInfo pITxtMsg = new PropertyInfo();
			// The element name is spelled TxtMSG, unlike the TxtMsg field, and it has to match the
			// service's parameter name exactly.
			pITxtMsg.name = "TxtMSG";
			pITxtMsg.type = PropertyInfo.STRING_CLASS;
			pITxtMsg.setValue(txtMsg);
			request.addProperty(pITxtMsg);

			PropertyInfo pIIndConfirmacao = new PropertyInfo();
			pIIndConfirmacao.name = "IndConfirmacao";
			// Sent as a boolean property, the only parameter in these requests that is not a
			// string.
			pIIndConfirmacao.type = PropertyInfo.BOOLEAN_CLASS;
			pIIndConfirmacao.setValue(indConfirmacao);
			request.addProperty(pIIndConfirmacao);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.bodyOut = request;
			envelope.setOutputSoapObject(request);

			HttpTransportSE http = new HttpTransportSE(URL);
			http.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

			http.call(SOAP_ACTION, envelope);
			SoapPrimitive s = (SoapPrimitive) envelope.getResponse();
			CdResp = s.toString();

		} catch (Exception e) {

			CdResp = "-1";
		}
	}
}
