/*
 * Stand-in for the engine's native library (libbdjxml): the SAX handlers it gives out.
 * - An import handler (HK_IMPORTHANDLER) builds a new stored document from the events it receives,
 *   the libxml2 tree importXML would make of the same text, and stores it at endDocument.
 * - An export handler (HK_EXPORTHANDLER) builds the same tree and writes it as XML text to the file
 *   it was created with (the export-handler libraries the engine would load can't be had).
 * - A DTD-drop handler (HK_DTDDROPHANDLER) removes from the database's DTD each declaration it is
 *   told of.
 * One handle per handler: queryInterface gives the same id for every SAX sub-interface, so each
 * sub-handler native below dispatches on the handle's kind.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/entities.h>
#include <libxml/valid.h>
#include "bdjxml.h"

#define SAX_EXCEPTION "org/xml/sax/SAXException"

typedef struct Sax {
  int kind;                /* HK_IMPORTHANDLER, HK_EXPORTHANDLER or HK_DTDDROPHANDLER */
  Db *db;                  /* NULL for the export handler */
  xmlChar *path;           /* export: the file written at endDocument */
  xmlChar *docName;
  int preserve;            /* keep whitespace-only text */
  xmlChar *version;        /* from xmlDeclaration, applied at endDocument */
  int standalone;
  xmlDocPtr doc;           /* being built between startDocument and endDocument */
  xmlNodePtr cur;          /* where content goes */
  xmlNodePtr cdata;        /* the open CDATA section's node, once it has text */
  int inCDATA, inDTD;
  int skip;                /* depth inside entities (their content comes from the declaration) */
  xmlChar *tail;           /* text inside the entity since its last other event */
  xmlChar *strip;          /* an entity's trailing text still to come after endEntity */
  xmlChar **pending;       /* prefix, uri pairs from startPrefixMapping for the next element */
  int npending, cappending;
} Sax;

/* The attribute array of one startElement: five strings per attribute (uri, local name, qName,
   type, value). ContentHandlerImpl allocates one per startElement and never frees it, so
   startElement releases it. */
typedef struct Attrs {
  xmlChar **v;
  int n, cap;
} Attrs;

/* A declaration the DTD-drop handler removes; elem is the element of an attribute list. */
typedef struct Drop {
  int type;
  const xmlChar *name, *elem;
} Drop;

typedef struct Copy {
  xmlDtdPtr dst;
  const Drop *drop;
} Copy;

static void sax_error(JNIEnv *env, const char *msg)
{
  throw_class(env, SAX_EXCEPTION, msg);
}

/* Turns the pending exception into a SAXException with its message that wraps it. */
static void to_sax(JNIEnv *env)
{
  jthrowable t = (*env)->ExceptionOccurred(env);
  jclass cls;
  jobject msg;
  (*env)->ExceptionClear(env);
  msg = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, t),
                                 "getMessage", "()Ljava/lang/String;"));
  cls = (*env)->FindClass(env, SAX_EXCEPTION);
  (*env)->Throw(env, (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>",
                "(Ljava/lang/String;Ljava/lang/Exception;)V"), msg, t));
}

/* The concatenation of the strings given, up to a NULL. */
static xmlChar *cat(const char *s, ...)
{
  xmlChar *r = NULL;
  va_list ap;
  va_start(ap, s);
  for (; s != NULL; s = va_arg(ap, const char *))
    r = xmlStrcat(r, BAD_CAST s);
  va_end(ap);
  return r;
}

/* The characters [start, start + len) of a Java string (the Java side sends the whole array). */
static xmlChar *sub(JNIEnv *env, jstring s, jint start, jint len)
{
  const jchar *c;
  jstring t;
  xmlChar *r;
  if (start < 0 || len < 0 || start > (*env)->GetStringLength(env, s) - len) {
    throw_class(env, "java/lang/ArrayIndexOutOfBoundsException", "start or length out of range");
    return NULL;
  }
  c = (*env)->GetStringChars(env, s, NULL);
  t = (*env)->NewString(env, c + start, len);
  (*env)->ReleaseStringChars(env, s, c);
  r = cstr(env, t);
  (*env)->DeleteLocalRef(env, t);
  return r;
}

