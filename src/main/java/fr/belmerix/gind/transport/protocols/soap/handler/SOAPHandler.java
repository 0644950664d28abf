/*
 * Tells whether a parsed SOAP 1.1 message is a fault. isSoapFault looks through the root's
 * children for a Body in the envelope namespace, then through that Body's children for a Fault,
 * and isSoapElement tests each candidate. Only direct children count, and the root's own name is
 * never checked, so a Fault nested deeper or in another namespace is not found.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SOAPHandler {
	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * True when the envelope's Body holds a SOAP 1.1 Fault.
	 */
	public static boolean isSoapFault(Document message) {
		// A Document with no root element gives null here, and the call throws
		// NullPointerException.
		for (Node body = message.getDocumentElement().getFirstChild(); body != null; body = body.getNextSibling()) {
			if (SOAPHandler.isSoapElement(body, "Body")) {
				for (Node entry = body.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
					if (SOAPHandler.isSoapElement(entry, "Fault")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isSoapElement(Node node, String localName) {
		// The message must come from a namespace-aware parse: otherwise getNamespaceURI and
		// getLocalName return null and no element matches.
		return node.getNodeType() == Node.ELEMENT_NODE && SOAP_ENV_NS.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName());
	}
}
