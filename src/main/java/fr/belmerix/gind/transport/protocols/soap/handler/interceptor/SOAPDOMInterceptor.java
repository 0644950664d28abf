/*
 * Interceptor form whose callbacks get each message as a parsed DOM Document, along with the
 * call's context map and SOAPHeader. The tests expect handleRequest to get the built envelope
 * before sending and handleResponse or handleFault to get the reply.
 */
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import fr.belmerix.gind.transport.protocols.soap.handler.SOAPException;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import java.util.Map;

import org.w3c.dom.Document;

public interface SOAPDOMInterceptor extends SOAPInterceptor {
	void handleRequest(Document message, Map<String, Object> context, SOAPHeader header) throws SOAPException;

	void handleResponse(Document message, Map<String, Object> context, SOAPHeader header) throws SOAPException;

	void handleFault(Document message, Map<String, Object> context, SOAPHeader header) throws SOAPException;
}
