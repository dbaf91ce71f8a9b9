/*
 * Wraps a native document handle as a W3C DOM Document and XPathEvaluator. Each factory or lookup
 * method locks the shared db object, calls checkNotReleased, passes the document's cObjectID to a
 * static native method, and wraps the returned native handle in a new Java object bound to the
 * same db; a zero handle becomes null. XPath calls all go through one evaluator, which is obtained
 * lazily through queryInterface and cached in a field. When the document's own handle has been
 * zeroed, release also zeroes the handle of that cached evaluator.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.jni.BdXMLDBImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownNative;
import com.obdara.bdbe.xml.xpath.jni.BdXMLXPathEvaluator;
import com.obdara.jni.JNIObject;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathExpression;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;

public class DOMDocument extends DOMNode implements org.w3c.dom.Document
	, XPathEvaluator {
	/**
	 * Cached XPath evaluator. It is null until the first createExpression, createNSResolver or
	 * evaluate call, and that object is reused for every later call. It is only read or written
	 * while holding db.
	 */
	private BdXMLXPathEvaluator xpathevaluator;

	/**
	 * DOMNode keeps the handle and db. db is the monitor that each native-calling method below
	 * locks.
	 */
	public DOMDocument(long cID, BdbeDB database) {
		super(cID, database);
	}

	//-------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------
	public Node adoptNode(Node source) {
		throw new RuntimeException("Not implemented");
	}
	
	public Attr createAttribute(String name) throws DOMException {
		synchronized (db) {
			checkNotReleased();
			// name reaches native code without a Java null check, unlike createElement. A zero
			// handle from native code yields null.
			long cID = createAttribute(cObjectID, name);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		synchronized (db) {
			checkNotReleased();
			// Neither namespaceURI nor qualifiedName is checked for null here; both reach the
			// native call as given.
			long cID = createAttributeNS(cObjectID, namespaceURI, qualifiedName);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}
	
	public CDATASection createCDATASection(String data) throws DOMException {
		synchronized (db) {
			checkNotReleased();
			long cID = createCDATASection(cObjectID, data);
			if (cID == 0)
				return null;
			return new DOMCDATASection(cID, db);
		}
	}

	public Comment createComment(String data) {
		synchronized (db) {
			checkNotReleased();
			long cID = createComment(cObjectID, data);
			if (cID == 0)
				return null;
			return new DOMComment(cID, db);
		}
	}

	public DocumentFragment createDocumentFragment() {
		synchronized (db) {
			checkNotReleased();
			long cID = createDocumentFragment(cObjectID);
			if (cID == 0)
				return null;
			return new DOMDocumentFragment(cID, db);
		}
	}

	public Element createElement(String tagName) throws DOMException {
		synchronized (db) {
			checkNotReleased();
			// A null tagName throws NullPointerException before any native call, so native code
			// never receives a null tag name.
			if (tagName == null)
				throw new NullPointerException();
			long cID = createElement(cObjectID, tagName);
			if (cID == 0)
				return null;
			return new DOMElement(cID, db);
		}
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) {
		synchronized (db) {
			checkNotReleased();
			// Both arguments must be non-null, including namespaceURI. Either one being null
			// throws NullPointerException before the native call.
			if (namespaceURI == null || qualifiedName == null)
				throw new NullPointerException();
			long cID = createElementNS(cObjectID, namespaceURI, qualifiedName);
			if (cID == 0)
				return null;
			return new DOMElement(cID, db);
		}
	}

	public EntityReference createEntityReference(String name)
		throws DOMException {
		synchronized (db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			long cID = createEntityReference(cObjectID, name);
			if (cID == 0)
				return null;
			return new DOMEntityReference(cID, db);
		}
	}
	
	public ProcessingInstruction createProcessingInstruction(String target,
			String data) throws DOMException {
		synchronized (db) {
			checkNotReleased();
			// target and data are not null-checked here. Any validation happens in the native
			// call, which is declared to throw DOMException.
			long cID = createProcessingInstruction(cObjectID, target, data);
			if (cID == 0)
				return null;
			return new DOMProcessingInstruction(cID, db);
		}
	}

	public Text createTextNode(String data) {
		synchronized (db) {
			checkNotReleased();
			if (data == null) {
				throw new NullPointerException();
			}
			long cID = createTextNode(cObjectID, data);
			if (cID == 0) {
				return null;
			}
			return new DOMText(cID, db);
		}	
	}

	public DocumentType getDoctype() {
		synchronized (db) {
			checkNotReleased();
			// A zero handle yields null, which callers see as the document having no doctype.
			long cID = getDoctype(cObjectID);
			if (cID == 0)
				return null;
			return new DOMDocumentType(cID, db);
		}
	}

	public Element getDocumentElement() {
		synchronized (db) {
			checkNotReleased();
			long cID = getDocumentElement(cObjectID);
			if (cID == 0)
				return null;
			return new DOMElement(cID, db);
		}
	}

	public Element getElementById(String elementId) {
		synchronized (db) {
			checkNotReleased();
			if (elementId == null)
				throw new NullPointerException();
			long cID = getElementById(cObjectID, elementId);
			if (cID == 0)
				return null;
			return new DOMElement(cID, db);
		}
	}

	public NodeList getElementsByTagName(String tagName) {
		synchronized (db) {
			checkNotReleased();
			if (tagName == null)
				throw new NullPointerException();
			// Each call wraps the returned handle in a new DOMNodeList bound to db, so repeated
			// calls give distinct Java list objects.
			long cID = getElementsByTagName(cObjectID, tagName);
			if (cID == 0)
				return null;
			return new DOMNodeList(cID, db);
		}
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			long cID = getElementsByTagNameNS(cObjectID, namespaceURI, localName);
			if (cID == 0)
				return null;
			return new DOMNodeList(cID, db);
		}
	}

	public String getEncoding() {
		throw new RuntimeException("Not implemented");
	}

	public DOMImplementation getImplementation() {
		synchronized (db) {
			checkNotReleased();
			// The owner of db is cast to BdXMLDBImpl. If it is any other type, ClassCastException
			// is thrown.
			BdXMLDBImpl owner = (BdXMLDBImpl)BdbeImpl.getOwner(db);
			// The owner itself is returned as the DOMImplementation. Each call increments its
			// addrefsExcluded counter exactly once while holding the db lock.
			owner.addrefsExcluded++;
			return owner;
		}
	}

	public boolean getStandalone() {
		throw new RuntimeException("Not implemented");
	}

	public boolean getStrictErrorChecking() {
		throw new RuntimeException("Not implemented");
	}

	public String getVersion() {
		throw new RuntimeException("Not implemented");
	}

	public Node importNode(Node node, boolean deep) {
		synchronized (db) {
			// node must extend JNIObject, or the cast throws ClassCastException; a null node
			// throws NullPointerException here. Both this document and node pass checkNotReleased
			// before either handle reaches native code.
			checkNotReleased();
			((JNIObject)node).checkNotReleased();
			long cID = importNode(cObjectID
					, ((JNIObject)node).cObjectID
					, deep);
			if (cID == 0) {
				return null;
			}
			// The imported node can be of any node type, so DOMDOMImplementation.GetDOMNode builds
			// its wrapper from the handle instead of a fixed constructor like the create methods
			// use.
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public void setEncoding(String encoding) {
		throw new RuntimeException("Not implemented");
	}

	public void setStandalone(boolean standalone) {
		throw new RuntimeException("Not implemented");
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		throw new RuntimeException("Not implemented");
	}

	public void setVersion(String version) {
		throw new RuntimeException("Not implemented");
	}

	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private static native long createAttribute(long cDocumentID, String name)
		throws DOMException;
	/**
	 * Like the other natives here, this takes the document's raw handle and returns a handle that
	 * the public methods treat as null when it is 0. Being static, they see no Java state beyond
	 * their arguments.
	 */
	private static native long createAttributeNS(long cDocumentID, String namespaceURI, String qualifiedName);
	private static native long createCDATASection(long cDocumentID, String data)
		throws DOMException;
	private static native long createComment(long cDocumentID, String data);
	private static native long createDocumentFragment(long cDocumentID);
	private static native long createElement(long cDocumentID, String tagName)
		throws DOMException;
	private static native long createElementNS(long cDocumentID, String namespaceURI, String qualifiedName);
	private static native long createEntityReference(long cDocumentID, String name)
		throws DOMException;
	private static native long createProcessingInstruction(long cDocumentID, String target, String data)
		throws DOMException;
	private static native long createTextNode(long cDocumentID, String data);
	private static native long getDocumentElement(long cDocumentID);
	private static native long getDoctype(long cDocumentID);
	private static native long getElementById(long cDocumentID, String elementId);
	private static native long getElementsByTagName(long cDocumentID, String tagName);
	private static native long getElementsByTagNameNS(long cDocumentID, String namespaceURI, String localName);
	private static native long importNode(long cDocumentID, long cNodeID, boolean deep);

	//-------------------------------------------------------------------------
	// public: DOM Level 3 XPath extensions
	//-------------------------------------------------------------------------
	// XPathEvaluator
	public XPathExpression createExpression(String expression,
											XPathNSResolver resolver) {
		// The call is delegated to the cached evaluator. Only getXPathEvaluator holds the db lock,
		// so the delegated call itself is not wrapped in this class's lock.
		return getXPathEvaluator().createExpression(expression, resolver);
	}
	public XPathNSResolver createNSResolver(Node nodeResolver) {
		return getXPathEvaluator().createNSResolver(nodeResolver);
	}
	public Object evaluate(String expression,
								Node contextNode,
								XPathNSResolver resolver,
								short type,
								Object result) {
		return getXPathEvaluator().evaluate(expression, contextNode,
											resolver, type, result);
	}

	/**
	 * Synchronized on db, so two threads cannot race to create the evaluator on first use.
	 */
	private XPathEvaluator getXPathEvaluator() {
		synchronized (db) {
			// The evaluator is created at most once per document. After the first success the
			// field stays set, and later calls return it without calling checkNotReleased again.
			if (xpathevaluator == null) {
				checkNotReleased();
				try {
					// Asks native code for the XPath-evaluator interface of this same document
					// object, identified by OBDARA_IF_XPATH_EVALUATOR. The returned handle is
					// wrapped and bound to db.
					long evaluatorID = ObdaraUnknownNative.queryInterface(this.cObjectID, ObdaraIf.OBDARA_IF_XPATH_EVALUATOR);
					xpathevaluator = new BdXMLXPathEvaluator(evaluatorID, db);
					// nativeRelease is called once on the new wrapper, right after it is
					// constructed and assigned. That same object then serves every later XPath
					// call.
					xpathevaluator.nativeRelease();
				} catch (BdXMLException exc) {
					// Only the message is carried over, because the BdXMLException is not set as
					// the cause. If queryInterface or the constructor threw, the field stays null
					// and the next call tries again.
					throw new RuntimeException(exc.getMessage());
				}
			}

			return xpathevaluator;
		}
	}

	public void release() {
		// Lock db before super.release().
		synchronized (db) {
			super.release();
			// The cached evaluator's handle is zeroed only when super.release has zeroed this
			// document's cObjectID. That way the evaluator does not keep using a handle whose
			// document has been released.
			if (cObjectID == 0) {
				if (xpathevaluator != null) {
					xpathevaluator.cObjectID = 0;
				}
			}
		}
	}

	// DOM Level 3 members of Document
	public String getDocumentURI() { throw new RuntimeException("Not implemented"); }
	public org.w3c.dom.DOMConfiguration getDomConfig() { throw new RuntimeException("Not implemented"); }
	public String getInputEncoding() { throw new RuntimeException("Not implemented"); }
	public String getXmlEncoding() { throw new RuntimeException("Not implemented"); }
	public boolean getXmlStandalone() { throw new RuntimeException("Not implemented"); }
	public String getXmlVersion() { throw new RuntimeException("Not implemented"); }
	public void normalizeDocument() { throw new RuntimeException("Not implemented"); }
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) { throw new RuntimeException("Not implemented"); }
	public void setDocumentURI(String documentURI) { throw new RuntimeException("Not implemented"); }
	public void setXmlStandalone(boolean xmlStandalone) { throw new RuntimeException("Not implemented"); }
	public void setXmlVersion(String xmlVersion) { throw new RuntimeException("Not implemented"); }
}
