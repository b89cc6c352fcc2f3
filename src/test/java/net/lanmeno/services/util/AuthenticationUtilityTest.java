/*
 * Drives AuthenticationUtility.start once per operation against files copied into a temporary
 * folder, then parses the written files and checks their DOM trees. setUp copies the stubs and
 * points the file properties at them, run sets the operation property and calls start, and
 * tearDown clears every key afterwards. load parses with the utility's own builder and drops
 * whitespace-only text, so indenting differences do not break isEqualNode comparisons.
 */
package net.lanmeno.services.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs each operation through start() on copies of the stand-ins in stubs/config-xml.
 */
public class AuthenticationUtilityTest {

	/**
	 * Every property that setUp and run set; tearDown clears exactly these, so a new key must be
	 * added here or it carries into later tests in the same JVM.
	 */
	static final String[] KEYS = { "auth.operation", "auth.standaloneXml", "auth.outputXml",
			"auth.sourceforgeXml", "auth.loginConfig" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * output and fragment are only paths; nothing exists there until start writes them.
	 */
	File standalone, output, fragment;

	@Before
	public void setUp() throws Exception {
		standalone = copyStub("standalone-full.xml");
		output     = new File(folder.getRoot(), "new-standalone-full.xml");
		fragment   = new File(folder.getRoot(), "sourceforge-security-domain.xml");
		// The tests hand file locations to the utility only through system properties.
		System.setProperty("auth.standaloneXml", standalone.getPath());
		System.setProperty("auth.outputXml", output.getPath());
		System.setProperty("auth.sourceforgeXml", fragment.getPath());
		System.setProperty("auth.loginConfig", copyStub("login-config.xml").getPath());
	}

	@After
	public void tearDown() {
		for(String key : KEYS) {
			System.clearProperty(key);
		}
	}

	@Test
	public void saveWritesOnlyTheSourceForgeDomainWithTextInValueAttributes() throws Exception {
		run("save");
		Element domain = load(fragment).getDocumentElement();
		assertEquals("security-domain", domain.getTagName());
		assertEquals("SourceForge", domain.getAttribute("name"));
		Element option = (Element) domain.getElementsByTagName("module-option").item(0);
		assertEquals("usersProperties", option.getAttribute("name"));
		assertEquals("sourceforge-users.properties", option.getAttribute("value"));
		// Saving moves option text into the value attribute, leaving the element empty.
		assertEquals("", option.getTextContent());
	}

	@Test
	public void restoreReplacesTheSourceForgeChildrenWithTheSavedOnes() throws Exception {
		// The saved option here holds its value as text, "b", so the later check shows restore
		// turns text back into a value attribute.
		Files.writeString(fragment.toPath(), "<security-domain name=\"SourceForge\"><authentication>"
				+ "<login-module code=\"Saved\" flag=\"required\"><module-option name=\"a\">b</module-option>"
				+ "</login-module></authentication></security-domain>");
		byte[] before = Files.readAllBytes(standalone.toPath());
		run("restore");
		// Restore writes to the output path and must leave the input bytes unchanged.
		assertArrayEquals(before, Files.readAllBytes(standalone.toPath()));
		Document in = load(standalone), out = load(output);
		Element domain = domain(out, "SourceForge");
		NodeList modules = domain.getElementsByTagName("login-module");
		assertEquals(1, modules.getLength());
		assertEquals("Saved", ((Element) modules.item(0)).getAttribute("code"));
		Element option = (Element) domain.getElementsByTagName("module-option").item(0);
		assertEquals("b", option.getAttribute("value"));
		// Domains other than the restored one must come through identical.
		assertTrue(domain(in, "other").isEqualNode(domain(out, "other")));
	}

	@Test
	public void restoreAddsTheDomainWhenTheTargetLacksIt() throws Exception {
		run("save");
		// (?s) lets the dot match newlines, and the lazy .*? stops at the first closing tag, so
		// only that one domain is cut out.
		String xml = Files.readString(standalone.toPath()).replaceAll("(?s)<security-domain name=\"SourceForge\".*?</security-domain>", "");
		Files.writeString(standalone.toPath(), xml);
		run("restore");
		assertEquals(1, domain(load(output), "SourceForge").getElementsByTagName("login-module").getLength());
	}

	@Test
	public void upgradeWritesTheUnchangedCopy() throws Exception {
		run("upgrade");
		// Compared after whitespace stripping, so re-indentation by the writer is ignored.
		assertTrue(load(standalone).getDocumentElement().isEqualNode(load(output).getDocumentElement()));
	}

	@Test
	public void unknownOperationWritesTheUnchangedCopy() throws Exception {
		run("unknown");
		assertTrue(load(standalone).getDocumentElement().isEqualNode(load(output).getDocumentElement()));
	}

	@Test
	public void saveRefusesANameSuffixThatMatchesTwice() throws Exception {
		// Renaming "other" leaves two domain names ending in the same suffix.
		String xml = Files.readString(standalone.toPath()).replace("name=\"other\"", "name=\"OldSourceForge\"");
		Files.writeString(standalone.toPath(), xml);
		try {
			run("save");
			fail("save accepted two domains ending in SourceForge");
		}
		catch(NullPointerException e) {
			// The test expects this exact exception and message from start in that case.
			assertEquals("Security Domain is Null", e.getMessage());
		}
	}

	//------------------------------------------------------------------
	// Helpers
	//------------------------------------------------------------------

	void run(String operation) throws Exception {
		System.setProperty("auth.operation", operation);
		// Arguments are empty; every input comes from the properties.
		new AuthenticationUtility().start(new String[0]);
	}

	File copyStub(String name) throws Exception {
		Path target = folder.getRoot().toPath().resolve(name);
		// Files.copy throws if the target already exists; the source path is resolved against the
		// working directory.
		return Files.copy(Paths.get("stubs", "config-xml", name), target).toFile();
	}

	/**
	 * Parses file and drops whitespace-only text, which the transformer's indenting changes.
	 */
	Document load(File file) throws Exception {
		Document document = AuthenticationUtility.builder.parse(file);
		strip(document.getDocumentElement());
		return document;
	}

	void strip(Node parent) {
		// Iterates over a copy because removeChild shrinks the live list, which would skip the
		// child after each removed one.
		for(Node child : DomUtils.copyNodeList(parent.getChildNodes())) {
			// Only whitespace-only text is dropped; every other node is descended into, and nodes
			// without children simply end the recursion.
			if(child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				parent.removeChild(child);
			}
			else {
				strip(child);
			}
		}
	}

	Element domain(Document document, String name) {
		NodeList domains = document.getElementsByTagName("security-domain");
		for(int i = 0; i < domains.getLength(); i++) {
			Element domain = (Element) domains.item(i);
			if(name.equals(domain.getAttribute("name"))) {
				return domain;
			}
		}
		// Fails the calling test with the missing name rather than returning null.
		throw new AssertionError("no security-domain " + name);
	}
}