static void sax_destroy(Handle *h)
{
  Sax *s = h->obj;
  int i;
  xmlFreeDoc(s->doc);
  xmlFree(s->path);
  xmlFree(s->docName);
  xmlFree(s->version);
  xmlFree(s->tail);
  xmlFree(s->strip);
  for (i = 0; i < s->npending; i++)
    xmlFree(s->pending[i]);
  free(s->pending);
  free(s);
}

static jlong new_sax(Db *db, int kind, xmlChar *path)
{
  Sax *s = calloc(1, sizeof *s);
  s->kind = kind;
  s->db = db;
  s->path = path;
  s->preserve = kind == HK_EXPORTHANDLER;
  return h_new(db, kind, s, NULL, sax_destroy);
}

/* The handler of a handle of any of the three kinds. */
static Sax *sax_of(JNIEnv *env, jlong id)
{
  Handle *h = h_get(env, id, 0);
  if (h == NULL)
    return NULL;
  if (h->kind != HK_IMPORTHANDLER && h->kind != HK_EXPORTHANDLER && h->kind != HK_DTDDROPHANDLER) {
    throw_class(env, "java/lang/IllegalStateException", "not a SAX handler");
    return NULL;
  }
  return h->obj;
}

/* The import or export handler building a document; NULL for the DTD-drop handler, which takes
   no content, and outside startDocument..endDocument (BdXMLReader reports a database's DTD so). */
static Sax *builder(JNIEnv *env, jlong id)
{
  Sax *s = sax_of(env, id);
  return s != NULL && s->doc != NULL ? s : NULL;
}

/* Any event but text ends the text that may continue an entity's trailing text. */
static Sax *marked(Sax *s)
{
  if (s != NULL) {
    xmlFree(s->tail);
    xmlFree(s->strip);
    s->tail = s->strip = NULL;
  }
  return s;
}

/* A content event but text, for the document (not inside an entity, nor in the DTD). */
static Sax *content(JNIEnv *env, jlong id)
{
  Sax *s = marked(builder(env, id));
  return s != NULL && !s->skip && !s->inDTD ? s : NULL;
}

/* Comments and PIs of the internal subset go into the DTD node, as libxml2 keeps them. */
static void add(Sax *s, xmlNodePtr n)
{
  xmlAddChild(s->inDTD ? (xmlNodePtr) s->doc->intSubset : s->cur, n);
}

/* The database's DTD, made when it has none. */
static xmlDocPtr db_dtd(Db *db, const xmlChar *name)
{
  if (db->dtdDoc == NULL) {
    db->dtdDoc = xmlNewDoc(BAD_CAST "1.0");
    db->dtdDoc->_private = db;
  }
  if (db->dtdDoc->intSubset == NULL)
    xmlCreateIntSubset(db->dtdDoc, name, NULL, NULL);
  return db->dtdDoc;
}

static int dropped(const Drop *d, int type, const xmlChar *prefix, const xmlChar *name,
                   const xmlChar *elem)
{
  xmlChar *q;
  int r;
  if (d == NULL || d->type != type || (elem != NULL && !xmlStrEqual(elem, d->elem)))
    return 0;
  q = xmlBuildQName(name, prefix, NULL, 0);
  r = xmlStrEqual(q, d->name);
  if (q != name)
    xmlFree(q);
  return r;
}

static void copy_notation(void *payload, void *data, const xmlChar *name)
{
  xmlNotationPtr nt = payload;
  Copy *c = data;
  if (xmlGetDtdNotationDesc(c->dst, nt->name) == NULL
      && !dropped(c->drop, XML_NOTATION_NODE, NULL, nt->name, NULL))
    xmlAddNotationDecl(NULL, c->dst, nt->name, nt->PublicID, nt->SystemID);
}

/* libxml2 2.9.14 copies a content model without the parent links its serialiser follows. */
static void fix_parents(xmlElementContentPtr c)
{
  for (; c != NULL; c = c->c2) {
    if (c->c1 != NULL) {
      c->c1->parent = c;
      fix_parents(c->c1);
    }
    if (c->c2 != NULL)
      c->c2->parent = c;
  }
}

/* Adds to dst's DTD the declarations of src that it doesn't have yet, except the one to drop.
   Comments and PIs are copied only when a DTD is rebuilt (drop != NULL). */
