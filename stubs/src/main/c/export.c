/*
 * Stand-in for the XML database engine's native library (libbdjxml): export of documents and
 * subtrees as XML text, the database's DTD (import, export, drop) and transactions.
 * A DTD change builds the whole DTD anew as DTD text, parsed by libxml2, and buries the old one.
 */
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <libxml/xmlsave.h>
#include <libxml/valid.h>
#include <libxml/entities.h>
#include <libxml/hash.h>
#include "bdjxml.h"

/* ---- Export ---- */

/* The node as XML text; with indent > 0 nested elements are indented by that many spaces. */
static xmlBufferPtr serialize_node(xmlNodePtr node, int indent)
{
  char spaces[61];
  const char *oldIndent = xmlTreeIndentString;
  xmlBufferPtr buf = xmlBufferCreate();
  xmlSaveCtxtPtr ctxt;

  indent = indent < 0 ? 0 : indent > 60 ? 60 : indent;   /* libxml2 indents up to 60 columns */
  memset(spaces, ' ', indent);
  spaces[indent] = 0;
  xmlTreeIndentString = spaces;   /* the save context keeps a copy */
  ctxt = xmlSaveToBuffer(buf, "UTF-8", indent > 0 ? XML_SAVE_FORMAT : 0);
  xmlTreeIndentString = oldIndent;
  if (node->type == XML_DOCUMENT_NODE)
    xmlSaveDoc(ctxt, (xmlDocPtr) node);
  else if (node->type == XML_ELEMENT_NODE) {
    node = xmlDocCopyNode(node, node->doc, 1);   /* the copy declares the namespaces it inherited */
    xmlSaveTree(ctxt, node);
    xmlFreeNode(node);
  } else
    xmlSaveTree(ctxt, node);
  xmlSaveClose(ctxt);
  return buf;
}

/* Writes buf to the file; 0, or errno when it cannot be written. */
static int write_file(const char *path, xmlBufferPtr buf)
{
  FILE *f = fopen(path, "wb");
  int ok = f && fwrite(xmlBufferContent(buf), 1, xmlBufferLength(buf), f) == (size_t) xmlBufferLength(buf);
  int err = errno;
  if (f && fclose(f) != 0 && ok) {
    ok = 0;
    err = errno;
  }
  return ok ? 0 : err ? err : EIO;
}

