// A small stand-in for the ksoap2 library, which no package registry serves: a simple reply value.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String text;

	public SoapPrimitive(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
