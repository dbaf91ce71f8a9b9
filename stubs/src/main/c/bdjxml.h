/*
 * Stand-in for the XML database engine's native library (libbdjxml), which can't be had.
 * It keeps each database in one plain XML file and leaves the XML work (parsing, the tree,
 * serialising, XPath) to libxml2.
 *
 * Shared model of every source file of the stand-in:
 * - A database (Db) holds its stored documents as libxml2 trees, in a stable order, and its DTD
 *   as the internal subset of a document of its own (dtdDoc). Every xmlDocPtr of a database has
 *   _private pointing at its Db.
 * - Every object handed to Java is a handle: an id into one table of Handle slots, with the slot's
 *   generation in the upper 32 bits, so a stale id is recognised instead of reaching freed memory.
 *   A handle is reference counted (h_new gives 1, h_addref adds one, h_release drops one and
 *   destroys the handle at 0). Closing a database invalidates every handle on it.
 * - queryInterface works as in COM: an object that offers the interface gives back its own id
 *   with one more reference.
 */
#ifndef BDJXML_H
#define BDJXML_H

#include <jni.h>
#include <libxml/tree.h>
#include <libxml/parser.h>

/* Versions the Java side checks (BdXMLConstants.BDXML_VERSION, BdSAXIOConstants.BDSAXIO_VERSION). */
#define BDXML_VERSION   0x0200
#define BDSAXIO_VERSION 0x0200
#define BDXML_REVISION  1

/* Interface ids: the same values as com.obdara.ObdaraIf in stubs/. */
#define OBDARA_IF_DOM_DOCUMENT         1
#define OBDARA_IF_XPATH_EVALUATOR      2
#define OBDARA_IF_SAX_INPUTSOURCE      3
#define OBDARA_IF_DOM_IMPLEMENTATION   4
#define OBDARA_IF_SAX_CONTENTHANDLER   5
#define OBDARA_IF_SAX_DECLHANDLER      6
#define OBDARA_IF_SAX_DTDHANDLER       7
#define OBDARA_IF_SAX_ENTITYRESOLVER   8
#define OBDARA_IF_SAX_IMPORTHANDLER    9
#define OBDARA_IF_SAX_LEXICALHANDLER  10
#define OBDARA_IF_BDBE_CURSOR         11

/* Flags (BdXMLOpenFlags, BdXMLCreateFlags, BdXMLPersistencyFlags). */
#define BDXML_OF_READONLY        0x01
#define BDXML_OF_EXCLUSIVE       0x02
#define BDXML_OF_TRACK           0x04
#define BDXML_CR_CREATE_ALWAYS   0x0001
#define BDXML_CR_TRACK           0x0004
#define BDXML_PF_TRANSACTIONS    0x10000
#define BDXML_PF_NO_TRANSACTIONS 0x20000

/* Error codes: the values of com.obdara.bdbe.xml.BdXMLErrorCodes. */
#define ERROR_BDXML_UNRESOLVED_NAMESPACE      -340131837
#define ERROR_BDXML_NO_INTERFACE              -340131836
#define ERROR_BDXML_WRONG_NODE_TYPE           -340131835
#define ERROR_BDXML_NOT_IMPLEMENTED           -340131834
#define ERROR_BDXML_DOCUMENT_EXISTS           -340131833
#define ERROR_BDXML_NO_MORE_DATA              -340131831
#define ERROR_BDXML_INCOMPATIBLE_API_VERSION  -340131823
#define ERROR_BDXML_DB_EXISTS                 -340131822
#define ERROR_BDXML_READ_ONLY                 -340131821
#define ERROR_BDXML_DB_NOT_FOUND              -340131820
#define ERROR_BDXML_TRANSACTION_ACTIVE        -340131813
#define ERROR_BDXML_NO_TRANSACTION            -340131812
#define ERROR_BDXML_CONCURRENCY_CONFLICT      -340131811
#define ERROR_BDXML_NOT_SUPPORTED             -340131810
#define ERROR_BDXML_NO_OBJECT                 -340131809
#define ERROR_BDXML_NOT_XMLDATABASE           -340131805
#define ERROR_BDXML_BAD_XML_NAME              -340131804

