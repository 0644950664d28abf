/*
 * Wraps a DOM payload in a SOAP 1.1 envelope, sends it through a SAAJ SOAPConnection, and parses
 * the reply back into a DOM Document. The constructors, addProperty and each send fill one context
 * map that lives as long as the sender. Interceptors receive that map with the header, first for
 * the request and then for the response or fault. Each interceptor gets the DOM or the UTF-8
 * string form, depending on its subtype. Every sendSoapRequest overload ends in the four-argument
 * Document form.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPDOMInterceptor;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPStringInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SOAPSender {
	private static final Logger LOG = Logger.getLogger(SOAPSender.class.getName());

	/**
	 * The list may be a fixed-size view over the caller's array from Arrays.asList, so treat it as
	 * read-only.
	 */
	private List<SOAPInterceptor> interceptors;

	/**
	 * Entries are never cleared, so keys such as operation or those merged from a caller's map
	 * stay for later sends on the same instance.
	 */
	private Map<String, Object> context = new HashMap<>();

	public SOAPSender(QName service, String endpoint, SOAPInterceptor... interceptors) {
		this(interceptors);
		this.context.put("service", service);
		this.context.put("endpoint", endpoint);
	}

	/**
	 * A null array gives an empty list; otherwise the list is backed by the given array.
	 */
	public SOAPSender(SOAPInterceptor... interceptors) {
		this.interceptors = new ArrayList<>();
		if (interceptors != null) {
			this.interceptors = Arrays.asList(interceptors);
		}
	}

	public void addProperty(String key, Object value) {
		this.context.put(key, value);
	}

	/**
	 * Replaces the current interceptors rather than appending; a null argument keeps the old list.
	 */
	public void addInterceptors(SOAPInterceptor... interceptors) {
		if (interceptors != null) {
			this.interceptors = Arrays.asList(interceptors);
		}
	}

	public List<SOAPInterceptor> getInterceptors() {
		return this.interceptors;
	}

	public void removeAllInterceptors() {
		if (this.interceptors != null) {
			this.interceptors = new ArrayList<>();
		}
	}

	public Document sendSoapRequest(Document request, String address, String soapAction, Map<String, Object> context, SOAPHeader header) throws SOAPException {
		// Merges the caller's map into the shared context, overwriting equal keys; a null map
		// makes HashMap.putAll throw NullPointerException.
		this.context.putAll(context);
		return this.sendSoapRequest(request, address, soapAction, header);
	}

	public Document sendSoapRequest(Document request, String address, String soapAction, String operationName, SOAPHeader header) throws SOAPException {
		this.context.put("operation", operationName);
		return this.sendSoapRequest(request, address, soapAction, header);
	}

	public Document sendSoapRequest(Document request, String address, String soapAction) throws SOAPException {
		return this.sendSoapRequest(request, address, soapAction, null);
	}

	/**
	 * A parse failure of the string propagates directly, which is why this overload declares
	 * Exception.
	 */
	public Document sendSoapRequest(String request, String address, String soapAction) throws Exception {
		Document req = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(request)));
		return this.sendSoapRequest(req, address, soapAction, null);
	}

	public Document sendSoapRequest(Document request, String address, String soapAction, SOAPHeader header) throws SOAPException {
		Document response = null;
		if (address == null) {
			throw new SOAPException("destination address cannot be null");
		}
		if (request == null) {
			throw new SOAPException("request message cannot be null");
		}
		// Stored before the interceptors run so they can read the destination and action from the
		// context.
		context.put("address", address);
		context.put("soapAction", soapAction);

		SOAPConnectionFactory soapConnFactory = null;
		SOAPConnection connection = null;
		try {
			soapConnFactory = SOAPConnectionFactory.newInstance();
			connection = soapConnFactory.createConnection();
		} catch (Exception e) {
			throw new SOAPException(e);
		}
		try {
			// The payload is wrapped only when its root is not a SOAP 1.1 Envelope, so a caller
			// must pass the bare body content.
			if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(request.getDocumentElement().getNamespaceURI()) || !"Envelope".equals(request.getDocumentElement().getLocalName())) {
				request = SOAPSender.createSOAPMessageRequest(request, header);
			} else {
				// This exception is caught below and rethrown wrapped with the send-failure
				// message.
				throw new SOAPException("Impossible to construct soap message because payload is already a soap message!!!!");
			}

			request.normalize();
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage message = messageFactory.createMessage();
			// The SOAPAction MIME header is left out entirely when soapAction is null.
			if (soapAction != null) {
				MimeHeaders hd = message.getMimeHeaders();
				hd.addHeader("SOAPAction", soapAction);
			}

			javax.xml.soap.SOAPHeader soapHeader = message.getSOAPHeader();
			if (header != null) {
				for (Map.Entry<QName, String> entry : header.getHeaders().entrySet()) {
					QName headerName = entry.getKey();
					SOAPHeaderElement headerElement = soapHeader.addHeaderElement(headerName);
					headerElement.setValue(entry.getValue());
				}
			}

			SOAPPart soapPart = message.getSOAPPart();
			// The envelope is serialized to bytes and set as the new content of the SOAP part.
			StreamSource preppedMsgSrc = new StreamSource(SOAPSender.convertDOMSource2InputSource(new DOMSource(request)).getByteStream());
			soapPart.setContent(preppedMsgSrc);
			// saveChanges updates the message and its MIME headers before it is written out and
			// sent.
			message.saveChanges();
			// write to string for logging and string interceptors
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(out);
			message.writeTo(ps);

			// Gives an empty fragment in the log lines when no operation was set, for example "on
			// operation getQuote" when it was.
			String operation = context.get("operation") != null ? "on operation " + context.get("operation") : "";

			LOG.finest(String.format("send message to '%s' %s with soapAction '%s': %s", address, operation, soapAction, out.toString("UTF-8")));
			// Interceptors run in list order before the call; ones that are neither the DOM nor
			// the string subtype are skipped.
			for (SOAPInterceptor interceptor : this.interceptors) {
				if (interceptor instanceof SOAPDOMInterceptor) {
					((SOAPDOMInterceptor) interceptor).handleRequest(request, this.context, header);
				} else if (interceptor instanceof SOAPStringInterceptor) {
					((SOAPStringInterceptor) interceptor).handleRequest(out.toString("UTF-8"), this.context, header);
				}
			}

			// Blocks until the endpoint answers; when the reply is null, the method returns null
			// and no response interceptor runs.
			SOAPMessage reply = connection.call(message, address);
			if (reply != null) {
				Source sourceContent = reply.getSOAPPart().getContent();
				Writer writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				// An identity transform turns the reply's SOAP part into text, which is logged,
				// passed to string interceptors and parsed again into a standalone Document.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(sourceContent, result);
				String res = writer.toString();
				LOG.finest(String.format("response received from '%s' %s: %s", address, operation, res));
				response = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(res.getBytes("UTF-8")));
				for (SOAPInterceptor interceptor : this.interceptors) {
					// The fault test is run for each interceptor and gives the same result every
					// time, so all interceptors take the same branch.
					if (SOAPHandler.isSoapFault(response)) {
						if (interceptor instanceof SOAPDOMInterceptor) {
							((SOAPDOMInterceptor) interceptor).handleFault(response, this.context, header);
						} else if (interceptor instanceof SOAPStringInterceptor) {
							((SOAPStringInterceptor) interceptor).handleFault(res, this.context, header);
						}					
					} else {
						if (interceptor instanceof SOAPDOMInterceptor) {
							((SOAPDOMInterceptor) interceptor).handleResponse(response, this.context, header);
						} else if (interceptor instanceof SOAPStringInterceptor) {
							((SOAPStringInterceptor) interceptor).handleResponse(res, this.context, header);
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure in building, sending or intercepting, including interceptor
			// exceptions, reaches the caller as one wrapped SOAPException.
			throw new SOAPException("Impossible to send soap request at " + address, e);
		} finally {
			try {
				// The connection is closed whether the send succeeded or failed.
				connection.close();
			} catch (javax.xml.soap.SOAPException e) {
				throw new SOAPException(e);
			}
		}
		return response;
	}

	/**
	 * Builds a new document holding an Envelope with the soap-env prefix, an optional Header with
	 * one text-valued child per entry, and a Body holding a deep copy of the payload root.
	 */
	public static Document createSOAPMessageRequest(Document msg, SOAPHeader soapHeader) throws SOAPException {
		Document res = null;
		Element env = null;
		try {
			res = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
			env = res.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
			env.setPrefix("soap-env");
			res.appendChild(env);
			if (soapHeader != null) {
				Element header = res.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
				header.setPrefix("soap-env");
				env.appendChild(header);
				for (Map.Entry<QName, String> entry : soapHeader.getHeaders().entrySet()) {
					Element h = res.createElementNS(entry.getKey().getNamespaceURI(), entry.getKey().getLocalPart());
					h.setTextContent(entry.getValue());
					header.appendChild(h);
				}
			}
			Element body = res.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			body.setPrefix("soap-env");
			env.appendChild(body);
			// The root is cloned and the copy adopted into the new document, so the caller's
			// document stays unchanged.
			body.appendChild(res.adoptNode(msg.getDocumentElement().cloneNode(true)));
		} catch (ParserConfigurationException e) {
			throw new SOAPException(e);
		}
		return res;
	}

	// serializes the DOM source to bytes and wraps them as an InputSource
	private static InputSource convertDOMSource2InputSource(DOMSource domSource) throws SOAPException {
		InputSource source = null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(os);
			transformer.transform(domSource, streamResult);
			os.flush();
			os.close();
			InputStream is = new ByteArrayInputStream(os.toByteArray());
			StreamSource streamSource = new StreamSource(is);
			// The InputSource wraps the stream's byte stream, which the caller reads through
			// getByteStream.
			source = SAXSource.sourceToInputSource(streamSource);
			// Closing a ByteArrayInputStream has no effect, so the wrapped bytes stay readable
			// afterwards.
			is.close();
		} catch (Exception e) {
			throw new SOAPException(e);
		}
		return source;
	}
}
