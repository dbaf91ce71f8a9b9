/*
 * Replays XML content stored in a BDBE database as SAX2 events. parse accepts only a
 * BdXMLInputSource wrapping either a database, for which only DTD-style declarations are reported,
 * or a cursor, whose object tree is walked from the cursor's current object. _followCurrent
 * dispatches on the stored class of each object and recurses through _followChildren for documents
 * and elements. Handlers left null simply have their events skipped. The feature flags and
 * namespaceSupport are read throughout the traversal, so features must be set before parse;
 * namespaceSupport gets one context per element.
 */
package com.obdara.bdbe.xml.sax;

import com.obdara.ObdaraException;
import com.obdara.ObdaraIf;
import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeAttrFlags;
import com.obdara.bdbe.BdbeAxis;
import com.obdara.bdbe.BdbeAxisFlags;
import com.obdara.bdbe.BdbeClass;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.BdbeException;
import com.obdara.bdbe.BdbeLookupMode;
import com.obdara.bdbe.BdbeObjectId;
import com.obdara.bdbe.BdbeSchema;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLErrorCodes;
import com.obdara.bdbe.xml.def.BdXMLCharactersAttributes;
import com.obdara.bdbe.xml.def.BdXMLDefConstants;
import com.obdara.bdbe.xml.def.BdXMLDoctypeAttributes;
import com.obdara.bdbe.xml.def.BdXMLDocumentAttributes;
import com.obdara.bdbe.xml.def.BdXMLElementAttributes;
import com.obdara.bdbe.xml.def.BdXMLEntityAttributes;
import com.obdara.bdbe.xml.def.BdXMLEntityRefAttributes;
import com.obdara.bdbe.xml.def.BdXMLNamespaceMapAttributes;
import com.obdara.bdbe.xml.def.BdXMLNotationAttributes;
import com.obdara.bdbe.xml.def.BdXMLPIAttributes;
import com.obdara.bdbe.xml.util.BdXMLInputSource;
import com.obdara.bdbe.xml.util.BdXMLShared;

import java.io.IOException;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * BdXMLReader is an implementation of the SAX2 XMLReader interface for
 * BDBE XML.
 */
public class BdXMLReader implements XMLReader {
	/**
	 * Database being read, set by parse from the input or from the cursor's database; every class,
	 * attribute and object lookup goes through it.
	 */
	BdbeDB db;

	/**
	 * Standard SAX2 feature URI, matched with equals in getFeature and setFeature.
	 */
	private String FeatureNamespacePrefixes = "http://xml.org/sax/features/namespace-prefixes";

	private String FeatureNamespaces = "http://xml.org/sax/features/namespaces";

	/**
	 * When true, elements and attributes get URIs and local names, prefix mappings are reported
	 * and namespaceSupport tracks scopes; when false, URIs and local names are reported empty.
	 */
	private boolean _namespaces = true;

	/**
	 * When true, namespace declarations also appear as xmlns attributes; _followAttributes does
	 * the same whenever _namespaces is false.
	 */
	private boolean _namespace_prefixes = true;

	/**
	 * When null, _followElement does nothing, so an element's whole subtree is skipped along with
	 * text, PI and document events.
	 */
	private org.xml.sax.ContentHandler contentHandler;

	private org.xml.sax.DTDHandler dtdHandler;

	private org.xml.sax.EntityResolver entityResolver;

	private org.xml.sax.ErrorHandler errorHandler;

	/**
	 * Without it, element and attribute declarations are not produced and a doctype's children are
	 * not walked.
	 */
	private org.xml.sax.ext.DeclHandler declHandler;

	/**
	 * Without it, comments and CDATA boundaries are dropped, and entity references are reported as
	 * literal "&name;" text.
	 */
	private org.xml.sax.ext.LexicalHandler lexicalHandler;

	@Override
	public org.xml.sax.ContentHandler getContentHandler() {
		return contentHandler;
	}

	public org.xml.sax.ext.DeclHandler getDeclHandler() {
		return declHandler;
	}

	@Override
	public org.xml.sax.DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	@Override
	public org.xml.sax.EntityResolver getEntityResolver() {
		return entityResolver;
	}

	@Override
	public org.xml.sax.ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	@Override
	public boolean getFeature(final String name) throws org.xml.sax.SAXNotSupportedException,
			org.xml.sax.SAXNotRecognizedException {
		// Unrecognised names yield false; no exception is thrown.
		if (FeatureNamespaces.equals(name)) {
			return _namespaces;
		} else if (FeatureNamespacePrefixes.equals(name)) {
			return _namespace_prefixes;
		} else if (FeatureSortAttributes.equals(name)) {
			return _sort_attributes;
		}
		return false;
	}

