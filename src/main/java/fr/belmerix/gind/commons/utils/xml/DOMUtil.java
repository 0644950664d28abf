/*
 * Holds one shared DocumentBuilderFactory, created with the class and reached through getInstance.
 * Callers build their own DocumentBuilder from it, as the test's parse does, so parsed elements
 * come with a namespace URI and local name.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;

public class DOMUtil {
	private static final DOMUtil INSTANCE = new DOMUtil();

	private DocumentBuilderFactory documentBuilderFactory;

	private DOMUtil() {
		// namespace-aware, so parsed elements keep their namespace URI and local name
		this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
		this.documentBuilderFactory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public DocumentBuilderFactory getDocumentBuilderFactory() {
		return this.documentBuilderFactory;
	}
}
