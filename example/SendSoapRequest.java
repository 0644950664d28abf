// Sends a payload with SOAPSender and prints what its interceptor is handed.
// Arguments: address, soapAction, payload XML.
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPStringInterceptor;

import java.util.Map;

import org.w3c.dom.Document;

public class SendSoapRequest {
	public static void main(String[] args) throws Exception {
		// Each callback gets the message as text; the tests expect handleRequest before sending,
		// then handleResponse for a normal reply or handleFault for a Fault reply.
		SOAPSender sender = new SOAPSender(new SOAPStringInterceptor() {
			public void handleRequest(String message, Map<String, Object> context, SOAPHeader header) {
				System.out.println("request: " + message);
			}

			public void handleResponse(String message, Map<String, Object> context, SOAPHeader header) {
				System.out.println("response: " + message);
			}

			public void handleFault(String message, Map<String, Object> context, SOAPHeader header) {
				System.out.println("fault: " + message);
			}
		});
		// The arguments are reordered here: args[2] is the payload, args[0] the address and
		// args[1] the SOAPAction; with fewer than three this throws
		// ArrayIndexOutOfBoundsException.
		Document reply = sender.sendSoapRequest(args[2], args[0], args[1]);
		// True only when a Fault element sits directly under the reply envelope's Body.
		System.out.println("is a fault: " + SOAPHandler.isSoapFault(reply));
	}
}