/* DOM exception codes (org.w3c.dom.DOMException). */
#define DOM_INDEX_SIZE_ERR               1
#define DOM_HIERARCHY_REQUEST_ERR        3
#define DOM_WRONG_DOCUMENT_ERR           4
#define DOM_INVALID_CHARACTER_ERR        5
#define DOM_NO_MODIFICATION_ALLOWED_ERR  7
#define DOM_NOT_FOUND_ERR                8
#define DOM_NOT_SUPPORTED_ERR            9
#define DOM_INUSE_ATTRIBUTE_ERR         10
#define DOM_NAMESPACE_ERR               14

/* One stored document. */
typedef struct StoredDoc {
  xmlChar *name;
  xmlDocPtr doc;
} StoredDoc;

typedef struct Db {
  char *path;
  int flags;             /* open or create flags as given */
  int readOnly;          /* BDXML_OF_READONLY */
  int tracked;           /* TRACK flag, kept in the file */
  int noTransactions;    /* BDXML_PF_NO_TRANSACTIONS */
  StoredDoc **docs;      /* stored documents in a stable (insertion) order */
  int ndocs, capdocs;
  StoredDoc **removed;   /* deleted entries (doc NULL), freed at close: cursors may still point at them */
  int nremoved, capremoved;
  xmlDocPtr dtdDoc;      /* dtdDoc->intSubset holds the database's DTD; NULL when none */
  xmlDocPtr *graveyard;  /* replaced or deleted trees, freed at close (handles may still point in) */
  int ngrave, capgrave;
  int dirty;
  int lock;              /* descriptor holding the file's lock until close (xmldb.c); -1 when none */
  int mod;               /* bumped by every DOM change; XPath iterators made before it are invalid */
  int txActive, txReadOnly;
  xmlChar *txSnapshot;   /* the file text at beginTransaction, for abortTransaction */
  jlong xmlHandle;       /* the handle given out by open/create (kind HK_XMLDB) */
  jlong bdbeHandle;      /* the one handle BdXMLDBNative.getDatabase gives (kind HK_BDBEDB) */
} Db;

/* Handle kinds. */
enum {
  HK_XMLDB = 1,     /* obj: Db*; also answers OBDARA_IF_DOM_IMPLEMENTATION (the DOMImplementation natives take it) */
  HK_BDBEDB,        /* obj: Db* */
  HK_DOCCURSOR,     /* obj: DocCursor* over db->docs */
  HK_NODE,          /* obj: xmlNodePtr (any xmlNode-shaped libxml2 struct: element, attr, text,
                       cdata, entity ref, entity decl, PI, comment, document, dtd, fragment) */
  HK_NOTATION,      /* obj: xmlNotationPtr, aux: its xmlDtdPtr (DOM node type 12) */
  HK_NSNODE,        /* XPath namespace node: obj: xmlNsPtr (owned copy), aux: owner element (type 13) */
  HK_NSATTR,        /* namespace declaration as an xmlns attribute: obj: xmlNsPtr in aux's nsDef, aux: element (type 2, dom_read.c) */
  HK_NODELIST,      /* obj: NodeList* */
  HK_NAMEDNODEMAP,  /* obj: NamedNodeMap* */
  HK_XPATHEXPR,
  HK_NSRESOLVER,
  HK_XPATHRESULT,
  HK_IMPORTHANDLER,
  HK_EXPORTHANDLER,
  HK_DTDDROPHANDLER,
  HK_ATTRARRAY,
  HK_BDBECURSOR,
  HK_OTHER
};

