/*
 * Edits a server configuration XML file by moving one security-domain element between it and a
 * separate fragment file, with the operation chosen by the auth.operation system property. start
 * calls setup first, which parses the main configuration into the working copy outXml and loads
 * whatever side document the operation needs. It then dispatches on the operation, and store
 * writes outXml to outputXml. In restore mode the fragment's children replace those of the
 * matching security-domain; in save mode outXml becomes a fresh document holding a copy of that
 * domain. Both paths end in convertTextNodes, and all parsing and writing go through the shared
 * static builder and transformer.
 */
package net.lanmeno.services.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class AuthenticationUtility {

	/**
	 * Each path comes from a system property with a relative default, so it resolves against the
	 * working directory.
	 */
	private File standaloneXml = new File(System.getProperty("auth.standaloneXml",
			"config-xml/standalone-full.xml"));
	private File outputXml     = new File(System.getProperty("auth.outputXml",
			"config-xml/new-standalone-full.xml"));

	private File sourceForgeXml = new File(System.getProperty("auth.sourceforgeXml",
			"config-xml/sourceforge-security-domain.xml"));
	
	private File loginConfigXml = new File(System.getProperty("auth.loginConfig",
			"config-xml/login-config.xml"));

	/**
	 * setup and start compare this by exact string; an unknown value prints a usage error but
	 * still reaches store.
	 */
	String operation = System.getProperty("auth.operation", "restore");

	/**
	 * outXml is the document that store writes; loginConfig is loaded only for upgrade and
	 * configFragment only for restore, so other operations leave them null.
	 */
	Document outXml;
	Document loginConfig;
	Document configFragment;

	/**
	 * Created once by the static initializer and reused for every parse and write.
	 */
	static DocumentBuilder builder;
	static Transformer     transformer;

	//------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------

	static {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to the Apache parser; if the factory rejects it,
			// setFeature throws and the class fails to initialize through the wrapper below.
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setXIncludeAware(false);
			builderFactory.setExpandEntityReferences(false);
			builder = builderFactory.newDocumentBuilder();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Output property read by the Apache-based transformer to indent two spaces per
			// nesting level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		catch (Exception e) {
			// Improve exception diagnostics
			RuntimeException re = new RuntimeException(e.toString(), e);
			// Copying the cause's stack trace makes the wrapper point at the original failure
			// instead of this catch block.
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}

	//------------------------------------------------------------------
	// Main
	//------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		new AuthenticationUtility().start(args);
	}

	void start(String[] args) throws Exception {
		// Must precede dispatch, since the operations read outXml and the side document that setup
		// loads.
		setup();
		if("upgrade".equals(operation)) {
			System.out.println("Upgrading not currently support...");
			upgrade(System.getProperties());
		}
		else if("restore".equals(operation)) {
			System.out.println("Restoring '"+sourceForgeXml.getAbsoluteFile()+"' to \n\t  '"+standaloneXml.getAbsoluteFile()+"' SourceForge security-domain...");
			restore();
		}
		else if("save".equals(operation)) {
			System.out.println("Saving '"+standaloneXml.getAbsoluteFile()+"' SourceForge security-domain to \n\t  '"+sourceForgeXml.getCanonicalFile()+"'...");
			save();
		}else {
			System.out.println("Usage Error: You must specify the desired operation");
		}
		// Runs for every branch, including the usage error, so the output file is written even
		// when nothing was changed.
		System.out.println("Writing '" + outputXml.getName() + "'");
		store();
		System.out.println("Exiting.");
	}
	
	void setup() throws SAXException, IOException {
		Document inXml = getDocument(standaloneXml);
		// Changes are made on a copy imported into a new document, leaving the parsed input as
		// read.
		outXml = copyDocument(inXml);
		if("upgrade".equals(operation)) {
			loginConfig    = getDocument(loginConfigXml);
		}
		else if("restore".equals(operation)) {
			configFragment = getDocument(sourceForgeXml);
		}
		else if("save".equals(operation)) {
			// create an empty document for the saved security-domain fragment
			outXml = builder.newDocument();
			// In save mode the output target becomes the fragment file, and any existing copy is
			// deleted before store writes the extracted domain there.
			outputXml = new File(System.getProperty("auth.sourceforgeXml",
			"./config-xml/sourceforge-security-domain.xml"));
			if(outputXml.exists()) {
				System.out.println("Deleting existing "+outputXml.getName());
				outputXml.delete();
			}
		}
		else {
			System.out.println("Usage Error: You must specify the desired operation");
		}
	}

	//------------------------------------------------------------------
	// Operations
	//------------------------------------------------------------------

	void upgrade(Properties properties) {
	}

	void restore() {
		String policyName = "SourceForge";
		perform(policyName);
		System.out.println("done");
	}
	
	void save() {
		String policyName = "SourceForge";
		Element securityDomain = null;
		Document inXml = null;
		try {
			inXml    = getDocument(standaloneXml);
		}catch(Exception e) {
			System.out.println("Failed to load "+standaloneXml.getName());
		}
		// find the policy name in the document, create a copy and add to a new document 
		// replace all of the text nodes that have non-whitespace text with an attribute 'value' 
		if(policyName != null ) {
			// findElement matches by suffix and returns null on duplicates, so an absent or
			// ambiguous SourceForge domain ends in the exception below.
			securityDomain = findElement(inXml.getDocumentElement(),"security-domain","name", policyName);
			if(securityDomain == null) {
				throw new NullPointerException("Security Domain is Null");
			}
			// importNode makes a deep copy owned by outXml, which is required before it can be
			// appended there.
			Node newChild = outXml.importNode(securityDomain, true);
			NodeList newChildren = newChild.getChildNodes();
			// Append a copy of the child nodes to the document local element... 
			DomUtils.appendList(newChild, DomUtils.copyNodeList(newChildren));
			// Attach the security-domain to the new document
			outXml.appendChild(newChild);
			// Runs over the whole new document, so every non-blank text in the saved domain
			// becomes a value attribute.
			convertTextNodes(outXml);
		}		
	}
	
	void perform(String policyName) {
		replaceDomain(policyName);
	}
	
	void replaceDomain(String policyName) {
		// The fragment's root element is the source; when it is null, the configuration is left as
		// it was.
		Element sourceDomain = findSecurityDomain(policyName);
		if (sourceDomain != null) {
			Element securityDomain = findElement(outXml.getDocumentElement(), "security-domain", "name",
					policyName);
			if(securityDomain == null) {
				// When the configuration has no such domain, a new one is appended under the first
				// security-domains element.
				securityDomain = makeSecurityDomain(policyName);
			}
			// Clearing first makes the fragment's children replace the old content instead of
			// being added to it.
			DomUtils.removeChildren(securityDomain);
			copySecurityDomain(sourceDomain, securityDomain);
			System.out.println("replaced policy name='" + policyName + "'");
		}
	}
	void insertDomain(String policyName, String moduleCode) {
		// The whole matching application-policy element is what gets imported under
		// authentication, and nothing happens if it is missing.
		Element loginModule = findApplicationPolicy(policyName, moduleCode);
		if(loginModule != null) {
			Element securityDomain = findElement(outXml.getDocumentElement(),
					"security-domain", "name", policyName);
			if(securityDomain != null) {
				// Skips the insert when the domain already has a login-module whose code ends with
				// moduleCode.
				if(findElement(securityDomain, "login-module", "code", moduleCode) != null) {
					System.out.println("cannot insert policy name='"+policyName+"', login module='"+moduleCode+"'; already defined");
					return;
				}
			}
			else {
				securityDomain = makeSecurityDomain(policyName);
			}
			Element authentication = getAuthentication(securityDomain);
			copyLoginModule(loginModule, authentication);
			System.out.println("inserted policy name='"+policyName+"', login module='"+moduleCode+"'");
		}
	}

	//------------------------------------------------------------------
	// Implementation
	//------------------------------------------------------------------

	Element findApplicationPolicy(String policyName, String moduleCode) {
		Element applicationPolicy = findElement(
				loginConfig.getDocumentElement(),"application-policy","name", policyName);
		if(applicationPolicy == null) {
			System.out.println("source policy name='"+policyName+" not found");
		}
		return applicationPolicy;
	}
	
	
	Element findSecurityDomain(String policyName, String moduleCode) {
		Element securityDomain = findElement(outXml.getDocumentElement(), "security-domain", "name", policyName);
		// findElement returns null for a null parent, so a missing domain also yields null here.
		Element loginModule = findElement(securityDomain, "login-module", "code", moduleCode);
		return loginModule;
	}
	
	Element findApplicationPolicy(String policyName) {
		Element applicationPolicy = findElement(loginConfig.getDocumentElement(),
				"application-policy", "name", policyName);
		if (applicationPolicy == null) {
			System.out.println("source policy name='" + policyName + "' not found");
		}
		return applicationPolicy;
	}

	Element findSecurityDomain(String policyName) {
		// The fragment file holds the domain as its root, so its first child is returned whatever
		// policyName is.
		Element securityDomain = (Element) configFragment.getFirstChild();
		return securityDomain;
	}

	Element makeSecurityDomain(String policyName) {
		Element securityDomains = (Element)outXml.getElementsByTagName("security-domains").item(0);
		Element securityDomain = makeElement(securityDomains, "security-domain");
		securityDomain.setAttribute("name", policyName);
		return securityDomain;
	}

	Element getAuthentication(Element securityDomain) {
		// Only the first authentication descendant is used; one is created when none exists.
		Element authentication = (Element)securityDomain.getElementsByTagName("authentication").item(0);
		if(authentication == null) {
			authentication = makeElement(securityDomain, "authentication");
		}
		return authentication;
	}

	/**
	 * Searches all descendants with the given tag and matches when the attribute ends with value;
	 * a missing attribute reads as an empty string. Returns null when parent is null, nothing
	 * matches, or more than one element matches, e.g. names SourceForge and OldSourceForge both
	 * ending in SourceForge.
	 */
	Element findElement(Element parent, String tag, String name, String value) {

		Element child = null;

		if(parent != null) {
			// Iterate over element with given tag name...
			NodeList elements = parent.getElementsByTagName(tag);
			for(int i = 0; i < elements.getLength(); i++) {
				Element item = (Element) elements.item(i);
				// If the attribute ends with the given value...
				if(item.getAttribute(name).endsWith(value)) {
					// Check that the match is unique...
					if(child != null) {
						System.out.println("multiple <" + tag + ' ' + name + "='..." + value + "'> elements were found");
						return null;
					}
					child = item;
					// Don't break so that we can check for dups.
				}

			}
		}
		return child;
	}

	void copyLoginModule(Element loginModule, Element authentication) {
		Document ownerDocument = authentication.getOwnerDocument();
		Node newChild = ownerDocument.importNode(loginModule, true);
		// Append the imported login module to the authentication element... 
		authentication.appendChild(newChild);
		convertTextNodes(authentication);
	}

	void copySecurityDomain(Element sourceDomain, Element targetDomain) {
		Document ownerDocument = targetDomain.getOwnerDocument();
		Node newChild = ownerDocument.importNode(sourceDomain, true);
		NodeList newChildren = newChild.getChildNodes();
		// Append a copy of the child nodes to the document local element... 
		DomUtils.appendList(targetDomain, DomUtils.copyNodeList(newChildren));
		convertTextNodes(targetDomain);
	}

	/**
	 * Recursive walk over elements: each text child with non-blank content has its trimmed text
	 * set as the parent's value attribute, e.g. <password> secret </password> becomes <password
	 * value="secret">. If one element has several such text children, the last one wins; comments
	 * and CDATA are left alone.
	 */
	void convertTextNodes(Node parent) {
		NodeList list = parent.getChildNodes();
		for(int i=0; i<list.getLength(); i++) {
			Node child = list.item(i);
			switch(child.getNodeType()) {
				case Node.ELEMENT_NODE: {
					convertTextNodes(child);
					break;
				}
				case Node.TEXT_NODE: {
					String text = child.getNodeValue().trim();
					if(text.length() > 0) {
						// move the text into the parent's 'value' attribute,
						// overriding any 'value' that was originally in the XML fragment
						((Element)parent).setAttribute("value", text);
						// The node is emptied rather than removed, so the loop index stays aligned
						// with the live child list.
						child.setNodeValue("");
					}
					break;
				}
			}
		}
	}

	/**
	 * The new element goes at the end of the parent's children, in the parent's own document.
	 */
	Element makeElement(Element parent, String tagName) {
		Element newChild = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(newChild);
		return newChild;
	}

	//------------------------------------------------------------------
	// Utilities
	//------------------------------------------------------------------

	void store() throws TransformerException {
		// The transformer overwrites the target file with the indented document.
		putDocument(outXml, outputXml);
	}

	Document getDocument(String key) throws SAXException, IOException {
		// The path comes from the system property named by key, so a missing property fails in
		// getValue before any parsing.
		return builder.parse(getFile(key));
	}

	Document getDocument(File file) throws SAXException, IOException {
		return builder.parse(file);
	}

	void putDocument(Document document, String key) throws TransformerException {
		DOMSource    source = new DOMSource(document);
		StreamResult res    = new StreamResult(getFile(key));
		transformer.transform(source, res);
	}
	
	void putDocument(Document document, File file) throws TransformerException {
		DOMSource    source = new DOMSource(document);
		StreamResult res    = new StreamResult(file);
		transformer.transform(source, res);
	}

	File getFile(String key) {
		return new File(getValue(key));
	}

	Document copyDocument(Document inDocument) {

		Node inRoot = inDocument.getDocumentElement();

		Document outDocument = builder.newDocument();
		// Marks the copy as standalone, which the transformer reflects in the XML declaration it
		// writes.
		outDocument.setXmlStandalone(true);

		Node outRoot = outDocument.importNode(inRoot, true);
		outDocument.appendChild(outRoot);

		return outDocument;
	}

	String getValue(String key) {
		String value = System.getProperty(key);
		if(value == null) {
			// Names the missing -D option so the command line can be corrected.
			throw new IllegalArgumentException("missing -D" + key + " parameter");
		}
		return value;
	}

}