static void copy_dtd(xmlDocPtr dst, xmlDtdPtr src, const Drop *drop)
{
  xmlDtdPtr dd = dst->intSubset;
  xmlNodePtr n;
  Copy c = { dd, drop };
  for (n = src->children; n != NULL; n = n->next) {
    if (n->type == XML_ELEMENT_DECL) {
      xmlElementPtr e = (xmlElementPtr) n, ne = xmlGetDtdQElementDesc(dd, e->name, e->prefix);
      xmlChar *q;
      if ((ne != NULL && ne->etype != XML_ELEMENT_TYPE_UNDEFINED)
          || dropped(drop, XML_ELEMENT_DECL, e->prefix, e->name, NULL))
        continue;
      q = xmlBuildQName(e->name, e->prefix, NULL, 0);
      if ((ne = xmlAddElementDecl(NULL, dd, q, e->etype, e->content)) != NULL)
        fix_parents(ne->content);
      if (q != e->name)
        xmlFree(q);
    } else if (n->type == XML_ATTRIBUTE_DECL) {
      xmlAttributePtr a = (xmlAttributePtr) n;
      if (xmlGetDtdQAttrDesc(dd, a->elem, a->name, a->prefix) == NULL
          && !dropped(drop, XML_ATTRIBUTE_DECL, a->prefix, a->name, a->elem))
        xmlAddAttributeDecl(NULL, dd, a->elem, a->name, a->prefix, a->atype, a->def,
                            a->defaultValue, xmlCopyEnumeration(a->tree));
    } else if (n->type == XML_ENTITY_DECL) {
      xmlEntityPtr e = (xmlEntityPtr) n, ne;
      int pe = e->etype == XML_INTERNAL_PARAMETER_ENTITY || e->etype == XML_EXTERNAL_PARAMETER_ENTITY;
      if (xmlHashLookup(pe ? dd->pentities : dd->entities, e->name) != NULL
          || (drop != NULL && drop->type == XML_ENTITY_DECL && (drop->name[0] == '%') == pe
              && xmlStrEqual(drop->name + pe, e->name)))
        continue;
      ne = xmlAddDocEntity(dst, e->name, e->etype, e->ExternalID, e->SystemID, e->content);
      if (ne != NULL && e->orig != NULL)
        ne->orig = xmlStrdup(e->orig);
    } else if (drop != NULL)
      xmlAddChild((xmlNodePtr) dd, xmlDocCopyNode(n, dst, 1));
  }
  if (src->notations != NULL)
    xmlHashScan(src->notations, copy_notation, &c);
}

/* A document of its own whose internal subset holds one declaration, given as DTD text and parsed
   as importXML parses it. */
