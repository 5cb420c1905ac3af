// Stand-in for the ksoap2 library, written for this project (no registry serves ksoap2 here):
// the SOAP envelope, holding the request body and, after the call, the reply.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}
