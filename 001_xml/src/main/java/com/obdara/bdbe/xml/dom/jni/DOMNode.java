package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownNative;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node class.
 * 
 */
public abstract class DOMNode extends ObdaraUnknownImpl implements Node
{
	/**
	 * Adds the Node node to the end of the list of children of this Node.
	 * If the newChild is already in the tree, it is first removed. In
	 * Obdara DOM implementation, use newChild#release() to release the newChild.
	 * @param  newChild  The Node to add. If it is a DocumentFragment object,
	 *                   the entire contents of the document fragment are
	 *                   moved into the child list of this node
	 * @return The Node added
	 * @exception DOMException
	 *                   WRONG_DOCUMENT_ERR: Raised if newChild was created
	 *                   from a different document than the one that created
	 *                   this node
	 *                   HIERARCHY_REQUEST_ERR: Raised if thisnode is of a type
	 *                   that does not allow children of the type of the newChild
	 *                   node, or if the node to append is one of this node's
	 *                   ancestors
	 *                   NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                   readonly or if the previous parent of the node being
	 *                   inserted is readonly
	 */
	public Node appendChild(Node newChild) throws DOMException
	{
		// All native calls on nodes of one database are serialized on the shared db object, so
		// this lock and no other guards the native handles.
		synchronized (db) {
			checkNotReleased();
			((JNIObject)newChild).checkNotReleased();
			// The handle is captured before the call so the returned handle can be compared with
			// it to tell whether native code handed back the same node or a new one.
			long origID = ((JNIObject)newChild).cObjectID;
			long newID = appendChild(cObjectID, origID);
			// When native code returns the same handle it has taken one extra reference on it;
			// that reference is dropped at once and counted in addrefsExcluded instead, so the
			// caller's later release() balances it without freeing the node twice.
			if (newID == origID) {
				ObdaraUnknownNative.release(origID);
				((DOMNode)newChild).addrefsExcluded++;
				return newChild;
			} else {
				// A different handle means native code produced another node, so a fresh wrapper
				// is built for it and the caller owns that wrapper as well.
				return DOMDOMImplementation.GetDOMNode(newID, db);
			}
		}
	}
	/**
	 * Returns the handle of the appended node; DOM errors are thrown from native code as
	 * DOMException.
	 */
	private static native long appendChild(long nodeID, long newChild) throws DOMException;

	/**
	 * Returns a duplicate of this node, when deep is false, it only copies the
	 * node. when deep is true, the operation recursively copies this node and
	 * all of its descendants. When you clone an Element you get the same
	 * element back. When you clone a Text node, you get a new Text node.
	 * @param  deep  Specifies whether the children of the node should also be
	 *               cloned
	 * @return The duplicate node
	 */
	public Node cloneNode(boolean deep)
	{
		synchronized (db) {
			checkNotReleased();
			// The clone is always wrapped as a new Java object that the caller must release, even
			// for a shallow clone.
			return DOMDOMImplementation.GetDOMNode(cloneNode(cObjectID, deep), db);
		}
	}
	private static native long cloneNode(long nodeID, boolean deep);

	/**
	 * Checks if two node objects refer to the same node in document.
	 * @param  obj  Another node reference
	 * @return true if the two refer to the same node; false otherwise
	 */
	public boolean equals(Object obj)
	{
		synchronized (db) {
			checkNotReleased();
			if (obj instanceof DOMNode) {
				((JNIObject)obj).checkNotReleased();
				// Identity is decided by native code on the handles, so two distinct wrappers over
				// one node compare equal; hashCode is not overridden to match.
				return nativeEquals(cObjectID, ((JNIObject)obj).cObjectID);
			}
			// Any object that is not a DOMNode, including null, is never equal.
			return false;
		}
	}
	private static native boolean nativeEquals(long nodeID, long objectID);