static xmlDocPtr parse_decl(JNIEnv *env, xmlChar *decl)
{
  xmlChar *text = cat("<!DOCTYPE x [", (char *) decl, "]><x/>", NULL);
  xmlDocPtr d = xmlReadDoc(text, NULL, NULL, PARSE_OPTIONS | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
  if (d == NULL || d->intSubset == NULL) {
    xmlChar *msg = cat("not a well-formed declaration: ", (char *) decl, NULL);
    sax_error(env, (char *) msg);
    xmlFree(msg);
    xmlFreeDoc(d);
    d = NULL;
  }
  xmlFree(text);
  xmlFree(decl);
  return d;
}

/* A document of its own whose internal subset holds one entity ("%name": a parameter entity). */
static xmlDocPtr entity_decl(const xmlChar *name, int type, const xmlChar *publicId,
                             const xmlChar *systemId, const xmlChar *content)
{
  xmlDocPtr d = xmlNewDoc(BAD_CAST "1.0");
  xmlCreateIntSubset(d, BAD_CAST "x", NULL, NULL);
  if (name[0] == '%')
    xmlAddDocEntity(d, name + 1, type == XML_INTERNAL_GENERAL_ENTITY ? XML_INTERNAL_PARAMETER_ENTITY
                    : XML_EXTERNAL_PARAMETER_ENTITY, publicId, systemId, content);
  else
    xmlAddDocEntity(d, name, type, publicId, systemId, content);
  return d;
}

/* The handler a declaration goes to; a read-only database refuses one for its DTD. */
static Sax *decl_sax(JNIEnv *env, jlong id)
{
  Sax *s = sax_of(env, id);
  if (s != NULL && s->db != NULL && !db_check_writable(env, s->db)) {
    to_sax(env);
    return NULL;
  }
  return s;
}

/* A declaration (in a document of its own, freed here) goes into the DTD of the document being
   built while in its DTD; outside a document's DTD, the import handler puts it into the
   database's DTD (a document's own DTD goes there when the document is stored). */
static void declare(Sax *s, xmlDocPtr d)
{
  if (d == NULL)
    return;
  if (s->doc != NULL && s->inDTD)
    copy_dtd(s->doc, d->intSubset, NULL);
  else if (s->kind == HK_IMPORTHANDLER) {
    copy_dtd(db_dtd(s->db, BAD_CAST "dtd"), d->intSubset, NULL);
    s->db->dirty = 1;
  }
  xmlFreeDoc(d);
}

/* The DTD-drop handler: the database's DTD is rebuilt without the declaration (libxml2 has no
   call that frees one declaration of a DTD). */
static void drop_decl(Sax *s, int type, const xmlChar *name, const xmlChar *elem)
{
  Drop d = { type, name, elem };
  xmlDocPtr old = s->db->dtdDoc, nd;
  xmlDtdPtr od;
  if (old == NULL || (od = old->intSubset) == NULL)
    return;
  nd = xmlNewDoc(BAD_CAST "1.0");
  nd->_private = s->db;
  xmlCreateIntSubset(nd, od->name, od->ExternalID, od->SystemID);
  copy_dtd(nd, od, &d);
  s->db->dtdDoc = nd;
  db_bury(s->db, old);
  s->db->dirty = 1;
}

/* Factories. */

JNIEXPORT jlong JNICALL
Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_createImportHandler(JNIEnv *env, jclass cls, jlong cID)
{
  Db *db = db_of(env, cID);
  return db != NULL ? new_sax(db, HK_IMPORTHANDLER, NULL) : 0;
}

JNIEXPORT jlong JNICALL
Java_com_obdara_bdbe_xml_jni_BdXMLDBNative_createDTDDropHandler(JNIEnv *env, jclass cls, jlong cID)
{
  Db *db = db_of(env, cID);
  return db != NULL ? new_sax(db, HK_DTDDROPHANDLER, NULL) : 0;
}

JNIEXPORT jlong JNICALL
Java_com_obdara_bdbe_xml_jni_BdXMLNative_createExportHandler(JNIEnv *env, jclass cls, jstring name)
{
  xmlChar *path = cstr(env, name);
  if (name == NULL)
    throw_class(env, "java/lang/NullPointerException", "no file name");
  return path != NULL ? new_sax(NULL, HK_EXPORTHANDLER, path) : 0;
}

/* BdXMLImportHandlerImpl (import and export handler). */

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_BdXMLImportHandlerImpl_setDocumentName(JNIEnv *env, jclass cls,
    jlong id, jstring name)
{
  Sax *s = sax_of(env, id);
  if (s == NULL)
    return;
  xmlFree(s->docName);
  s->docName = cstr(env, name);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_BdXMLImportHandlerImpl_setPreserveWhiteSpace(JNIEnv *env,
    jclass cls, jlong id, jboolean preserve)
{
  Sax *s = sax_of(env, id);
  if (s != NULL)
    s->preserve = preserve;
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_BdXMLImportHandlerImpl_xmlDeclaration(JNIEnv *env, jclass cls,
    jlong id, jstring version, jstring encoding, jint standalone)
{
  Sax *s = sax_of(env, id);
  if (s == NULL)
    return;
  xmlFree(s->version);
  s->version = cstr(env, version);
  if (s->version != NULL && s->version[0] == 0) {   /* BdXMLReader sends "" for none */
    xmlFree(s->version);
    s->version = NULL;
  }
  s->standalone = standalone;
}

/* ContentHandlerImpl. */

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_startDocument(JNIEnv *env, jclass cls, jlong id)
{
  Sax *s = sax_of(env, id);
  if (s == NULL || s->kind == HK_DTDDROPHANDLER)
    return;
  if (s->kind == HK_IMPORTHANDLER && !db_check_writable(env, s->db)) {
    to_sax(env);
    return;
  }
  xmlFreeDoc(s->doc);
  xmlFree(s->version);            /* xmlDeclaration follows startDocument */
  s->version = NULL;
  s->standalone = -1;
  s->doc = xmlNewDoc(BAD_CAST "1.0");
  s->cur = (xmlNodePtr) s->doc;
  s->cdata = NULL;
  s->inCDATA = s->inDTD = s->skip = 0;
  marked(s);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_endDocument(JNIEnv *env, jclass cls, jlong id)
{
  Sax *s = builder(env, id);
  xmlDocPtr doc;
  if (s == NULL)
    return;
  doc = s->doc;
  s->doc = NULL;
  if (s->version != NULL) {
    xmlFree((xmlChar *) doc->version);
    doc->version = xmlStrdup(s->version);
  }
  doc->standalone = s->standalone;
  if (!s->preserve)
    drop_blanks((xmlNodePtr) doc);
  if (s->kind == HK_EXPORTHANDLER) {
    if (xmlSaveFile((char *) s->path, doc) < 0)
      sax_error(env, "the export handler's file can't be written");
    xmlFreeDoc(doc);
    return;
  }
  if (!db_check_writable(env, s->db))
    to_sax(env);
  else if (s->docName == NULL)
    sax_error(env, "no document name (setDocumentName)");
  else if (db_find(s->db, s->docName) != NULL) {
    throw_bdxml(env, ERROR_BDXML_DOCUMENT_EXISTS, "a document of that name already exists");
    to_sax(env);
  } else {
    if (doc->intSubset != NULL)
      copy_dtd(db_dtd(s->db, doc->intSubset->name), doc->intSubset, NULL);
    db_add(s->db, s->docName, doc);
    return;
  }
  xmlFreeDoc(doc);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_startPrefixMapping(JNIEnv *env, jclass cls,
    jlong id, jstring prefix, jstring uri)
{
  Sax *s = content(env, id);
  if (s == NULL)
    return;
  if (s->npending + 2 > s->cappending) {
    s->cappending = 2 * s->cappending + 8;
    s->pending = realloc(s->pending, s->cappending * sizeof *s->pending);
  }
  s->pending[s->npending++] = cstr(env, prefix);
  s->pending[s->npending++] = cstr(env, uri);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_endPrefixMapping(JNIEnv *env, jclass cls,
    jlong id, jstring prefix)
{
}

static void attrs_destroy(Handle *h)
{
  Attrs *a = h->obj;
  int i;
  for (i = 0; i < 5 * a->n; i++)
    xmlFree(a->v[i]);
  free(a->v);
  free(a);
}

JNIEXPORT jlong JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_allocateAttrArray(JNIEnv *env, jclass cls)
{
  return h_new(NULL, HK_ATTRARRAY, calloc(1, sizeof(Attrs)), NULL, attrs_destroy);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_addAttrToArray(JNIEnv *env, jclass cls,
    jlong attrList, jstring uri, jstring localName, jstring qName, jstring type, jstring value)
{
  Handle *h = h_get(env, attrList, HK_ATTRARRAY);
  Attrs *a;
  if (h == NULL)
    return;
  a = h->obj;
  if (5 * (a->n + 1) > a->cap) {
    a->cap = 2 * a->cap + 20;
    a->v = realloc(a->v, a->cap * sizeof *a->v);
  }
  a->v[5 * a->n] = cstr(env, uri);
  a->v[5 * a->n + 1] = cstr(env, localName);
  a->v[5 * a->n + 2] = cstr(env, qName);
  a->v[5 * a->n + 3] = cstr(env, type);
  a->v[5 * a->n + 4] = cstr(env, value);
  a->n++;
}

/* The element gets the namespaces of the startPrefixMapping events before it and of its xmlns
   attributes (when the parser reports them), then its own namespace and attributes by prefix. */
static void start_element(Sax *s, const xmlChar *uri, const xmlChar *qname, Attrs *a)
{
  const xmlChar *colon = xmlStrchr(qname, ':');
  xmlChar *prefix = colon != NULL ? xmlStrndup(qname, colon - qname) : NULL;
  xmlNodePtr el = xmlNewDocNode(s->doc, NULL, colon != NULL ? colon + 1 : qname, NULL);
  xmlNsPtr ns;
  int i;
  xmlAddChild(s->cur, el);
  for (i = 0; i < s->npending; i += 2) {
    xmlNewNs(el, s->pending[i + 1], s->pending[i][0] ? s->pending[i] : NULL);
    xmlFree(s->pending[i]);
    xmlFree(s->pending[i + 1]);
  }
  s->npending = 0;
  for (i = 0; a != NULL && i < a->n; i++) {
    const xmlChar *aq = a->v[5 * i + 2][0] ? a->v[5 * i + 2] : a->v[5 * i + 1];
    if (xmlStrEqual(aq, BAD_CAST "xmlns") || xmlStrncmp(aq, BAD_CAST "xmlns:", 6) == 0)
      xmlNewNs(el, a->v[5 * i + 4], aq[5] ? aq + 6 : NULL);
  }
  if (prefix != NULL || uri[0]) {
    ns = xmlSearchNs(s->doc, el, prefix);
    if (ns == NULL && uri[0])
      ns = xmlNewNs(el, uri, prefix);
    if (ns != NULL)
      xmlSetNs(el, ns);
    else
      xmlNodeSetName(el, qname);
  }
  for (i = 0; a != NULL && i < a->n; i++) {
    const xmlChar *aq = a->v[5 * i + 2][0] ? a->v[5 * i + 2] : a->v[5 * i + 1];
    const xmlChar *value = a->v[5 * i + 4] != NULL ? a->v[5 * i + 4] : BAD_CAST "";
    const xmlChar *ac = xmlStrchr(aq, ':');
    ns = NULL;
    if (xmlStrEqual(aq, BAD_CAST "xmlns") || xmlStrncmp(aq, BAD_CAST "xmlns:", 6) == 0)
      continue;
    if (ac != NULL) {
      xmlChar *ap = xmlStrndup(aq, ac - aq);
      ns = xmlSearchNs(s->doc, el, ap);
      xmlFree(ap);
    }
    if (ns != NULL)
      xmlNewNsProp(el, ns, ac + 1, value);
    else
      xmlNewProp(el, aq, value);
  }
  xmlFree(prefix);
  s->cur = el;
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_startElement(JNIEnv *env, jclass cls, jlong id,
    jstring namespaceURI, jstring localName, jstring qName, jlong attrList)
{
  Handle *h = h_peek(attrList);
  Attrs *a = h != NULL && h->kind == HK_ATTRARRAY ? h->obj : NULL;
  Sax *s = content(env, id);
  if (s != NULL) {
    xmlChar *u = cstr(env, namespaceURI), *l = cstr(env, localName), *q = cstr(env, qName);
    start_element(s, u, q[0] ? q : l, a);
    xmlFree(u);
    xmlFree(l);
    xmlFree(q);
  }
  if (a != NULL)
    h_release(attrList);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_endElement(JNIEnv *env, jclass cls, jlong id,
    jstring namespaceURI, jstring localName, jstring qName)
{
  Sax *s = content(env, id);
  if (s != NULL && s->cur->parent != NULL)
    s->cur = s->cur->parent;
}

static void text(JNIEnv *env, jlong id, jstring ch, jint start, jint length)
{
  Sax *s = builder(env, id);
  xmlChar *t, *p;
  int n = 0;
  if (s == NULL || s->inDTD || (t = sub(env, ch, start, length)) == NULL)
    return;
  p = t;
  if (s->skip)
    s->tail = xmlStrcat(s->tail, t);
  else if (s->strip != NULL) {
    while (s->strip[n] && s->strip[n] == t[n])
      n++;
    if (!s->strip[n] || !t[n])
      p = t + n;
    if (s->strip[n] && !t[n])
      memmove(s->strip, s->strip + n, xmlStrlen(s->strip + n) + 1);
    else
      marked(s);
  }
  if (!s->skip && p[0]) {
    if (!s->inCDATA)
      xmlAddChild(s->cur, xmlNewDocText(s->doc, p));    /* merges with a text node before it */
    else if (s->cdata != NULL)
      xmlNodeAddContent(s->cdata, p);
    else
      s->cdata = xmlAddChild(s->cur, xmlNewCDataBlock(s->doc, p, xmlStrlen(p)));
  }
  xmlFree(t);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_characters(JNIEnv *env, jclass cls, jlong id,
    jstring ch, jint start, jint length)
{
  text(env, id, ch, start, length);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_ignorableWhitespace(JNIEnv *env, jclass cls,
    jlong id, jstring ch, jint start, jint length)
{
  text(env, id, ch, start, length);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_processingInstruction(JNIEnv *env, jclass cls,
    jlong id, jstring target, jstring data)
{
  Sax *s = marked(builder(env, id));
  xmlChar *t, *d;
  if (s == NULL || s->skip)
    return;
  t = cstr(env, target);
  d = cstr(env, data);
  add(s, xmlNewDocPI(s->doc, t, d[0] ? d : NULL));
  xmlFree(t);
  xmlFree(d);
}

/* An entity the parser didn't expand stays an entity reference. */
JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_ContentHandlerImpl_skippedEntity(JNIEnv *env, jclass cls,
    jlong id, jstring name)
{
  Sax *s = content(env, id);
  xmlChar *n;
  if (s == NULL)
    return;
  n = cstr(env, name);
  if (n[0] != '%')
    xmlAddChild(s->cur, xmlNewReference(s->doc, n));
  xmlFree(n);
}

/* LexicalHandlerImpl. */

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_comment(JNIEnv *env, jclass cls, jlong id,
    jstring com, jint start, jint length)
{
  Sax *s = marked(builder(env, id));
  xmlChar *t;
  if (s == NULL || s->skip || (t = sub(env, com, start, length)) == NULL)
    return;
  add(s, xmlNewDocComment(s->doc, t));
  xmlFree(t);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_startCDATA(JNIEnv *env, jclass cls, jlong id)
{
  Sax *s = content(env, id);
  if (s != NULL) {
    s->inCDATA = 1;
    s->cdata = NULL;
  }
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_endCDATA(JNIEnv *env, jclass cls, jlong id)
{
  Sax *s = content(env, id);
  if (s != NULL)
    s->inCDATA = 0;
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_startDTD(JNIEnv *env, jclass cls, jlong id,
    jstring name, jstring publicId, jstring systemId)
{
  Sax *s = builder(env, id);
  xmlChar *n, *p, *y;
  if (s == NULL)
    return;
  n = cstr(env, name);
  p = cstr(env, publicId);
  y = cstr(env, systemId);
  xmlCreateIntSubset(s->doc, n, p, y);
  s->inDTD = 1;
  xmlFree(n);
  xmlFree(p);
  xmlFree(y);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_endDTD(JNIEnv *env, jclass cls, jlong id)
{
  Sax *s = builder(env, id);
  if (s != NULL)
    s->inDTD = 0;
}

/* A general entity in content becomes an entity reference node and, at its first reference, its
   replacement text parsed becomes the entity's children, as libxml2 keeps them; the events between
   startEntity and endEntity are left out. The JDK's parser reports an entity's trailing text after
   endEntity (with the text that follows), so that much is taken off the text after it, unless it
   came before endEntity. "[dtd]", parameter entities and the five predefined ones (their
   character is plain text, as importXML stores it) mark nothing. */
static int general(JNIEnv *env, Sax *s, jstring name, xmlChar **n)
{
  if (s == NULL || s->inDTD)
    return 0;
  *n = cstr(env, name);
  if ((*n)[0] != '[' && (*n)[0] != '%' && xmlGetPredefinedEntity(*n) == NULL)
    return 1;
  xmlFree(*n);
  return 0;
}

/* The text an entity's replacement ends with, NULL when it ends otherwise. */
static const xmlChar *trailing(xmlEntityPtr ent)
{
  xmlNodePtr n = ent != NULL ? ent->last : NULL;
  while (n != NULL && n->type == XML_ENTITY_REF_NODE)
    n = n->children != NULL ? n->children->last : NULL;
  return n != NULL && n->type == XML_TEXT_NODE ? n->content : NULL;
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_startEntity(JNIEnv *env, jclass cls, jlong id,
    jstring name)
{
  Sax *s = builder(env, id);
  xmlChar *n;
  if (!general(env, s, name, &n))
    return;
  marked(s);
  if (!s->skip++) {
    entity_children(s->doc, xmlGetDocEntity(s->doc, n));
    xmlAddChild(s->cur, xmlNewReference(s->doc, n));
  }
  xmlFree(n);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_LexicalHandlerImpl_endEntity(JNIEnv *env, jclass cls, jlong id,
    jstring name)
{
  Sax *s = builder(env, id);
  xmlChar *n;
  const xmlChar *t;
  int k;
  if (!general(env, s, name, &n))
    return;
  if (s->skip && !--s->skip) {
    t = trailing(xmlGetDocEntity(s->doc, n));
    k = xmlStrlen(s->tail);
    xmlFree(s->strip);
    s->strip = t != NULL && xmlStrncmp(t, s->tail, k) == 0 && t[k] ? xmlStrdup(t + k) : NULL;
    xmlFree(s->tail);
    s->tail = NULL;
  }
  xmlFree(n);
}

/* DeclHandlerImpl. A null model or type (BdXMLReader's, as the database keeps neither) stands
   for ANY or CDATA. */

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DeclHandlerImpl_elementDecl(JNIEnv *env, jclass cls, jlong id,
    jstring name, jstring model)
{
  Sax *s = decl_sax(env, id);
  xmlChar *n, *m;
  if (s == NULL)
    return;
  n = cstr(env, name);
  m = cstr(env, model);
  if (s->kind == HK_DTDDROPHANDLER)
    drop_decl(s, XML_ELEMENT_DECL, n, NULL);
  else
    declare(s, parse_decl(env, cat("<!ELEMENT ", n, " ", m != NULL ? (char *) m : "ANY", ">", NULL)));
  xmlFree(n);
  xmlFree(m);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DeclHandlerImpl_attributeDecl(JNIEnv *env, jclass cls, jlong id,
    jstring eName, jstring aName, jstring type, jstring mode, jstring value)
{
  Sax *s = decl_sax(env, id);
  xmlChar *e, *a, *t, *m, *v, *ev;
  if (s == NULL)
    return;
  e = cstr(env, eName);
  a = cstr(env, aName);
  if (s->kind == HK_DTDDROPHANDLER)
    drop_decl(s, XML_ATTRIBUTE_DECL, a, e);
  else {
    t = cstr(env, type);
    m = cstr(env, mode);
    v = cstr(env, value);
    ev = v != NULL ? xmlEncodeSpecialChars(NULL, v) : NULL;
    declare(s, parse_decl(env, cat("<!ATTLIST ", e, " ", a, " ", t != NULL ? (char *) t : "CDATA", " ",
        m != NULL ? (char *) m : ev != NULL ? "" : "#IMPLIED", ev != NULL ? " \"" : "",
        ev != NULL ? (char *) ev : "", ev != NULL ? "\"" : "", ">", NULL)));
    xmlFree(t);
    xmlFree(m);
    xmlFree(v);
    xmlFree(ev);
  }
  xmlFree(e);
  xmlFree(a);
}

static void entity(JNIEnv *env, jlong id, int type, jstring name, jstring publicId,
                   jstring systemId, jstring content)
{
  Sax *s = decl_sax(env, id);
  xmlChar *n, *p, *y, *c;
  if (s == NULL)
    return;
  n = cstr(env, name);
  if (s->kind == HK_DTDDROPHANDLER)
    drop_decl(s, XML_ENTITY_DECL, n, NULL);
  else {
    p = cstr(env, publicId);
    y = cstr(env, systemId);
    c = cstr(env, content);
    declare(s, entity_decl(n, type, p, y, c));
    xmlFree(p);
    xmlFree(y);
    xmlFree(c);
  }
  xmlFree(n);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DeclHandlerImpl_internalEntityDecl(JNIEnv *env, jclass cls,
    jlong id, jstring name, jstring value)
{
  entity(env, id, XML_INTERNAL_GENERAL_ENTITY, name, NULL, NULL, value);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DeclHandlerImpl_externalEntityDecl(JNIEnv *env, jclass cls,
    jlong id, jstring name, jstring publicId, jstring systemId)
{
  entity(env, id, XML_EXTERNAL_GENERAL_PARSED_ENTITY, name, publicId, systemId, NULL);
}

/* DTDHandlerImpl. */

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DTDHandlerImpl_unparsedEntityDecl(JNIEnv *env, jclass cls,
    jlong id, jstring name, jstring publicId, jstring systemId, jstring notationName)
{
  entity(env, id, XML_EXTERNAL_GENERAL_UNPARSED_ENTITY, name, publicId, systemId, notationName);
}

JNIEXPORT void JNICALL
Java_com_obdara_bdbe_xml_sax_jni_DTDHandlerImpl_notationDecl(JNIEnv *env, jclass cls, jlong id,
    jstring name, jstring publicId, jstring systemId)
{
  Sax *s = decl_sax(env, id);
  xmlChar *n, *p, *y;
  xmlDocPtr d;
  if (s == NULL)
    return;
  n = cstr(env, name);
  if (s->kind == HK_DTDDROPHANDLER)
    drop_decl(s, XML_NOTATION_NODE, n, NULL);
  else {
    p = cstr(env, publicId);
    y = cstr(env, systemId);
    d = xmlNewDoc(BAD_CAST "1.0");
    xmlCreateIntSubset(d, BAD_CAST "x", NULL, NULL);
    xmlAddNotationDecl(NULL, d->intSubset, n, p, y);
    declare(s, d);
    xmlFree(p);
    xmlFree(y);
  }
  xmlFree(n);
}
