/*
 * Checked exception for SOAP send errors; the tests expect failures to be wrapped with the address
 * in the message and the first error kept as the cause.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

public class SOAPException extends Exception {
	private static final long serialVersionUID = 1L;

	public SOAPException(String message) {
		super(message);
	}

	public SOAPException(Throwable cause) {
		super(cause);
	}

	public SOAPException(String message, Throwable cause) {
		super(message, cause);
	}
}
