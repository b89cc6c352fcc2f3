package net.lanmeno.services.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static DOM helpers used by AuthenticationUtility to move nodes between parents.
 */
class DomUtils {

	/**
	 * Returns a snapshot of the nodes. A live NodeList shrinks while its nodes are moved to
	 * another parent, so callers iterate over the copy instead.
	 */
	static List<Node> copyNodeList(NodeList nodeList) {
		List<Node> nodes = new ArrayList<Node>(nodeList.getLength());
		for(int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i));
		}
		return nodes;
	}

	/**
	 * Appends each node to parent, in order; a node that already has a parent is moved.
	 */
	static void appendList(Node parent, List<Node> nodes) {
		for(Node node : nodes) {
			parent.appendChild(node);
		}
	}

	static void removeChildren(Element element) {
		// Always remove the first child until none remain...
		while(element.hasChildNodes()) {
			element.removeChild(element.getFirstChild());
		}
	}

}