	/**
	 * Gets a NamedNodeMap containing the attributes (Attr objects) of this node
	 * if it is an Element or Document type, or null otherwise.
	 * @return The attributes in this node on success or null otherwise
	 */
	public NamedNodeMap getAttributes()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getAttributes(cObjectID);
			// A zero handle means this node has no attribute map, so null is returned rather than
			// an empty map.
			if (objectID==0) {
				return null;
			} else {
				return new DOMNamedNodeMap(objectID, db);
			}
		}
	}
	private static native long getAttributes(long nodeID);

	/**
	 * Gets a NodeList listing the child nodes of this node in the document. If
	 * there are no children, this is an empty NodeList.
	 * @return The child nodes
	 */
	public NodeList getChildNodes()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getChildNodes(cObjectID);
			// A zero handle yields null here, although a node without children is expected to
			// return an empty list.
			if (objectID==0) {
				return null;
			} else {
				return new DOMNodeList(objectID, db);
			}
		}
	}
	private static native long getChildNodes(long nodeID);

	/**
	 * Gets the first child of this node in the document. If there is no such
	 * node, this is null.
	 * @return The first child node
	 */
	public Node getFirstChild()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getFirstChild(cObjectID);
			if (objectID==0) {
				return null;
			} else {
				return DOMDOMImplementation.GetDOMNode(objectID, db);
			}
		}
	}
	private static native long getFirstChild(long nodeID);

	/**
	 * Gets the last child of this node in the document. If there is no such
	 * node, this is null.
	 * @return The last child node
	 */
	public Node getLastChild()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getLastChild(cObjectID);
			if (objectID==0) {
				return null;
			} else {
				return DOMDOMImplementation.GetDOMNode(objectID, db);
			}
		}
	}
	private static native long getLastChild(long nodeID);

	/**
	 * Gets the local part of the qualified name of this node. For nodes of any
	 * type other than ELEMENT_NODE and ATTRIBUTE_NODE and nodes created with
	 * a DOM Level 1 method, such as createElement from the Document
	 * interface, this is always null.
	 * @return The local name
	 */
	public String getLocalName()
	{
		synchronized (db) {
			checkNotReleased();
			// The database handle is passed along with the node, as with every string getter, for
			// native code to use when building the Java string.
			return getLocalName(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getLocalName(long nodeID, long dbID);

	/**
	 * Gets the namespace URI of this node, or null if it is unspecified.
	 * This is not a computed value that is the result of a namespace lookup
	 * based on an examination of the namespace declarations in scope. It is
	 * merely the namespace URI given at creation time. For nodes of any type
	 * other than ELEMENT_NODE and ATTRIBUTE_NODE and nodes created with a DOM
	 * Level 1 method, such as createElement from the Document interface,
	 * this is always null.
	 * @return The namespace URI
	 */
	public String getNamespaceURI()
	{
		synchronized (db) {
			checkNotReleased();
			return getNamespaceURI(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getNamespaceURI(long nodeID, long dbID);

	/**
	 * Gets the node following this node. If there is no such node, this returns
	 * null.
	 * @return The next sibling node
	 */
	public Node getNextSibling()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getNextSibling(cObjectID);
			if (objectID==0) {
				return null;
			} else {
				return DOMDOMImplementation.GetDOMNode(objectID, db);
			}
		}
	}
	private static native long getNextSibling(long nodeID);

	/**
	 * Gets the name of this node, depending on its type.
	 * @return The node name
	 */
	public String getNodeName()
	{
		synchronized (db) {
			checkNotReleased();
			return getNodeName(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getNodeName(long nodeID, long dbID);

	/**
	 * Gets a code representing the type of the underlying object.
	 * @return The node type
	 */
	public short getNodeType()
	{
		synchronized (db) {
			checkNotReleased();
			return getNodeType(cObjectID);
		}
	}
	public static native short getNodeType(long nodeID);

	/**
	 * Gets the value of this node, depending on its type.
	 * When it is defined to be null, setting it has no effect, including if
	 * the node is read-only.
	 * @return The node value
	 * @exception DOMException
	 *                    DOMSTRING_SIZE_ERR: Raised when it would return more
	 *                    characters than fit in a DOMString variable on the
	 *                    implementation platform
	 */
	public String getNodeValue() throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			return getNodeValue(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getNodeValue(long nodeID, long dbID) throws DOMException;

	/**
	 * Gets the document object associated with this node. This is also the
	 * Document object used to create new nodes. When this node is a Document,
	 * this is null.
	 * @return The Document that this node belongs to
	 */
	public Document getOwnerDocument()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getOwnerDocument(cObjectID);
			if (objectID == 0) {
				return null;
			} else {
				// Always wraps the handle as a DOMDocument directly instead of going through
				// GetDOMNode.
				return new DOMDocument(objectID, db);
			}
		}
	}
	private static native long getOwnerDocument(long nodeID);

	/**
	 * Gets the parent of this node. All nodes, except Attr, Document,
	 * DocumentFragment, Entity, and Notation may have a parent. However, if a
	 * node has just been created and not yet added to the tree, or if it has
	 * been removed from the tree, this is null.
	 * @return The parent node
	 */
	public Node getParentNode()
	{
		synchronized (db) {
			checkNotReleased();
			// Unlike the sibling and child getters, a zero handle is not checked here, so what a
			// parentless node returns rests on GetDOMNode.
			return DOMDOMImplementation.GetDOMNode(getParentNode(cObjectID), db);
		}
	}
	private static native long getParentNode(long nodeID);

	/**
	 * Gets the namespace prefix of this node, or null if it is unspecified.
	 * Note that setting this attribute, when permitted, changes the nodeName
	 * attribute, which holds the qualified name, as well as the tagName and
	 * name attributes of the Element and Attr interfaces, when applicable.
	 * Note also that changing the prefix of an attribute that is known to have
	 * a default value, does not make a new attribute with the default value and
	 * the original prefix appear, since the namespaceURI and localName do not
	 * change. For nodes of any type other than ELEMENT_NODE and ATTRIBUTE_NODE
	 * and nodes created with a DOM Level 1 method, such as createElement from
	 * the Document interface, this is always null.
	 * @return The prefix of this node
	 */
	public String getPrefix()
	{
		synchronized (db) {
			checkNotReleased();
			return getPrefix(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getPrefix(long nodeID, long dbID);

	/**
	 * Gets the node preceding this node. If there is no such node, this returns
	 * null.
	 * @return The previous sibling node
	 */
	public Node getPreviousSibling()
	{
		synchronized (db) {
			checkNotReleased();
			long objectID = getPreviousSibling(cObjectID);
			if (objectID==0) {
				return null;
			} else {
				return DOMDOMImplementation.GetDOMNode(objectID, db);
			}
		}
	}
	private static native long getPreviousSibling(long nodeID);

	/**
	 * Returns whether this node (if it is an element) has any attributes.
	 * @return true if this node has any attributes, false otherwise
	 */
	public boolean hasAttributes()
	{
		synchronized (db) {
			checkNotReleased();
			return hasAttributes(cObjectID);
		}
	}
	private static native boolean hasAttributes(long nodeID);

	/**
	 * Returns whether this node has any children.
	 * @return true if this node has any chldren, false otherwise
	 */
	public boolean hasChildNodes()
	{
		synchronized (db) {
			checkNotReleased();
			return hasChildNodes(cObjectID);
		}
	}
	private static native boolean hasChildNodes(long nodeID);

	/**
	 * Inserts the node newChild before the existing child node refChild. if
	 * refChild is null, insert newChild at the end of the list of children. If
	 * newChild is a DocumentFragment object, all of its children are inserted,
	 * in the same order, before refChild. If the newChild is already in the
	 * tree, it is first removed. In Obdara DOM implementation, user must
	 * use newChild#release() to release the newChild.
	 * @param  newChild  The node to insert
	 * @param  refChild  The reference node, ie the node before which the new
	 *                   node must be inserted
	 * @return The node being inserted
	 * @exception DOMException
	 *                   WRONG_DOCUMENT_ERR: Raised if newChild was created
	 *                   from a different document than the one that created
	 *                   this node
	 *                   HIERARCHY_REQUEST_ERR: Raised if thisnode is of a type
	 *                   that does not allow children of the type of the newChild
	 *                   node, or if the node to insert is one of this node's
	 *                   ancestors
	 *  NO_MODIFICATION_ALLOWED_ERR: Raised if this node is readonly or if the
	 *                   parent of the node being inserted is readonly
	 *                   NOT_FOUND_ERR: Raised if refChild is not a child of
	 *                   this node
	 */
	public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			long newChildID = 0;
			// A null newChild is passed as handle 0 so that native code raises the DOM error.
			if (newChild != null) {
				((JNIObject)newChild).checkNotReleased();
				newChildID = ((JNIObject)newChild).cObjectID;
			}
			long refChildID = 0;
			// A null refChild becomes handle 0, which native code takes as insertion at the end of
			// the child list.
			if (refChild != null) {
				((JNIObject)refChild).checkNotReleased();
				refChildID = ((JNIObject)refChild).cObjectID;
			}
			long newID = insertBefore(cObjectID, newChildID, refChildID);
			// Same reference rule as appendChild: the extra native reference on the inserted node
			// is released and recorded in addrefsExcluded.
			if (newID == newChildID) {
				ObdaraUnknownNative.release(newChildID);
				((DOMNode)newChild).addrefsExcluded++;
				return newChild;
			} else {
				return DOMDOMImplementation.GetDOMNode(newID, db);
			}
		}
	}
	private static native long insertBefore(long nodeID, long newChild, long refChild) throws DOMException;

	/**
	 * Tests whether the DOM implementation implements a specific feature and
	 * that feature is supported by this node.
	 * @param  feature  The string of the feature to test
	 * @param  version  This is the version number of the feature to test. In
	 *                  Level 2, version 1, this is the string 2.0. If the
	 *                  version is not specified, supporting any version of
	 *                  the feature causes the method to return true
	 * @return true if this node implements the feature specified, false if nor
	 */
	public boolean isSupported(String feature, String version)
	{
		synchronized (db) {
			checkNotReleased();
			if (feature == null) {
				// A null feature is rejected here before it reaches native code; a null version is
				// passed through.
				throw new NullPointerException();
			}
			return isSupported(cObjectID, feature, version);
		}
	}
	private static native boolean isSupported(long nodeID, String feature, String version);

	/**
	 * Puts all Text nodes in the full depth of the sub-tree underneath this
	 * Element, including attribute nodes, into a "normal" form where only
	 * structure (e.g., elements, comments, processing instructions, CDATA
	 * sections, and entity references) separates Text nodes, i.e., there
	 * are neither adjacent Text nodes nor empty Text nodes. This can be
	 * used to ensure that the DOM view of a document is the same as if it
	 * were saved and re-loaded, and is useful when operations (such as
	 * XPointer lookups) that depend on a particular document
	 * tree structure are to be used.In cases where the document contains
	 * CDATASections, the normalize operation alone may not be sufficient,
	 * since XPointers do not differentiate between Text nodes and
	 * CDATASection nodes.
	 */
	public void normalize()
	{
		synchronized (db) {
			checkNotReleased();
			normalize(cObjectID);
		}
	}
	private static native void normalize(long nodeID);

	/**
	 * Release this node.
	 */
	public void release()
	{
		synchronized (db) {
			// Each pending count stands for a native reference already dropped by a tree
			// operation, so this release only uses up that count and leaves the node alive.
			if (addrefsExcluded > 0) {
				addrefsExcluded--;
			} else {
				BdbeImpl.release(db, this);
				// When the last wrapper bound to this database is released, the database itself is
				// closed.
				if (BdbeImpl.everyThingReleased(db)) {
					db.close();
				}
			}
		}
	}

	/**
	 * Removes the child node indicated by oldChild from the list of children,
	 * and returns it. In Obdara DOM implementation, user must use
	 * oldChild#release() to release the oldChildl.
	 * @param  oldChild  The node being removed
	 * @return The node removed
	 * @exception DOMException
	 *                   NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                   readonly
	 *                   NOT_FOUND_ERR: Raised if oldChild is not a child of
	 *                   this node
	 */
	public Node removeChild(Node oldChild) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			((JNIObject)oldChild).checkNotReleased();
			long origID = ((JNIObject)oldChild).cObjectID;
			long newID = removeChild(cObjectID, origID);
			// Here the extra native reference is on the removed node, which is handed back to the
			// caller.
			if (newID == origID) {
				ObdaraUnknownNative.release(origID);
				((DOMNode)oldChild).addrefsExcluded++;
				return oldChild;
			} else {
				return DOMDOMImplementation.GetDOMNode(newID, db);
			}
		}
	}
	private static native long removeChild(long nodeID, long oldChild) throws DOMException;

	/**
	 * Replaces the child node oldChild with newChild in the list of children,
	 * and returns the oldChild node. In Obdara DOM implementation, user must
	 * either use oldChild#release() or newChild#release() to release the oldChild
	 * or the newChild.
	 * @param  newChild  The new node to put in the child list
	 * @param  oldChild  The node being replaced in the list
	 * @return The node replaced
	 * @exception DOMException
	 *                   WRONG_DOCUMENT_ERR: Raised if newChild was created
	 *                   from a different document than the one that
	 *                   created this node
	 *                   HIERARCHY_REQUEST_ERR: Raised if this node is of a
	 *                   type that does not allow children of the type of the
	 *                   newChild node, or if the node to put in is one of this
	 *                   node's ancestors
	 *                   NO_MODIFICATION_ALLOWED_ERR: Raised if this
	 *                   node is readonly or if the previous parent of the
	 *                   node being inserted is readonly
	 *                   NOT_FOUND_ERR: Raised if oldChild is not a child of
	 *                   this node
	 */
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			((JNIObject)newChild).checkNotReleased();
			((JNIObject)oldChild).checkNotReleased();
			long newChildID = ((JNIObject)newChild).cObjectID;
			long oldChildID = ((JNIObject)oldChild).cObjectID;
			long newID = replaceChild(cObjectID, newChildID, oldChildID);
			// Unlike insertion, the returned node is compared with oldChild, since replaceChild
			// returns the node that was replaced.
			if (newID == oldChildID) {
				ObdaraUnknownNative.release(oldChildID);
				((DOMNode)oldChild).addrefsExcluded++;
				return oldChild;
			} else {
				return DOMDOMImplementation.GetDOMNode(newID, db);
			}
		}
	}
	private static native long replaceChild(long nodeID, long newChild, long oldChild) throws DOMException;

	/**
	 * Sets the value of this node, depending on its type.
	 * When it is defined to be null, setting it has no effect, including if
	 * the node is read-only.
	 * @param  nodeValue  The new value
	 * @exception DOMException
	 *                    NO_MODIFICATION_ALLOWED_ERR: Raised when the node
	 *                    is readonly
	 */
	public void setNodeValue(String nodeValue) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			setNodeValue(cObjectID, nodeValue);
		}
	}
	private static native void setNodeValue(long nodeID, String nodeValue) throws DOMException;

	/**
	 * Sets the namespace prefix of this node, or null if it is unspecified.
	 * @param  prefix  The prefix of this node
	 */
	public void setPrefix(String prefix)
	{
		synchronized (db) {
			checkNotReleased();
			// A null prefix is rejected with NullPointerException instead of clearing the prefix.
			if (prefix == null) {
				throw new NullPointerException();
			}
			setPrefix(cObjectID, prefix);
		}
		
	}
	private static native void setPrefix(long nodeID, String prefix);

	/**
	 * Tests whether the DOM implementation implements a specific feature and
	 * that feature is supported by this node.
	 * Not supported by Obdara DOM implementation.
	 * Please use "boolean isSupported(String feature, String version)" instead.
	 * @param  feature  The string of the feature to test
	 * @param  version  This is the version number of the feature to test. In
	 *                  Level 2, version 1, this is the string 2.0. If the
	 *                  version is not specified, supporting any version of
	 *                  the feature causes the method to return true
	 * @return true if this node implements the feature specified, false if nor
	 */
	public boolean supports(String feature, String version)
	{
		synchronized (db) {
			checkNotReleased();
			// Always false, even for features isSupported would accept.
			return false;
		}
	}

	/**
	 * Number of pending releases to skip, and the reference to the database object.
	 */
	public int addrefsExcluded = 0;
	/**
	 * Shared lock and owner of every wrapper for one database; every method synchronizes on it.
	 */
	public BdbeDB db = null;
	
	/**
	 * Constructor.
	 * @param cID The c++ object
	 * @param database The database object want to bind
	 */
	protected DOMNode(long cID, BdbeDB database)
	{
		super(cID);
		((ObjectCreationListener)database).objectCreated(this);
		db = database;
	}

	/**
	 * Finalizes this object, releasing it, if needed.
	 */
	protected void finalize() throws Throwable
	{
		// Pending skips are cleared so the finalization in the parent class releases the native
		// object instead of only counting down.
		addrefsExcluded = 0;
		super.finalize();
	}

	// DOM Level 3 members of Node; only isSameNode is supported.
	public short compareDocumentPosition(Node other) { throw new RuntimeException("Not implemented"); }
	public String getBaseURI() { throw new RuntimeException("Not implemented"); }
	public Object getFeature(String feature, String version) { throw new RuntimeException("Not implemented"); }
	public String getTextContent() { throw new RuntimeException("Not implemented"); }
	public Object getUserData(String key) { throw new RuntimeException("Not implemented"); }
	public boolean isDefaultNamespace(String namespaceURI) { throw new RuntimeException("Not implemented"); }
	public boolean isEqualNode(Node arg) { throw new RuntimeException("Not implemented"); }
	public boolean isSameNode(Node other) { return equals(other); }
	public String lookupNamespaceURI(String prefix) { throw new RuntimeException("Not implemented"); }
	public String lookupPrefix(String namespaceURI) { throw new RuntimeException("Not implemented"); }
	public void setTextContent(String textContent) { throw new RuntimeException("Not implemented"); }
	public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) { throw new RuntimeException("Not implemented"); }
}