typedef struct Handle {
  int kind;
  int refs;
  unsigned int gen;
  Db *db;                              /* NULL for handles not tied to a database */
  void *obj;
  void *aux;
  void (*destroy)(struct Handle *h);   /* frees obj/aux at the last release; may be NULL */
} Handle;

/* HK_NAMEDNODEMAP: an element's attributes, or a doctype's entities or notations; the items are
   collected at each call (dom_read.c, dom_write.c). */
enum { MAP_ATTRS, MAP_ENTITIES, MAP_NOTATIONS };
typedef struct NamedNodeMap {
  int what;
  xmlNodePtr owner;      /* element or xmlDtd */
} NamedNodeMap;

/* A cursor over the stored documents: all of them, or the one named (single != NULL). */
typedef struct DocCursor {
  int pos;               /* index into db->docs, -1 before the first */
  StoredDoc *single;
} DocCursor;

/* Handle table (common.c). */
jlong h_new(Db *db, int kind, void *obj, void *aux, void (*destroy)(Handle *));
Handle *h_get(JNIEnv *env, jlong id, int kind);   /* kind 0: any; NULL with a pending
                                                     IllegalStateException when id is stale */
Handle *h_peek(jlong id);                        /* NULL when stale, no exception */
void h_addref(jlong id);
int h_release(jlong id);                         /* remaining count; 0 when gone or stale */
void h_invalidate_db(Db *db);                    /* destroys every handle on db */

/* Node handles (common.c): a new handle with one reference for a node of db, 0 for NULL. */
jlong node_handle(Db *db, xmlNodePtr node);
xmlNodePtr node_of(JNIEnv *env, jlong id);       /* HK_NODE payload, NULL + exception otherwise */
Db *db_of_doc(xmlDocPtr doc);                    /* doc->_private */

/* Strings (common.c): proper UTF-8 <-> UTF-16, NULL <-> null. */
jstring jstr(JNIEnv *env, const xmlChar *s);
xmlChar *cstr(JNIEnv *env, jstring s);           /* xmlFree the result */
jstring jstr_free(JNIEnv *env, xmlChar *s);      /* jstr, then xmlFree(s) */

/* Exceptions (common.c); each leaves a pending Java exception. */
void throw_bdxml(JNIEnv *env, int code, const char *msg);      /* BdXMLException(msg, code) */
void throw_dom(JNIEnv *env, int code, const char *msg);        /* org.w3c.dom.DOMException */
void throw_sax_parse(JNIEnv *env, const char *msg, const char *systemId, int line, int column);
void throw_class(JNIEnv *env, const char *cls, const char *msg);

/* Databases (db.c). */
Db *db_of(JNIEnv *env, jlong id);                /* Db of an HK_XMLDB or HK_BDBEDB handle */
StoredDoc *db_find(Db *db, const xmlChar *name);
StoredDoc *db_add(Db *db, const xmlChar *name, xmlDocPtr doc);  /* takes the tree */
void db_remove(Db *db, StoredDoc *sd);           /* tree goes to the graveyard */
void db_bury(Db *db, xmlDocPtr doc);
int db_check_writable(JNIEnv *env, Db *db);      /* 0 + BdXMLException READ_ONLY when refused */
int db_save(JNIEnv *env, Db *db);                /* writes the file; 0 + exception on failure */
xmlChar *db_serialize(Db *db);                   /* the file text */
int db_load_text(Db *db, const xmlChar *text);   /* replaces docs and DTD from file text, leaving
                                                    dirty as it was; 0 = bad */
void db_close(Db *db);                           /* saves when dirty, invalidates, frees */
void drop_blanks(xmlNodePtr node);               /* removes whitespace-only text below node */
void entity_children(xmlDocPtr doc, xmlEntityPtr ent);  /* parses an internal entity's text into
                                                           its children, once */
#define PARSE_OPTIONS (XML_PARSE_NONET | XML_PARSE_HUGE)

#endif
