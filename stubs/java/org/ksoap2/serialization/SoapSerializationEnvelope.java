// A small stand-in for the ksoap2 library, which no package registry serves: writes a SoapObject as a
// SOAP 1.1 envelope and reads the reply's first value (or its Fault).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope extends SoapEnvelope {

	// .NET (ASMX) services want the properties in the request's namespace; others unqualified.
	public boolean dotNet;

	private SoapObject bodyOut;
	private Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		// Only SOAP 1.1 (VER11) is written.
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		return bodyIn;
	}

	@Override
	public String Write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
				.append(ENV).append("\"><soap:Body><").append(bodyOut.name).append(" xmlns=\"")
				.append(Escape(bodyOut.namespace)).append("\">");
		for (int i = 0; i < bodyOut.names.size(); i++) {
			String name = bodyOut.names.get(i);
			Object value = bodyOut.values.get(i);
			xml.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"").append('>')
					.append(value == null ? "" : Escape(value.toString())).append("</").append(name).append('>');
		}
		return xml.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>").toString();
	}

	@Override
	public void Parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		if (body == null)
			throw new IOException("The reply holds no SOAP Body");
		Element reply = FirstElement(body);
		if (reply != null && ENV.equals(reply.getNamespaceURI()) && "Fault".equals(reply.getLocalName())) {
			bodyIn = new SoapFault(Text(reply, "faultcode"), Text(reply, "faultstring"));
		} else {
			Element result = reply == null ? null : FirstElement(reply);
			// Only the reply element's first child becomes the response, as text in a
			// SoapPrimitive; ksoap2's getResponse gives a SoapObject for a structured value and a
			// list when the reply holds several properties.
			bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
		}
	}

	private static Element FirstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String Text(Element parent, String localName) {
		NodeList found = parent.getElementsByTagNameNS("*", localName);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	private static String Escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
