// Stand-in for the ksoap2 library, written for this project: writes the SOAP 1.1 request
// (Envelope/Body/<Method xmlns="ns"> with one child element per parameter, null as i:nil) and reads
// the reply: getResponse() is the text of the first child of the first element in Body
// (<MethodResponse><MethodResult>), null when there is none; a Fault throws an IOException.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * This stub never reads the flag, while ksoap2 uses it to switch to the encoding that .NET
     * services expect.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"")
                .append(ENV).append("\"><v:Body><").append(request.name)
                .append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo p : request.properties) {
            if (p.value == null) {
                xml.append('<').append(p.name).append(" i:nil=\"true\" />");
            } else {
                xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value)))
                        .append("</").append(p.name).append('>');
            }
        }
        return xml.append("</").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Element body = (Element) builder.parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        Element method = firstElement(body);
        if (method == null) {
            throw new IOException("SOAP reply without body");
        }
        // ksoap2 keeps a fault in bodyIn and throws SoapFault from getResponse. Here parse throws
        // instead, so the transport's call fails.
        if ("Fault".equals(method.getLocalName())) {
            Node text = method.getElementsByTagName("faultstring").item(0);
            throw new IOException("SOAP Fault: " + (text == null ? method : text).getTextContent().trim());
        }
        Element result = firstElement(method);
        bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