	public org.xml.sax.ext.LexicalHandler getLexicalHandler() {
		return lexicalHandler;
	}

	@Override
	public Object getProperty(final String name) throws org.xml.sax.SAXNotSupportedException,
			org.xml.sax.SAXNotRecognizedException {
		// No properties are supported; every name returns null.
		return null;
	}

	@Override
	public void parse(final String systemId) throws IOException, org.xml.sax.SAXException {
		// A system id cannot carry a database or cursor, so this overload always fails.
		throw new org.xml.sax.SAXException("This parser accepts only BdXMLInputSources");
	}

	@Override
	public void parse(final org.xml.sax.InputSource input) throws IOException,
			org.xml.sax.SAXException {
		// The flag is cleared in the finally block, so a failed parse does not leave the reader
		// blocked.
		if (parsing) {
			throw new org.xml.sax.SAXException("A parse is already in progress");
		}
		parsing = true;
		try {
			if (!(input instanceof BdXMLInputSource)) {
				throw new org.xml.sax.SAXException(
						"This parser accepts only BdXMLInputSources");
			}
			// The wrapped object picks the mode: a database reports only declarations, a cursor
			// walks from its object. Any other type reports nothing and parse returns normally.
			ObdaraUnknown unknown = ((BdXMLInputSource) input).getUnknown();
			if (unknown instanceof BdbeDB) {
				db = (BdbeDB) unknown;
				_parseDtd();
			} else if (unknown instanceof BdbeCursor) {
				// The database taken from the cursor is released in finally, even when the
				// traversal throws.
				db = ((BdbeCursor) unknown).getDatabase();
				try {
					parseCursor((BdbeCursor) unknown);
				} finally {
					db.release();
				}
			}
		} catch (ObdaraException exc) {
			// Database exceptions are wrapped, so callers only see SAXException or IOException.
			throw new org.xml.sax.SAXException(exc);
		} finally {
			parsing = false;
		}
	}

	@Override
	public void setContentHandler(final org.xml.sax.ContentHandler handler) {
		contentHandler = handler;
	}

	public void setDeclHandler(final org.xml.sax.ext.DeclHandler handler) {
		declHandler = handler;
	}

	@Override
	public void setDTDHandler(final org.xml.sax.DTDHandler handler) {
		dtdHandler = handler;
	}

	@Override
	public void setEntityResolver(final org.xml.sax.EntityResolver resolver) {
		entityResolver = resolver;
	}

	@Override
	public void setErrorHandler(final org.xml.sax.ErrorHandler handler) {
		errorHandler = handler;
	}

	@Override
	public void setFeature(final String name, final boolean value)
			throws org.xml.sax.SAXNotSupportedException, org.xml.sax.SAXNotRecognizedException {
		// Unknown names are ignored without error.
		if (name.equals(FeatureNamespaces)) {
			_namespaces = value;
		} else if (name.equals(FeatureNamespacePrefixes)) {
			_namespace_prefixes = value;
		} else if (name.equals(FeatureSortAttributes)) {
			_sort_attributes = value;
		}
	}

	public void setLexicalHandler(final org.xml.sax.ext.LexicalHandler handler) {
		lexicalHandler = handler;
	}

	/**
	 * Every property is ignored.
	 */
	@Override
	public void setProperty(final String name, final Object value)
			throws org.xml.sax.SAXNotSupportedException, org.xml.sax.SAXNotRecognizedException {
	}

	/**
	 * Replays each child of parentCursor through _followCurrent, using a snapshot child cursor
	 * that is released even on failure.
	 */
	private void _follow(final BdbeCursor parentCursor) throws org.xml.sax.SAXException,
			ObdaraException {
		BdbeCursor currentCursor =
				parentCursor.lookupObjectsByAxis(BdbeAxis.BDBE_AXIS_CHILD,
						BdbeAxisFlags.BDBE_AX_SNAPSHOT);
		try {
			boolean selected = currentCursor.selectFirst();
			while (selected) {
				_followCurrent(currentCursor);
				selected = currentCursor.selectNext();
			}
		} finally {
			currentCursor.release();
		}
	}

