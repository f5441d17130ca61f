// A small stand-in for the ksoap2 library, which no package registry serves: the base of a SOAP envelope.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	// The request document to send.
	public abstract String Write();

	// Reads the reply document.
	public abstract void Parse(InputStream in) throws IOException;
}