static void export_to_file(JNIEnv *env, xmlNodePtr node, jstring file, jint flags)
{
  xmlChar *path = cstr(env, file);
  xmlBufferPtr buf;
  int err;
  char msg[1024];

  if (!path)
    return;
  buf = serialize_node(node, flags);
  if ((err = write_file((char *) path, buf)) != 0) {
    snprintf(msg, sizeof msg, "%s: %s", (char *) path, strerror(err));
    throw_class(env, "java/io/IOException", msg);
  }
  xmlBufferFree(buf);
  xmlFree(path);
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLNative_exportXML__JI
  (JNIEnv *env, jclass cls, jlong nodeID, jint flags)
{
  xmlNodePtr node = node_of(env, nodeID);
  xmlBufferPtr buf;
  jstring s;

  if (!node)
    return NULL;
  buf = serialize_node(node, flags);
  s = jstr(env, xmlBufferContent(buf));
  xmlBufferFree(buf);
  return s;
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLNative_exportXML__JLjava_lang_String_2I
  (JNIEnv *env, jclass cls, jlong nodeID, jstring file, jint flags)
{
  xmlNodePtr node = node_of(env, nodeID);
  if (node)
    export_to_file(env, node, file, flags);
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLCursorNative_exportXML
  (JNIEnv *env, jclass cls, jlong cID, jstring file, jint flags)
{
  Handle *h = h_get(env, cID, HK_DOCCURSOR);
  DocCursor *c;
  StoredDoc *sd;

  if (!h)
    return;
  c = h->obj;
  sd = c->single ? (c->pos == 0 && c->single->doc ? c->single : NULL)   /* as xmldb.c's current() */
       : c->pos >= 0 && c->pos < h->db->ndocs ? h->db->docs[c->pos] : NULL;
  if (!sd)
    throw_bdxml(env, ERROR_BDXML_NO_OBJECT, "the cursor is on no document");
  else
    export_to_file(env, (xmlNodePtr) sd->doc, file, flags);
}

/* ---- DTDs ---- */

/* The first fatal error of a parse, for SAXParseException. */
typedef struct ParseError {
  char msg[512];
  int line, column;
} ParseError;

static void record_error(void *ctx, xmlErrorPtr e)
{
  ParseError *pe = ctx;
  size_t n;
  if (pe->msg[0] || e->level != XML_ERR_FATAL || !e->message)
    return;
  snprintf(pe->msg, sizeof pe->msg, "%s", e->message);
  n = strlen(pe->msg);
  if (n && pe->msg[n - 1] == '\n')
    pe->msg[n - 1] = 0;
  pe->line = e->line;
  pe->column = e->int2;
}

/* Parses DTD text from the file path, or else from text; NULL with a pending exception. */
static xmlDtdPtr parse_dtd(JNIEnv *env, const char *path, const xmlChar *text)
{
  ParseError pe = { "", 0, 0 };
  xmlStructuredErrorFunc oldFunc = xmlStructuredError;
  void *oldCtx = xmlStructuredErrorContext;
  xmlParserInputBufferPtr in;
  xmlDtdPtr dtd = NULL;

  xmlSetStructuredErrorFunc(&pe, record_error);
  in = path ? xmlParserInputBufferCreateFilename(path, XML_CHAR_ENCODING_NONE)
            : xmlParserInputBufferCreateMem((const char *) text, xmlStrlen(text), XML_CHAR_ENCODING_NONE);
  if (in)
    dtd = xmlIOParseDTD(NULL, in, XML_CHAR_ENCODING_NONE);   /* frees in */
  xmlSetStructuredErrorFunc(oldCtx, oldFunc);
  if (!in)
    throw_class(env, "java/io/FileNotFoundException", path);
  else if (!dtd)
    throw_sax_parse(env, pe.msg[0] ? pe.msg : "malformed DTD", path, pe.line, pe.column);
  return dtd;
}

typedef struct DumpCtx {
  xmlBufferPtr buf;
  xmlDtdPtr skip;
} DumpCtx;

static void dump_notation(void *payload, void *data, const xmlChar *name)
{
  DumpCtx *d = data;
  if (!d->skip || !xmlGetDtdNotationDesc(d->skip, name))
    xmlDumpNotationDecl(d->buf, payload);
}

/* Appends the declarations of dtd as DTD text, leaving out those that skip (may be NULL) declares too. */
static void dump_decls(xmlBufferPtr buf, xmlDtdPtr dtd, xmlDtdPtr skip)
{
  DumpCtx d = { buf, skip };
  xmlNodePtr n;
  xmlElementPtr el;
  xmlAttributePtr at;
  xmlEntityPtr en;
  int param;

  if (!dtd)
    return;
  if (dtd->notations)
    xmlHashScan(dtd->notations, dump_notation, &d);
  for (n = dtd->children; n; n = n->next) {
    switch (n->type) {
    case XML_ELEMENT_DECL:
      el = (xmlElementPtr) n;
      if (skip && (el = xmlGetDtdQElementDesc(skip, n->name, el->prefix)) &&
          el->etype != XML_ELEMENT_TYPE_UNDEFINED)
        continue;
      xmlDumpElementDecl(buf, (xmlElementPtr) n);
      break;
    case XML_ATTRIBUTE_DECL:
      at = (xmlAttributePtr) n;
      if (!skip || !xmlGetDtdQAttrDesc(skip, at->elem, at->name, at->prefix))
        xmlDumpAttributeDecl(buf, at);
      break;
    case XML_ENTITY_DECL:
      en = (xmlEntityPtr) n;
      param = en->etype == XML_INTERNAL_PARAMETER_ENTITY || en->etype == XML_EXTERNAL_PARAMETER_ENTITY;
      if (!skip || !xmlHashLookup(param ? skip->pentities : skip->entities, en->name))
        xmlDumpEntityDecl(buf, en);
      break;
    default:
      break;
    }
  }
}

/* Makes the declarations in buf the database's DTD (none when buf is empty); the old one is buried. */
static void set_dtd(JNIEnv *env, Db *db, xmlBufferPtr buf)
{
  xmlDtdPtr dtd = NULL;
  xmlDocPtr doc = NULL;
  xmlNodePtr n;

  if (xmlBufferLength(buf) && !(dtd = parse_dtd(env, NULL, xmlBufferContent(buf))))
    return;
  if (dtd) {
    doc = xmlNewDoc(BAD_CAST "1.0");
    doc->_private = db;
    xmlFree((xmlChar *) dtd->ExternalID);   /* xmlIOParseDTD names them "none" */
    xmlFree((xmlChar *) dtd->SystemID);
    dtd->ExternalID = dtd->SystemID = NULL;
    dtd->doc = doc;
    dtd->parent = doc;
    doc->intSubset = dtd;
    doc->children = doc->last = (xmlNodePtr) dtd;
    for (n = dtd->children; n; n = n->next) {
      n->doc = doc;
      /* db.c keeps the DTD as an internal subset, where an entity value may not hold a parameter
         entity reference: such a value is written out as its replacement text */
      if (n->type == XML_ENTITY_DECL && xmlStrchr(((xmlEntityPtr) n)->orig, '%')) {
        xmlFree(((xmlEntityPtr) n)->orig);
        ((xmlEntityPtr) n)->orig = NULL;
      }
    }
  }
  db_bury(db, db->dtdDoc);
  db->dtdDoc = doc;
  db->dirty = 1;
}

static xmlDtdPtr db_dtd(Db *db)
{
  return db->dtdDoc ? db->dtdDoc->intSubset : NULL;
}

/* Merges the declarations of the DTD in path or text into the database's DTD; new ones win. */
static void import_dtd(JNIEnv *env, jlong cID, const char *path, const xmlChar *text)
{
  Db *db = db_of(env, cID);
  xmlDtdPtr dtd;
  xmlBufferPtr buf;

  if (!db || !db_check_writable(env, db) || !(dtd = parse_dtd(env, path, text)))
    return;
  buf = xmlBufferCreate();
  dump_decls(buf, db_dtd(db), dtd);
  dump_decls(buf, dtd, NULL);
  xmlFreeDtd(dtd);
  set_dtd(env, db, buf);
  xmlBufferFree(buf);
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_importDTD
  (JNIEnv *env, jclass cls, jlong cID, jstring file, jboolean preserve)
{
  xmlChar *path = cstr(env, file);
  if (path)
    import_dtd(env, cID, (char *) path, NULL);
  xmlFree(path);
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_importDTDFromBuffer
  (JNIEnv *env, jclass cls, jlong cID, jstring buffer, jboolean preserve)
{
  xmlChar *text = cstr(env, buffer);
  if (text)
    import_dtd(env, cID, NULL, text);
  xmlFree(text);
}

/* The export-handler libraries that docname names can't be had: writes the DTD text to the file docname. */
JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_exportDTD
  (JNIEnv *env, jclass cls, jlong cID, jstring docname, jint flags)
{
  Db *db = db_of(env, cID);
  xmlChar *path;
  xmlBufferPtr buf;
  int err;
  char msg[1024];

  if (!db || !(path = cstr(env, docname)))
    return;
  buf = xmlBufferCreate();
  dump_decls(buf, db_dtd(db), NULL);
  if ((err = write_file((char *) path, buf)) != 0) {
    snprintf(msg, sizeof msg, "cannot write %s: %s", (char *) path, strerror(err));
    throw_bdxml(env, 0, msg);
  }
  xmlBufferFree(buf);
  xmlFree(path);
}

/* Removes the declarations that the DTD file docname holds; all of them when docname is null. */
JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_dropDTD
  (JNIEnv *env, jclass cls, jlong cID, jstring docname)
{
  Db *db = db_of(env, cID);
  xmlChar *path = NULL;
  xmlDtdPtr dtd = NULL;
  xmlBufferPtr buf;

  if (!db || !db_check_writable(env, db))
    return;
  if (docname && (!(path = cstr(env, docname)) || !(dtd = parse_dtd(env, (char *) path, NULL)))) {
    xmlFree(path);
    return;
  }
  buf = xmlBufferCreate();
  if (dtd)
    dump_decls(buf, db_dtd(db), dtd);
  set_dtd(env, db, buf);
  xmlBufferFree(buf);
  xmlFreeDtd(dtd);
  xmlFree(path);
}

/* ---- Transactions ---- */

/* The Db of a database handle that supports transactions and, if active, has one (active) or none. */
static Db *tx_db(JNIEnv *env, jlong cID, int active)
{
  Db *db = db_of(env, cID);
  if (!db)
    return NULL;
  if (db->noTransactions)
    throw_bdxml(env, ERROR_BDXML_NOT_SUPPORTED, "the database was opened without transactions");
  else if (active && !db->txActive)
    throw_bdxml(env, ERROR_BDXML_NO_TRANSACTION, "no transaction is active");
  else if (!active && db->txActive)
    throw_bdxml(env, ERROR_BDXML_TRANSACTION_ACTIVE, "a transaction is already active");
  else
    return db;
  return NULL;
}

static void tx_finish(Db *db)
{
  xmlFree(db->txSnapshot);
  db->txSnapshot = NULL;
  db->txActive = db->txReadOnly = 0;
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_beginTransaction
  (JNIEnv *env, jclass cls, jlong cID, jboolean readOnly)
{
  Db *db = tx_db(env, cID, 0);
  if (!db || (!readOnly && !db_check_writable(env, db)))
    return;
  db->txSnapshot = db_serialize(db);
  db->txActive = 1;
  db->txReadOnly = readOnly;
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_endTransaction
  (JNIEnv *env, jclass cls, jlong cID)
{
  Db *db = tx_db(env, cID, 1);
  if (db && (db->txReadOnly || !db->dirty || db_save(env, db)))
    tx_finish(db);
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_abortTransaction
  (JNIEnv *env, jclass cls, jlong cID)
{
  Db *db = tx_db(env, cID, 1);
  if (!db)
    return;
  if (!db->txReadOnly)   /* a read-only transaction changed nothing */
    db_load_text(db, db->txSnapshot);
  tx_finish(db);
}

JNIEXPORT void JNICALL Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_upgradeTransaction
  (JNIEnv *env, jclass cls, jlong cID)
{
  Db *db = tx_db(env, cID, 1);
  if (db && db->readOnly)
    throw_bdxml(env, ERROR_BDXML_READ_ONLY, "the database is read-only");
  else if (db)
    db->txReadOnly = 0;
}