	private void _followCurrent(final BdbeCursor currentCursor)
			throws org.xml.sax.SAXException, BdbeException {
		try {
			// Elements are tested with isObjectKindOf, so subclasses of the element class (the
			// per-element classes that _followDtd lists) match. Every other kind needs an exact
			// class match.
			BdbeClass thisType = currentCursor.getBdbeClass();
			boolean isElement =
					currentCursor.isObjectKindOf(((BdbeSchema) db)
							.getClass(BdXMLDefConstants.ELEMENTCLASSNAME));
			if (isElement) {
				_followElement(currentCursor, thisType);
			} else if (thisType.equals(((BdbeSchema) db)
							.getClass(BdXMLDefConstants.COMMENTCLASSNAME))) {
				if (lexicalHandler != null) {
					String val =
						currentCursor
							.getAttributeString(BdXMLCharactersAttributes.CHARACTERS_ATTRIBUTES_CONTENT);
					// The whole comment text is reported in one call.
					lexicalHandler.comment(val.toCharArray(), 0, val.length());
				}
			} else if (thisType.equals(((BdbeSchema) db)
					.getClass(BdXMLDefConstants.PICLASSNAME))) {
				if (contentHandler != null) {
					String data =
						currentCursor
							.getAttributeString(BdXMLPIAttributes.PI_ATTRIBUTES_DATA);
					// A PI's target is stored as the object's label and its data in an attribute.
					String target = currentCursor.getLabel();
					contentHandler.processingInstruction(target, data);
				}
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.ENTITYREFCLASSNAME))) {
				_followEntityRef(currentCursor);
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.STRINGCLASSNAME))) {
				if (contentHandler != null) {
					String data =
						currentCursor
							.getAttributeString(BdXMLCharactersAttributes.CHARACTERS_ATTRIBUTES_CONTENT);
					// Each text object is reported as a single characters call covering the whole
					// string.
					contentHandler.characters(data.toCharArray(), 0, data.length());
				}
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.CDATACLASSNAME))) {
				if (lexicalHandler != null) {
					// CDATA boundaries appear only with a lexical handler; the text itself still
					// goes to the content handler.
					lexicalHandler.startCDATA();
				}
				if (contentHandler != null) {
					String data =
						currentCursor
							.getAttributeString(BdXMLCharactersAttributes.CHARACTERS_ATTRIBUTES_CONTENT);
					contentHandler.characters(data.toCharArray(), 0, data.length());
				}
				if (lexicalHandler != null) {
					lexicalHandler.endCDATA();
				}
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.DOCTYPECLASSNAME))) {
				_followDoctype(currentCursor);
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.DOCUMENTCLASSNAME))) {
				// Document order is startDocument, then the optional xmlDeclaration, then the
				// children, then endDocument.
				if (contentHandler != null) {
					contentHandler.startDocument();
				}
				if (importHandler != null) {
					String version =
						currentCursor
							.getAttributeString(BdXMLDocumentAttributes.DOCUMENT_ATTRIBUTES_VERSION);
					// A missing version is passed as "", the encoding is always "", and standalone
					// is -1 unless the attribute is present.
					if (version == null) {
						version = "";
					}
					String encoding = "";
					int standalone = -1;
					if (currentCursor
							.isAttributePresent(BdXMLDocumentAttributes.DOCUMENT_ATTRIBUTES_STANDALONE)) {
						standalone =
								currentCursor
										.getAttributeShort(BdXMLDocumentAttributes.DOCUMENT_ATTRIBUTES_STANDALONE);
					}
					importHandler.xmlDeclaration(version, encoding, standalone);
				}
				_followChildren(currentCursor);
				if (contentHandler != null) {
					contentHandler.endDocument();
				}
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.NOTATIONCLASSNAME))) {
				_followNotation(currentCursor);
			} else if (thisType.equals(((BdbeSchema) db)
				.getClass(BdXMLDefConstants.ENTITYCLASSNAME))) {
				_followEntity(currentCursor);
			} else {
				((BdXMLShared) BdXMLEnvironment.getEnvironment())
						.throwBdXMLException(BdXMLErrorCodes.ERROR_BDXML_WRONG_NODE_TYPE);
			}
		} catch (org.xml.sax.SAXException exc) {
			throw exc;
		} catch (Exception exc) {
			// Any other failure becomes a fatal parse error carrying the cursor's path. It goes to
			// errorHandler first, then is thrown.
			BdXMLSAXParseException e =
	            new BdXMLSAXParseException("Internal error", exc, currentCursor.getPath());
	        if (errorHandler != null) {
				errorHandler.fatalError(e);
			}
			throw e;
		}
	}

	/**
	 * Set through the FeatureSortAttributes URI and read in _followAttributes.
	 */
	private boolean _sort_attributes = false;

	/**
	 * The sorting feature specifies whether the parser should sort
	 * attributes on parse. If this feature is set to true then the parser
	 * will sort the attributes. If it is set to false, the attributes will
	 * be returned in document order.
	 * By default this feature is false. The parser will not sort the
	 * attributes unless explicitly told to.
	 */
	public String FeatureSortAttributes = "http://www.obdara.com/features/sortattributes";

	/**
	 * Optional receiver of xmlDeclaration for document objects; null skips that callback.
	 */
	private BdXMLImportHandler importHandler;

	/**
	 * Created per cursor parse when namespaces are on. _followElement pushes and pops one context
	 * per element, and attribute prefixes are resolved against it.
	 */
	NamespaceSupport namespaceSupport;

	/**
	 * Walks the given cursor from its first selection to its last. The caller owns the cursor and
	 * releases it.
	 */
	private void _followAll(final BdbeCursor currentCursor) throws ObdaraException,
			org.xml.sax.SAXException {
		boolean hasMore = currentCursor.selectFirst();
		while (hasMore) {
			_followCurrent(currentCursor);
			hasMore = currentCursor.selectNext();
		}
	}

	private org.xml.sax.helpers.AttributesImpl _followAttributes(final BdbeCursor currentCursor)
			throws org.xml.sax.SAXException, BdbeException {
		org.xml.sax.helpers.AttributesImpl attributes =
				new org.xml.sax.helpers.AttributesImpl();
		if (contentHandler != null) {
			// The declaration list holds space-separated "prefix=hexid" entries. For example,
			// "a=1F b=2" declares prefix "a" with namespace id 0x1F, then "b" with id 2. Each id
			// is resolved to a URI through a namespace map object.
			String val =
				currentCursor
					.getAttributeString(BdXMLElementAttributes.ELEMENT_ATTRIBUTES_XMLNSDEF);
			if (val != null) {
				String value = val;
				while (value != null) {
					String prefix = lookupPrefix(value);
					String uri = lookupNamespaceURIById(lookupNamespaceID(value));
					if (_namespaces) {
						// Declared in the context _followElement just pushed, before startElement,
						// so attributes of this element and its descendants can resolve the
						// prefix.
						contentHandler.startPrefixMapping(prefix, uri);
						namespaceSupport.declarePrefix(prefix, uri);
					}
					// With the namespace-prefixes feature, or without namespace processing, each
					// declaration is also reported as an "xmlns" or "xmlns:prefix" attribute.
					if (_namespace_prefixes || !_namespaces) {
						String attrname = "xmlns";
						if (!prefix.equals("")) {
							attrname += ":" + prefix;
						}
						attributes.addAttribute("", "", attrname, "CDATA", uri);
					}
					value = lookupNextPrefix(value);
				}
			}
			BdbeClass clazz =
					((BdbeSchema) db)
							.getClass(BdXMLDefConstants.ELEMENTCLASSNAME);
			short[] attrs = currentCursor.getAttributeIdentifiers(0, clazz);
			for (int i = 0; i < attrs.length; i++) {
				val = currentCursor.getAttributeString(attrs[i]);
				String attrname = currentCursor.getAttributeName(attrs[i]);
				// Each stored attribute name contains a colon, and the part before it is the
				// prefix. "xl:href" gives prefix "xl", local name "href" and qname "xl:href";
				// ":id" gives an empty prefix, local name "id" and qname "id".
				String attrprefix = attrname.substring(0, attrname.indexOf(":"));
				// An unprefixed name has no namespace, and an undeclared prefix gets the empty URI
				// rather than null, as AttributesImpl expects. Without namespace processing the
				// URI and the local name are empty.
				String attruri = _namespaces && !attrprefix.equals("") ? namespaceSupport.getURI(attrprefix) : null;
				if (attruri == null) {
					attruri = "";
				}
				String attrlocalname = _namespaces ? attrname.substring(attrname.indexOf(":") + 1) : "";
				String attrqname = attrname;
				if (attrqname.startsWith(":")) {
					attrqname = attrqname.substring(1);
				}
				// Every attribute is reported with type CDATA.
				attributes.addAttribute(attruri, attrlocalname, attrqname, "CDATA", val);
			}
		}
		
		// Sorting runs after declarations and ordinary attributes are both collected, so xmlns
		// entries move to the front.
		if (_sort_attributes) {
			attributes = sortAttributes(attributes);
		}
		return attributes;
	}

	/**
	 * Uses a snapshot child cursor, released in finally even if a handler throws.
	 */
	private void _followChildren(final BdbeCursor parentCursor) throws ObdaraException,
			org.xml.sax.SAXException {
		BdbeCursor currentCursor =
				parentCursor.lookupObjectsByAxis(BdbeAxis.BDBE_AXIS_CHILD,
						BdbeAxisFlags.BDBE_AX_SNAPSHOT);
		try {
			_followAll(currentCursor);
		} finally {
			currentCursor.release();
		}
	}

	/**
	 * Order is startDTD, then the full declaration replay from _parseDtd for the whole database,
	 * then the doctype's own children (only with a decl handler), then endDTD.
	 */
	private void _followDoctype(final BdbeCursor currentCursor)
			throws ObdaraException, org.xml.sax.SAXException {
		String name = currentCursor.getLabel();
		String publicId =
				currentCursor
						.getAttributeString(BdXMLDoctypeAttributes.DOCTYPE_ATTRIBUTES_PUBLICID);
		String systemId =
				currentCursor
						.getAttributeString(BdXMLDoctypeAttributes.DOCTYPE_ATTRIBUTES_SYSTEMID);
		if (lexicalHandler != null) {
			lexicalHandler.startDTD(name, publicId, systemId);
		}

		_parseDtd();

		if (declHandler != null) {
			_followChildren(currentCursor);
		}

		if (lexicalHandler != null) {
			lexicalHandler.endDTD();
		}
	}

	/**
	 * Builds element and attribute declarations from the schema. Every class whose parent is the
	 * element class is an element type, named by its class name minus the first two characters.
	 */
	private void _followDtd() throws org.xml.sax.SAXException, BdbeException {
		if (declHandler != null) {
			BdbeClass elementClass =
					((BdbeSchema) db).getClass(BdXMLDefConstants.ELEMENTCLASSNAME);
			BdbeClass clazz = db.getFirstClass();

			while (clazz != null) {
				if (elementClass.equals(db.getParentClass(clazz))) {
					String elName = db.getClassName(clazz).substring(2);
					// No content model is stored, so null is passed.
					declHandler.elementDecl(elName, null);

					// Attribute identifiers are chained through getNextAttribute until 0 ends the
					// chain.
					short attrid = db.getFirstAttribute(clazz);
					while (attrid != 0) {
						String value = null;
						String attrname = db.getAttributeName(clazz, attrid);
						int flags = db.getAttributeFlags(clazz, attrid);
						// A mandatory attribute is reported as #REQUIRED, one without a default as
						// #IMPLIED, and one with a default gets a null mode plus its default
						// value. The mandatory flag wins, and its default value is still passed.
						boolean hasdefvalue =
								(flags & BdbeAttrFlags.BDBE_AF_USER_DEFINED_DEFAULT_VALUE) == BdbeAttrFlags.BDBE_AF_USER_DEFINED_DEFAULT_VALUE;
						String valueDefault;
						// Only mandatory and optional defaults are reported; an attribute with a
						// default value has no mode.
						if ((flags & BdbeAttrFlags.BDBE_AF_MANDATORY) == BdbeAttrFlags.BDBE_AF_MANDATORY) {
							valueDefault = "#REQUIRED";
						} else if (!hasdefvalue) {
							valueDefault = "#IMPLIED";
						} else {
							valueDefault = null;
						}

						if (hasdefvalue) {
							value = (String) db.getDefaultValue(clazz, attrid);
						}
						// The leading colon of an unprefixed stored name is stripped, as in
						// _followAttributes.
						if (attrname.startsWith(":")) {
							attrname = attrname.substring(1);
						}
						declHandler.attributeDecl(elName, attrname, null, valueDefault,
								value);

						attrid = db.getNextAttribute(clazz, attrid);
					}
				}
				clazz = db.getNextClass(clazz);
			}
		}
	}

	/**
	 * Order is pushContext, attributes (which declare this element's prefixes), startElement,
	 * children, endElement, endPrefixMapping, popContext. A namespace id of 0 gives an empty URI.
	 */
	private void _followElement(final BdbeCursor currentCursor, final BdbeClass thisType)
			throws org.xml.sax.SAXException, ObdaraException {
		if (contentHandler != null) {
			String reportedLocalname = "";
			if (_namespaces) {
				namespaceSupport.pushContext();
			}
			org.xml.sax.Attributes attrs = _followAttributes(currentCursor);

			String uri = "";
			if (_namespaces) {
				uri =
						lookupNamespaceURIById(currentCursor
								.getAttributeInt(BdXMLElementAttributes.ELEMENT_ATTRIBUTES_NAMESPACE));
			}

			String localname = currentCursor.getLabel();

			// The local name is reported as empty without namespace processing.
			if (!_namespaces) {
				reportedLocalname = "";
			} else {
				reportedLocalname = localname;
			}

			String qname =
				currentCursor
					.getAttributeString(BdXMLElementAttributes.ELEMENT_ATTRIBUTES_PREFIX);

			// The qname joins the stored prefix and the label: prefix "x" and label "item" give
			// "x:item", and no prefix gives "item".
			if (qname != null) {
				qname = qname + ":";
			} else {
				qname = "";
			}
			qname = qname + localname;

			contentHandler.startElement(uri, reportedLocalname, qname, attrs);

			_followChildren(currentCursor);

			contentHandler.endElement(uri, reportedLocalname, qname);

			_followPrefixMappingsEnd(currentCursor);

			if (_namespaces) {
				namespaceSupport.popContext();
			}
		}
	}

	/**
	 * An entity with children is internal and its replacement text comes from those children.
	 * Without children it is external: a notation name makes it an unparsed entity for the DTD
	 * handler, otherwise it is an external entity declaration.
	 */
	private void _followEntity(final BdbeCursor currentCursor) throws ObdaraException,
			org.xml.sax.SAXException {
		String name = currentCursor.getLabel();
		BdbeCursor children =
				currentCursor.lookupObjectsByAxis(BdbeAxis.BDBE_AXIS_CHILD,
						BdbeAxisFlags.BDBE_AX_SNAPSHOT);

		try {
			boolean hasMore = children.selectFirst();
			if (hasMore) {
				// The children cursor is already on its first child, and _followInternalEntity
				// starts from that selection.
				_followInternalEntity(children, name);
			} else {
				String systemId =
					currentCursor
						.getAttributeString(BdXMLEntityAttributes.ENTITY_ATTRIBUTES_SYSTEMID);
				String publicId =
					currentCursor
						.getAttributeString(BdXMLEntityAttributes.ENTITY_ATTRIBUTES_PUBLICID);
				String notationName =
					currentCursor
						.getAttributeString(BdXMLEntityAttributes.ENTITY_ATTRIBUTES_NOTATIONNAME);

				if (notationName != null) {
					if (dtdHandler != null) {
						dtdHandler
								.unparsedEntityDecl(name, publicId, systemId, notationName);
					}
				} else {
					if (declHandler != null) {
						declHandler.externalEntityDecl(name, publicId, systemId);
					}
				}
			}
		} finally {
			children.release();
		}
	}

	private void _followEntityRef(final BdbeCursor currentCursor) throws ObdaraException,
			org.xml.sax.SAXException {

		// The reference stores only the entity's local object id, which is combined with this
		// database's instance id. If the entity is not found, nothing is reported.
		BdbeObjectId oid = new BdbeObjectId();
		oid.loid =
				currentCursor
						.getAttributeInt(BdXMLEntityRefAttributes.ENTITY_REF_ATTRIBUTES_ENTITYOID);
		oid.dbid = db.getInstanceId();

		BdbeClass entityType =
				((BdbeSchema) db).getClass(BdXMLDefConstants.ENTITYCLASSNAME);
		BdbeCursor entityCursor = db.lookupObject(entityType, oid);
		if (entityCursor != null) {
			try {
				String name = entityCursor.getLabel();

				// With a lexical handler the reference is expanded: the entity's children are
				// replayed between startEntity and endEntity. Otherwise "&name;" is sent as text,
				// with length name plus 2 characters.
				if (lexicalHandler != null) {
					lexicalHandler.startEntity(name);
					_followChildren(entityCursor);
				} else if (contentHandler != null) {
					contentHandler.characters(("&" + name + ";").toCharArray(), 0,
							name.length() + 2);
				}

				if (lexicalHandler != null) {
					lexicalHandler.endEntity(name);
				}
			} finally {
				entityCursor.release();
			}
		}
	}

	/**
	 * Concatenates the replacement text from the current selection onward. Text children are
	 * appended, and nested references stay as "&name;", so children "a", a reference to b and "c"
	 * give "a&b;c". Unresolved references are dropped, and other classes raise the wrong-node-type
	 * error.
	 */
	private void _followInternalEntity(final BdbeCursor children, final String name)
			throws ObdaraException, org.xml.sax.SAXException {
		boolean hasMore;
		String buf = "";
		hasMore = true;
		while (hasMore) {
			if (children.getBdbeClass().equals(
					(((BdbeSchema) db)
							.getClass(BdXMLDefConstants.ENTITYREFCLASSNAME)))) {

				BdbeObjectId oid = new BdbeObjectId();
				oid.loid =
						children
								.getAttributeInt(BdXMLEntityRefAttributes.ENTITY_REF_ATTRIBUTES_ENTITYOID);
				oid.dbid = db.getInstanceId();

				BdbeClass entityType =
						((BdbeSchema) db).getClass(BdXMLDefConstants.ENTITYCLASSNAME);
				BdbeCursor entityCursor = db.lookupObject(entityType, oid);
				if (entityCursor != null) {
					try {
						buf = buf + "&" + entityCursor.getLabel() + ";";
					} finally {
						entityCursor.release();
					}
				}
			} else {
				if (children.getBdbeClass().equals(
						(((BdbeSchema) db)
								.getClass(BdXMLDefConstants.STRINGCLASSNAME)))) {
					buf =
							buf
									+ children
											.getAttribute(BdXMLCharactersAttributes.CHARACTERS_ATTRIBUTES_CONTENT);
				} else {
					((BdXMLShared) BdXMLEnvironment.getEnvironment())
							.throwBdXMLException(BdXMLErrorCodes.ERROR_BDXML_WRONG_NODE_TYPE);
				}
			}
			hasMore = children.selectNext();
		}
		if (declHandler != null) {
			declHandler.internalEntityDecl(name, buf);
		}
	}

	/**
	 * Reports the label with the public and system id attributes; skipped without a DTD handler.
	 */
	private void _followNotation(final BdbeCursor currentCursor) throws BdbeException,
			org.xml.sax.SAXException {
		if (dtdHandler != null) {
			String name = currentCursor.getLabel();
			String publicId =
					(String) currentCursor
							.getAttribute(BdXMLNotationAttributes.NOTATION_ATTRIBUTES_PUBLICID);
			String systemId =
					(String) currentCursor
							.getAttribute(BdXMLNotationAttributes.NOTATION_ATTRIBUTES_SYSTEMID);
			dtdHandler.notationDecl(name, publicId, systemId);
		}
	}

	/**
	 * Re-reads the same declaration list after endElement and ends each prefix in the order it was
	 * started. It runs only when namespaces are on, the same condition used for
	 * startPrefixMapping.
	 */
	private void _followPrefixMappingsEnd(final BdbeCursor currentCursor) throws BdbeException,
			org.xml.sax.SAXException {
		if (_namespaces) {
			String val =
					(String) currentCursor
							.getAttribute(BdXMLElementAttributes.ELEMENT_ATTRIBUTES_XMLNSDEF);
			if (val != null) {
				String value = val;
				while (value != null) {
					String prefix = lookupPrefix(value);
					contentHandler.endPrefixMapping(prefix);
					value = lookupNextPrefix(value);
				}
			}
		}
	}

	/**
	 * Declarations are bracketed as the "[dtd]" entity, the SAX name for the external DTD subset.
	 * Order is element and attribute declarations, then every entity object, then every notation
	 * object, each through _followCurrent.
	 */
	private void _parseDtd() throws org.xml.sax.SAXException, ObdaraException {

		if (lexicalHandler != null) {
			lexicalHandler.startEntity("[dtd]");
		}

		_followDtd();

		/* Report all entities, then all notations, stored in the database. */

		BdbeCursor cursor =
				(BdbeCursor) db.lookupObjectsByClass(null, ((BdbeSchema) db)
						.getClass(BdXMLDefConstants.ENTITYCLASSNAME),
						BdbeLookupMode.BDBE_LOOKUP_ONLY_CLASS,
						ObdaraIf.OBDARA_IF_BDBE_CURSOR);
		try {
			_followAll(cursor);
		} finally {
			cursor.release();
		}

		cursor =
				(BdbeCursor) db.lookupObjectsByClass(null, ((BdbeSchema) db)
						.getClass(BdXMLDefConstants.NOTATIONCLASSNAME),
						BdbeLookupMode.BDBE_LOOKUP_ONLY_CLASS,
						ObdaraIf.OBDARA_IF_BDBE_CURSOR);
		try {
			_followAll(cursor);
		} finally {
			cursor.release();
		}

		if (lexicalHandler != null) {
			lexicalHandler.endEntity("[dtd]");
		}
	}

	/**
	 * The compare method performs case sensitive comparison of two QName
	 * strings. Namespace declarations ("xmlns" first, then "xmlns:...")
	 * are ordered before all other names.
	 */
	int compare(final String qname1, final String qname2) {
		// For example, "xmlns:b" sorts before "a", two xmlns: names compare by their suffixes, and
		// plain names use String.compareTo, so "B" sorts before "a".
		int toReturn = 0;
		if (qname1.equals(qname2)) {
			return 0;
		}
		if (qname1.equals("xmlns")) {
			toReturn = -1;
		} else if (qname2.equals("xmlns")) {
			toReturn = 1;
		} else if (qname1.startsWith("xmlns:")) {
			if (qname2.startsWith("xmlns:")) {
				toReturn = qname1.substring(6).compareTo(qname2.substring(6));
			} else {
				toReturn = -1;
			}
		} else {
			if (qname2.startsWith("xmlns:")) {
				toReturn = 1;
			} else {
				toReturn = qname1.compareTo(qname2);
			}
		}
		return toReturn;
	}

	/**
	 * Returns the index of the smallest qname strictly greater than prevqname (the overall
	 * smallest when prevqname is null), or -1 when none is greater.
	 */
	private int getNextIndex(final org.xml.sax.helpers.AttributesImpl attributes,
			final String prevqname) {
		String currentqname = null;
		int toReturn = -1;
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String thisqname = attributes.getQName(i);
			if ((prevqname == null) || (compare(prevqname, thisqname) < 0)) {
				if ((currentqname == null) || (compare(thisqname, currentqname) < 0)) {
					currentqname = thisqname;
					toReturn = i;
				}
			}
		}
		return toReturn;
	}

	/**
	 * Takes the text between "=" and the first space, or the end, and reads it as hex. "a=1F b=2"
	 * yields Integer.decode("0x1F"), which is 31; an entry like "=2" has an empty prefix and id 2.
	 */
	private static int lookupNamespaceID(String namespacedeclstring) {
		String idstring;
		int indexSpace = namespacedeclstring.indexOf(" ");
		if (indexSpace != -1) {
			idstring =
					namespacedeclstring.substring(namespacedeclstring.indexOf("=") + 1,
							indexSpace);
		} else {
			idstring = namespacedeclstring.substring(namespacedeclstring.indexOf("=") + 1);
		}
		return Integer.decode("0x" + idstring).intValue();
	}

	/**
	 * Id 0 means no namespace and returns "". Any other id must name an existing namespace map
	 * object in this database; a missing one throws a RuntimeException, which _followCurrent turns
	 * into a fatal parse error.
	 */
	private String lookupNamespaceURIById(int id) throws BdbeException {
		if (id == 0) {
			return "";
		}
		BdbeCursor namespaceCursor;
		BdbeClass namespaceMapClass;
		BdbeObjectId oid;
		namespaceMapClass = ((BdbeSchema) db).getClass(BdXMLDefConstants.NAMESPACEMAPCLASSNAME);
		oid = new BdbeObjectId();
		oid.dbid = db.getInstanceId();
		oid.loid = id;
		namespaceCursor = db.lookupObject(namespaceMapClass, oid);

		if (namespaceCursor != null) {
			try {
				return (String) namespaceCursor
						.getAttribute(BdXMLNamespaceMapAttributes.NAMESPACEMAP_ATTRIBUTES_URI);
			} finally {
				namespaceCursor.release();
			}
		} else {
			throw new RuntimeException(
					"NamespaceObject has been deleted, but reference to it still exists");
		}
	}

	/**
	 * Drops the first entry: "a=1F b=2" becomes "b=2", and then null because no space remains.
	 */
	private static String lookupNextPrefix(String namespacedeclstring) {
		int nextspaceindex = namespacedeclstring.indexOf(" ");
		if (nextspaceindex == -1) {
			return null;
		}

		return namespacedeclstring.substring(nextspaceindex + 1);
	}

	/**
	 * The prefix is the text before the first "=", and may be empty.
	 */
	private static String lookupPrefix(final String namespacedeclstring) {
		return namespacedeclstring.substring(0, namespacedeclstring.indexOf("="));
	}

	/**
	 * The start object can be any kind _followCurrent handles, such as a document or a single
	 * element. A fresh NamespaceSupport is made per parse when namespaces are on.
	 */
	private void parseCursor(final BdbeCursor documentCursor) throws ObdaraException,
			org.xml.sax.SAXException {

		if (_namespaces) {
			namespaceSupport = new NamespaceSupport();
		}

		_followCurrent(documentCursor);

		if (_namespaces) {
			namespaceSupport.reset();
		}

	}

	/**
	 * Set the import handler.
	 * 
	 * @param handler
	 *            A BdXMLImportHandler instance.
	 */
	public void setImportHandler(final BdXMLImportHandler handler) {
		importHandler = handler;
	}

	/**
	 * Sort a set of attributes by qualified name, namespace declarations
	 * first. This is used when the sorting feature is switched on.
	 * 
	 * @param attributes
	 *            The attributes stored in document order.
	 * @return The attributes sorted so the qualified names will be in
	 *         ascending order.
	 */
	public org.xml.sax.helpers.AttributesImpl sortAttributes(
			org.xml.sax.helpers.AttributesImpl attributes) {
		// Works as a selection sort: each pass asks getNextIndex for the next larger qname and
		// copies that attribute's URI, local name, type and value. n attributes take n full scans.
		org.xml.sax.helpers.AttributesImpl newattrs =
				new org.xml.sax.helpers.AttributesImpl();
		String prevqname = null;
		for (int i = 0; i < attributes.getLength(); i++) {
			int next = getNextIndex(attributes, prevqname);
			prevqname = attributes.getQName(next);
			newattrs.addAttribute(attributes.getURI(next), attributes.getLocalName(next),
					prevqname, attributes.getType(next), attributes.getValue(next));
		}
		return newattrs;
	}

	/**
	 * Set for the duration of parse; a parse call made from inside a handler is rejected.
	 */
	private boolean parsing = false;
}
