// Stand-in for the remote SOAP 1.1 web service that SOAPSender calls (JDK only). Each answer is
// built from the request: its Header and Body echoed back, or a Client Fault (HTTP 500) when the
// SOAPAction is missing or the body is not XML.
// Start it with: java stubs/soapservice/EchoService.java 8080
package soapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EchoService {
	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void main(String[] args) throws IOException {
		HttpServer server = EchoService.start(Integer.parseInt(args[0]));
		System.out.println("EchoService listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", EchoService::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
		int status = 500;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document reply = builder.newDocument();
			Element envelope = (Element) reply.appendChild(reply.createElementNS(SOAP_ENV_NS, "soap-env:Envelope"));
			try {
				Document request = builder.parse(exchange.getRequestBody());
				if (soapAction == null || soapAction.isEmpty() || soapAction.equals("\"\"")) {
					EchoService.addClientFault(envelope, "the SOAPAction header is missing");
				} else {
					// the request's Header and Body, as they came
					for (Node part = request.getDocumentElement().getFirstChild(); part != null; part = part.getNextSibling()) {
						if (part.getNodeType() == Node.ELEMENT_NODE) {
							envelope.appendChild(reply.importNode(part, true));
						}
					}
					status = 200;
				}
			} catch (SAXException e) {
				EchoService.addClientFault(envelope, e.getMessage());
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	private static void addClientFault(Element envelope, String faultString) {
		Document reply = envelope.getOwnerDocument();
		Node fault = envelope.appendChild(reply.createElementNS(SOAP_ENV_NS, "soap-env:Body")).appendChild(reply.createElementNS(SOAP_ENV_NS, "soap-env:Fault"));
		fault.appendChild(reply.createElementNS(null, "faultcode")).setTextContent("soap-env:Client");
		fault.appendChild(reply.createElementNS(null, "faultstring")).setTextContent(faultString);
	}
}
