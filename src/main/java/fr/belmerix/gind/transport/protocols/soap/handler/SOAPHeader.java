package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The SOAP header entries of a call, each an element name and its text, kept in the order they
 * are added.
 */
public class SOAPHeader {
	private Map<QName, String> headers = new LinkedHashMap<>();

	public Map<QName, String> getHeaders() {
		return this.headers;
	}
}
