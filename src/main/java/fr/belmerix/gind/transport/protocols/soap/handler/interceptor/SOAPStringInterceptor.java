/*
 * Same three callbacks as the DOM form, but each message arrives as XML text; the tests find the
 * envelope's serialized Body inside both the request and the reply strings.
 */
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import fr.belmerix.gind.transport.protocols.soap.handler.SOAPException;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import java.util.Map;

public interface SOAPStringInterceptor extends SOAPInterceptor {
	void handleRequest(String message, Map<String, Object> context, SOAPHeader header) throws SOAPException;

	void handleResponse(String message, Map<String, Object> context, SOAPHeader header) throws SOAPException;

	void handleFault(String message, Map<String, Object> context, SOAPHeader header) throws SOAPException;
}
