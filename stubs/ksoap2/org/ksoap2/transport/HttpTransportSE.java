// Stand-in for the ksoap2 library, written for this project: posts the envelope's SOAP 1.1 request
// with HttpURLConnection (text/xml, SOAPAction quoted) and parses the reply into the envelope; an
// HTTP error or a SOAP Fault throws an IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    private final String url;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] request = (xmlVersionTag + envelope.write()).getBytes("UTF-8");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            con.setFixedLengthStreamingMode(request.length);
            OutputStream out = con.getOutputStream();
            out.write(request);
            out.close();
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            if (in != null) {
                try {
                    envelope.parse(in);
                } finally {
                    in.close();
                }
            }
            if (code >= 400 || in == null) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            con.disconnect();
        }
    }
}
