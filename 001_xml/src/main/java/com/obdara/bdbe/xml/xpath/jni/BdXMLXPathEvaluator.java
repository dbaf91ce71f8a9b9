/*
 * Creates XPath expressions and namespace resolvers, and evaluates XPath strings, by passing the
 * native ids of this object, the context node and any resolver to static native methods. Each
 * non-zero id that comes back is wrapped in a BdXMLXPathExpression, BdXMLXPathNSResolver or
 * BdXMLXPathResult bound to the same database. Every public call holds the database's monitor, so
 * calls for one database run one at a time. GetDOMNode turns native node ids back into Java nodes
 * for the result classes.
 */
package com.obdara.bdbe.xml.xpath.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.xml.dom.jni.DOMDOMImplementation;
import com.obdara.bdbe.xml.dom.jni.DOMNode;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.jni.JNIObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathException;
import org.w3c.dom.xpath.XPathExpression;
import org.w3c.dom.xpath.XPathNamespace;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;

/**
 * XPath evaluator that delegates creation and evaluation of expressions to the native XML library.
 */

public class BdXMLXPathEvaluator extends ObdaraUnknownImpl implements XPathEvaluator {
	
	/**
	 * Database whose monitor every call locks, and which is handed to every wrapper made here.
	 */
	private BdbeDB db;
	
	/**
	 * Unlike the wrappers it creates, the evaluator does not register itself with the database,
	 * and its release does nothing, so releasing it never closes the database.
	 */
	public BdXMLXPathEvaluator(long cID, BdbeDB db) {
		super(cID);
		this.db = db;
	}
	
	// createExpression
	private static native long createExpression(long cObjectID, String expression, long  resolver) throws XPathException;
	
	public XPathExpression createExpression(String expression, XPathNSResolver resolver) throws XPathException, DOMException {
		synchronized(db) {
			this.checkNotReleased();
			// Zero is what native code receives when no resolver is given.
			long resolverid = 0;
			if (resolver != null) {
				((JNIObject)resolver).checkNotReleased();
				resolverid = ((JNIObject)resolver).cObjectID;
			}
			long cID = createExpression(this.cObjectID, expression, resolverid);
			XPathExpression toReturn = null;
			// A zero id from native code yields null rather than an expression.
			if (cID != 0) {
				toReturn = new BdXMLXPathExpression(cID, db);
			}
			return toReturn;
		}
	}
	
	@Override
	public void release() {
		// nothing to release
	}
	
	// createNSResolver
	private static native long createNSResolver(long cObjectID, long  nodeResolver) throws XPathException;
	
	/**
	 * Unlike createExpression, the node is required: a null node fails at checkNotReleased with
	 * NullPointerException.
	 */
	public XPathNSResolver createNSResolver(Node nodeResolver) {
		synchronized(db) {
			this.checkNotReleased();
			((JNIObject)nodeResolver).checkNotReleased();
			long cID = createNSResolver(this.cObjectID, ((JNIObject)nodeResolver).cObjectID);
			XPathNSResolver toReturn = null;
			if (cID != 0) {
				toReturn = new BdXMLXPathNSResolver(cID, db);
			}
			return toReturn;
		}
	}
	
	// evaluate
	private static native long evaluate(long cObjectID, String expression, long  contextNode, long resolver, short type) throws XPathException;
	
	public Object evaluate(String expression, Node contextNode, XPathNSResolver resolver, short type, Object result) throws XPathException, DOMException {
		synchronized(db) {
			this.checkNotReleased();
			((JNIObject)contextNode).checkNotReleased();
			// A caller-supplied result is never filled in; the warning is printed and any answer
			// comes back as a newly made BdXMLXPathResult.
			if (result != null) {
				System.out.println("WARNING: BdXML XPath does not support reuse of XPathResults for evaluation of expressions");
			}
			long resolverid = 0;
			if (resolver != null) {
				((JNIObject)resolver).checkNotReleased();
				resolverid = ((JNIObject)resolver).cObjectID;
			}
			
			XPathResult toReturn = null;
			// The type code goes unchanged to native code; no check is made here on its value.
			long cID = evaluate(this.cObjectID, expression, ((JNIObject)contextNode).cObjectID, resolverid, type);
			if (cID != 0) {
				toReturn = new BdXMLXPathResult(cID, db);
			}
			return toReturn;
		}
		
	}
	/**
	 * Get the Node that a cObjectID refers to.
	 * Node type 13 is an XPath namespace node; all other nodes are handled by the DOM implementation.
	 */
	public static Node GetDOMNode(long cObjectID,BdbeDB db)
	{
		// A zero id skips the type lookup and goes straight to the DOM implementation.
		if (cObjectID != 0)
		{
			int nodeType = DOMNode.getNodeType(cObjectID);
			if (nodeType == XPathNamespace.XPATH_NAMESPACE_NODE)
			{
				return new BdXMLXPathNamespace(cObjectID, db);
			}
		}
		return DOMDOMImplementation.GetDOMNode(cObjectID,db);
		
	}
}
