/*
 * Static helpers that read attributes and text from W3C DOM nodes, turning a missing node,
 * attribute or child into null or a caller-supplied default. The typed overloads build on the
 * String getAttribute and on getChild, which finds direct children by node name.
 */
package com.alvatec.pocketpush;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static utility functions for parsing XML
 *
 */
public class ParseXML
{
	public static String getAttribute(Node node, String attribute)
	{
		String result = null;
		
		// Returns null for a null or non-element node and for an absent attribute; a present but
		// empty attribute yields "".
		if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)) {
			return result;
		}
		
		Element element = (Element) node;
		
		if (element.hasAttribute(attribute)) {
			result = element.getAttribute(attribute);
		}
		
		return result;
	}
	
	public static int getAttribute(Node node, String attribute, int defaultValue)
	{
		int result = defaultValue;
		
		String string = getAttribute(node, attribute);
		// Here and in the float overload, any parse failure leaves the default, including the null
		// string from an absent attribute; "12" gives 12, while "12px" gives the default.
		try {
			result = Integer.parseInt(string);
		} catch(Exception ex) { }
		
		return result;
	}
	
	public static float getAttribute(Node node, String attribute, float defaultValue)
	{
		float result = defaultValue;
		
		String string = getAttribute(node, attribute);
		try {
			result = Float.parseFloat(string);
		} catch(Exception ex) { }
		
		return result;
	}

	public static boolean getAttribute(Node node, String attribute, boolean defaultValue)
	{
		boolean result = defaultValue;
		
		String string = getAttribute(node, attribute);
		// Only "yes", "1", "no" and "0" are recognised, and case matters, so "true" or "Yes" leave
		// the default.
		if (string != null) {
			if (string.equals("yes") || string.equals("1")) {
				result = true;
			} else if (string.equals("no") || string.equals("0")) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Searches only direct children and returns the first whose node name matches exactly, or
	 * null.
	 */
	public static Node getChild(Node parent, String child)
	{
		Node result = null;
		
		if (parent == null) {
			return result;
		}
		
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		
		for (int index = 0; index < size; index++) {
			Node node = list.item(index);
			if (node.getNodeName().equals(child)) {
				result = node;
				break;
			}
		}
		
		return result;
	}
	
	public static List<Node> getChildren(Node parent, String child)
	{
		List<Node> result = new ArrayList<Node>();
		
		if (parent == null) {
			return result;
		}
		
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		
		for (int index = 0; index < size; index++) {
			Node node = list.item(index);
			if (node.getNodeName().equals(child)) {
				result.add(node);
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the first element with this tag anywhere in the document, in document order.
	 */
	public static String getData(Document xml, String tag)
	{
		String result = null;
		
		if (xml == null) {
			return result;
		}
		
		NodeList list = xml.getElementsByTagName(tag);
		if (list.getLength() > 0) {
			result = getData(list.item(0));
		}
		
		return result;
	}
	
	/**
	 * Returns null only for a null node; otherwise it returns the trimmed first text child, or ""
	 * when there is none. Only that first text node is read, so for a node holding a line break,
	 * then a child element, then "hi", the result is "".
	 */
	public static String getData(Node parent)
	{
		String result = null;
		
		if (parent == null) {
			return result;
		}
		
		result = "";
		
		NodeList list = parent.getChildNodes();
		int size = list.getLength();
		
		for (int index = 0; index < size; index++) {
			Node node = list.item(index);
			
			if (node.getNodeType() == Node.TEXT_NODE) {
				result = node.getNodeValue().trim();
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Acts like getData(Node) applied to getChild(parent, child): null when the child is missing,
	 * "" when it has no text node.
	 */
	public static String getData(Node parent, String child)
	{
		String result = null;
		
		Node node = getChild(parent, child);
		if (node != null) {
			result = "";
			
			NodeList list = node.getChildNodes();
			int size = list.getLength();
			
			for (int index = 0; index < size; index++) {
				node = list.item(index);
				
				if (node.getNodeType() == Node.TEXT_NODE) {
					result = node.getNodeValue().trim();
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A missing child, a child without text, or a value other than yes, 1, no or 0 leaves the
	 * default.
	 */
	public static boolean getData(Node parent, String child, boolean defaultValue)
	{
		boolean result = defaultValue;
		
		String text = null;
		Node node = getChild(parent, child);
		if (node != null) {
			NodeList list = node.getChildNodes();
			int size = list.getLength();
			
			for (int index = 0; index < size; index++) {
				node = list.item(index);
				
				if (node.getNodeType() == Node.TEXT_NODE) {
					text = node.getNodeValue().trim();
					break;
				}
			}
		}
		
		if (text != null) {
			if (text.equals("yes") || text.equals("1")) {
				result = true;
			} else if (text.equals("no") || text.equals("0")) {
				result = false;
			}
		}
		
		return result;
	}
	
	public static int getData(Node parent, String child, int defaultValue)
	{
		String text = null;
		Node node = getChild(parent, child);
		if (node != null) {
			NodeList list = node.getChildNodes();
			int size = list.getLength();
			
			for (int index = 0; index < size; index++) {
				node = list.item(index);
				
				if (node.getNodeType() == Node.TEXT_NODE) {
					text = node.getNodeValue().trim();
					break;
				}
			}
		}
		
		// A missing child or one without a text node gives the default, but text that is not an
		// integer makes Integer.parseInt throw NumberFormatException, which this method does not
		// catch.
		return (text != null) ? Integer.parseInt(text) : defaultValue;
	}
	
	/**
	 * Expects a non-null document, since getElementsByTagName is called without a check; returns
	 * the first matching element or null.
	 */
	public static Node getElement(Document xml, String tag)
	{
		Node result = null;
		
		NodeList list = xml.getElementsByTagName(tag);
		if ((list != null) && (list.getLength() >= 1)) {
			result = list.item(0);
		}
		
		return result;
	}
}
