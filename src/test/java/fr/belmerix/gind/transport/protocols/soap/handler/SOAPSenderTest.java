/*
 * Tests SOAPSender against EchoService, an HTTP server started once on a free local port before
 * all tests and stopped after them; address points at it. Payloads are parsed with the
 * namespace-aware DOMUtil factory, and results are checked through children and soapPart, which
 * render elements as {namespace}localName=text. The recorder classes implement both interceptor
 * kinds and log each callback, so tests can check callback order and what each callback was
 * handed. The server echoes the request's Header and Body, so a reply's Body should equal the
 * payload that was sent.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPDOMInterceptor;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPStringInterceptor;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import soapservice.EchoService;

public class SOAPSenderTest {
	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String PAYLOAD = "<m:ping xmlns:m=\"urn:demo\">hi</m:ping>";

	private static HttpServer service;
	private static String address;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the bound
		// address.
		service = EchoService.start(0);
		address = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	private static Document parse(String xml) throws Exception {
		// Namespace-aware parsing fills in the namespace URI and local name that children,
		// soapPart and isSoapFault depend on.
		return DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	// the element children of an element, as "{namespace}localName=text"
	private static List<String> children(Element parent) {
		List<String> names = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				// getTextContent joins all descendant text, so a Body holding <m:ping>hi</m:ping>
				// renders as Body=hi; whitespace and other non-element children are skipped.
				names.add("{" + n.getNamespaceURI() + "}" + n.getLocalName() + "=" + n.getTextContent());
			}
		}
		return names;
	}

	private static Element soapPart(Document envelope, String localName) {
		// Takes the first matching element anywhere in the document; item(0) is null when there is
		// none, and children then throws NullPointerException.
		return (Element) envelope.getElementsByTagNameNS(SOAP_ENV_NS, localName).item(0);
	}

	/**
	 * calls and messages grow together, one entry per callback; context keeps only the map from
	 * the latest callback.
	 */
	static class Recorder<M> {
		List<String> calls = new ArrayList<>();
		List<M> messages = new ArrayList<>();
		Map<String, Object> context;

		void record(String call, M message, Map<String, Object> context) {
			this.calls.add(call);
			this.messages.add(message);
			this.context = context;
		}
	}

	static class DOMRecorder extends Recorder<Document> implements SOAPDOMInterceptor {
		/**
		 * Declares SOAPException so an anonymous subclass in reportsErrors can override it and
		 * throw.
		 */
		public void handleRequest(Document message, Map<String, Object> context, SOAPHeader header) throws SOAPException {
			this.record("request", message, context);
		}

		public void handleResponse(Document message, Map<String, Object> context, SOAPHeader header) {
			this.record("response", message, context);
		}

		public void handleFault(Document message, Map<String, Object> context, SOAPHeader header) {
			this.record("fault", message, context);
		}
	}

	static class StringRecorder extends Recorder<String> implements SOAPStringInterceptor {
		public void handleRequest(String message, Map<String, Object> context, SOAPHeader header) {
			this.record("request", message, context);
		}

		public void handleResponse(String message, Map<String, Object> context, SOAPHeader header) {
			this.record("response", message, context);
		}

		public void handleFault(String message, Map<String, Object> context, SOAPHeader header) {
			this.record("fault", message, context);
		}
	}

	@Test
	public void wrapsThePayloadInAnEnvelope() throws Exception {
		Document payload = parse(PAYLOAD);
		Document envelope = SOAPSender.createSOAPMessageRequest(payload, null);
		Element root = envelope.getDocumentElement();
		// getNodeName includes the prefix, so the envelope must use exactly soap-env.
		assertEquals("soap-env:Envelope", root.getNodeName());
		assertEquals(SOAP_ENV_NS, root.getNamespaceURI());
		assertEquals(List.of("{" + SOAP_ENV_NS + "}Body=hi"), children(root));
		assertEquals(List.of("{urn:demo}ping=hi"), children(soapPart(envelope, "Body")));
		// The payload's root must still be ping and still belong to the payload document, so
		// wrapping must not move it out of its document.
		assertEquals("ping", payload.getDocumentElement().getLocalName());
		assertEquals(payload, payload.getDocumentElement().getParentNode());

		// A SOAPHeader with no entries still gives an empty Header element, placed before Body; a
		// null header gives none.
		List<String> withEmptyHeader = children(SOAPSender.createSOAPMessageRequest(payload, new SOAPHeader()).getDocumentElement());
		assertEquals(List.of("{" + SOAP_ENV_NS + "}Header=", "{" + SOAP_ENV_NS + "}Body=hi"), withEmptyHeader);
	}

	@Test
	public void sendsADomPayload() throws Exception {
		Document reply = new SOAPSender().sendSoapRequest(parse(PAYLOAD), address, "urn:echo");
		assertEquals(SOAP_ENV_NS, reply.getDocumentElement().getNamespaceURI());
		assertEquals(List.of("{urn:demo}ping=hi"), children(soapPart(reply, "Body")));
	}

	@Test
	public void sendsAStringPayload() throws Exception {
		Document reply = new SOAPSender().sendSoapRequest(PAYLOAD, address, "urn:echo");
		assertEquals(List.of("{urn:demo}ping=hi"), children(soapPart(reply, "Body")));
	}

	@Test
	public void sendsHeaderEntries() throws Exception {
		SOAPHeader header = new SOAPHeader();
		header.getHeaders().put(new QName("urn:h", "user"), "bob");
		header.getHeaders().put(new QName("urn:h", "trace"), "t1");
		Document reply = new SOAPSender().sendSoapRequest(parse(PAYLOAD), address, "urn:echo", header);
		// The entries are expected in insertion order, which SOAPHeader's LinkedHashMap keeps,
		// each as an element named by its QName with the value as text.
		assertEquals(List.of("{urn:h}user=bob", "{urn:h}trace=t1"), children(soapPart(reply, "Header")));
	}

	@Test
	public void carriesTheCallContext() throws Exception {
		DOMRecorder recorder = new DOMRecorder();
		SOAPSender sender = new SOAPSender(new QName("urn:s", "Echo"), "echo-port", recorder);
		sender.addProperty("user", "bob");
		sender.sendSoapRequest(parse(PAYLOAD), address, "urn:echo", "ping", null);
		// The context must hold the service and endpoint from the constructor, properties from
		// addProperty, and this call's address, soapAction and "ping" as operation; Map equality
		// ignores order.
		assertEquals(Map.of("service", new QName("urn:s", "Echo"), "endpoint", "echo-port", "user", "bob", "address", address, "soapAction", "urn:echo", "operation", "ping"), recorder.context);

		// The Map argument adds entries for this call, and soapAction takes the new value.
		sender.sendSoapRequest(parse(PAYLOAD), address, "urn:other", Map.of("trace", "t1"), null);
		assertEquals("t1", recorder.context.get("trace"));
		assertEquals("urn:other", recorder.context.get("soapAction"));
	}

	@Test
	public void interceptsRequestsAndResponses() throws Exception {
		DOMRecorder replaced = new DOMRecorder();
		DOMRecorder dom = new DOMRecorder();
		StringRecorder text = new StringRecorder();
		SOAPSender sender = new SOAPSender(replaced);
		// replaced is never called, so addInterceptors must replace the interceptors given to the
		// constructor rather than add to them.
		sender.addInterceptors(dom, text);
		Document reply = sender.sendSoapRequest(parse(PAYLOAD), address, "urn:echo");

		assertTrue(replaced.calls.isEmpty());
		assertEquals(List.of("request", "response"), dom.calls);
		assertEquals(List.of("{urn:demo}ping=hi"), children(soapPart(dom.messages.get(0), "Body")));
		// The response callback must be handed a Document equal to the one the caller gets back.
		assertEquals(reply, dom.messages.get(1));
		assertEquals(List.of("request", "response"), text.calls);
		// The text form must keep the soap-env prefix and the namespace declaration on ping, in
		// both the request and the echoed reply.
		String body = "<soap-env:Body><m:ping xmlns:m=\"urn:demo\">hi</m:ping></soap-env:Body>";
		assertTrue(text.messages.get(0).contains(body));
		assertTrue(text.messages.get(1).contains(body));

		sender.removeAllInterceptors();
		sender.sendSoapRequest(parse(PAYLOAD), address, "urn:echo");
		assertTrue(sender.getInterceptors().isEmpty());
		// After removeAllInterceptors, dom gets no more calls, so its count stays at the two from
		// the first send.
		assertEquals(2, dom.calls.size());
	}

	@Test
	public void handsAFaultToHandleFault() throws Exception {
		DOMRecorder dom = new DOMRecorder();
		StringRecorder text = new StringRecorder();
		// A null SOAPAction makes the server answer with a Client Fault; the reply is still
		// returned, not thrown, and handleFault is called instead of handleResponse.
		Document reply = new SOAPSender(dom, text).sendSoapRequest(parse(PAYLOAD), address, null);
		assertTrue(SOAPHandler.isSoapFault(reply));
		// faultcode and faultstring are created without a namespace, hence {null}.
		assertEquals(List.of("{null}faultcode=soap-env:Client", "{null}faultstring=the SOAPAction header is missing"), children(soapPart(reply, "Fault")));
		assertEquals(List.of("request", "fault"), dom.calls);
		assertEquals(reply, dom.messages.get(1));
		assertEquals(List.of("request", "fault"), text.calls);
		assertTrue(text.messages.get(1).contains("the SOAPAction header is missing"));

		assertFalse(SOAPHandler.isSoapFault(new SOAPSender().sendSoapRequest(parse(PAYLOAD), address, "urn:echo")));
	}

	@Test
	public void reportsErrors() throws Exception {
		SOAPSender sender = new SOAPSender();
		// The null checks fail before any connection with these exact messages, unwrapped.
		assertEquals("destination address cannot be null", assertThrows(SOAPException.class, () -> sender.sendSoapRequest(parse(PAYLOAD), null, "urn:echo")).getMessage());
		assertEquals("request message cannot be null", assertThrows(SOAPException.class, () -> sender.sendSoapRequest((Document) null, address, "urn:echo")).getMessage());

		Document envelope = SOAPSender.createSOAPMessageRequest(parse(PAYLOAD), null);
		SOAPException e = assertThrows(SOAPException.class, () -> sender.sendSoapRequest(envelope, address, "urn:echo"));
		assertEquals("Impossible to send soap request at " + address, e.getMessage());
		// An envelope given as the payload makes message building fail, and that error becomes the
		// cause of the general send failure.
		assertEquals("Impossible to construct soap message because payload is already a soap message!!!!", e.getCause().getMessage());

		String silent;
		try (ServerSocket free = new ServerSocket(0)) {
			// The port is bound and then released, so nothing listens there and the connection
			// attempt fails.
			silent = "http://127.0.0.1:" + free.getLocalPort() + "/";
		}
		e = assertThrows(SOAPException.class, () -> sender.sendSoapRequest(parse(PAYLOAD), silent, "urn:echo"));
		assertEquals("Impossible to send soap request at " + silent, e.getMessage());

		SOAPException refused = new SOAPException("refused by interceptor");
		sender.addInterceptors(new DOMRecorder() {
			public void handleRequest(Document message, Map<String, Object> context, SOAPHeader header) throws SOAPException {
				throw refused;
			}
		});
		// A SOAPException thrown from handleRequest stops the send, and that same object is kept
		// as the cause.
		e = assertThrows(SOAPException.class, () -> sender.sendSoapRequest(parse(PAYLOAD), address, "urn:echo"));
		assertEquals("Impossible to send soap request at " + address, e.getMessage());
		assertEquals(refused, e.getCause());
	}
}
