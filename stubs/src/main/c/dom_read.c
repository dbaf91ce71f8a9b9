/*
 * Stand-in for the engine's native library (libbdjxml): the DOM read natives (the DOMNode,
 * DOMElement, DOMDocument, DOMDocumentType, DOMAttr, DOMCharacterData, DOMEntity, DOMNotation,
 * DOMProcessingInstruction, DOMNodeList, DOMNamedNodeMap getters and DOMDOMImplementation.hasFeature)
 * on libxml2's tree.
 *
 * How libxml2's tree is shown as DOM Level 2:
 * - Node handles are those of bdjxml.h. Every node returned is a new handle with one reference.
 * - Namespace declarations: libxml2 keeps them as xmlNs in the element's nsDef list, DOM shows them
 *   as attributes xmlns / xmlns:p in namespace http://www.w3.org/2000/xmlns/. Such an attribute is
 *   a handle of kind HK_NSATTR (obj: the xmlNs in nsDef, aux: the element). An element's attribute
 *   map lists its namespace declarations first, then its xmlAttr attributes. An HK_NSATTR has no
 *   children (DOM would give it one Text child).
 * - An entity reference's children are the children of its entity declaration (libxml2 shares
 *   them), so their parent is that Entity node, not the reference.
 * - A doctype has no children; its entities are the general entity declarations among the DTD's
 *   children (declaration order), its notations those of the DTD's table (sorted by name).
 * - Attributes, entities, notations, documents and fragments have no parent and no siblings.
 */
#include <stdlib.h>
#include <string.h>
#include <libxml/entities.h>
#include <libxml/valid.h>
#include "bdjxml.h"

#define XMLNS_URI ((const xmlChar *)"http://www.w3.org/2000/xmlns/")

/* A node without a handle: the kind and payload a handle would have. */
typedef struct DNode {
  int kind;
  void *obj;
  void *aux;
} DNode;

/* HK_NODELIST: the live children of parent, or (parent NULL) a snapshot of elements. */
typedef struct NodeList {
  xmlNodePtr parent;
  xmlNodePtr *items;
  int n, cap;
} NodeList;

static void free_obj(Handle *h) { free(h->obj); }

static void free_list(Handle *h)
{
  free(((NodeList *)h->obj)->items);
  free(h->obj);
}

/* The node of a handle; NULL with a pending exception for stale or non-node handles. */
static Handle *dn_get(JNIEnv *env, jlong id, DNode *d)
{
  Handle *h = h_get(env, id, 0);
  if (h == NULL)
    return NULL;
  if (h->kind != HK_NODE && h->kind != HK_NOTATION && h->kind != HK_NSNODE && h->kind != HK_NSATTR) {
    throw_class(env, "java/lang/IllegalStateException", "not a node handle");
    return NULL;
  }
  d->kind = h->kind;
  d->obj = h->obj;
  d->aux = h->aux;
  return h;
}

/* The xmlNode of a handle, checked against a libxml2 node type (0: any). */
static xmlNodePtr typed(JNIEnv *env, jlong id, int type, Handle **hp)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  if (h == NULL)
    return NULL;
  if (d.kind != HK_NODE || (type && ((xmlNodePtr)d.obj)->type != type)) {
    throw_bdxml(env, ERROR_BDXML_WRONG_NODE_TYPE, "wrong node type");
    return NULL;
  }
  if (hp)
    *hp = h;
  return d.obj;
}

static jlong dn_handle(Db *db, int kind, void *obj, void *aux)
{
  if (obj == NULL)
    return 0;
  if (kind == HK_NODE)
    return node_handle(db, obj);
  return h_new(db, kind, obj, aux, NULL);
}

static jshort dn_type(const DNode *d)
{
  if (d->kind == HK_NOTATION)
    return 12;
  if (d->kind == HK_NSNODE)
    return 13;
  if (d->kind == HK_NSATTR)
    return 2;
  switch (((xmlNodePtr)d->obj)->type) {
  case XML_ELEMENT_NODE: return 1;
  case XML_ATTRIBUTE_NODE: return 2;
  case XML_TEXT_NODE: return 3;
  case XML_CDATA_SECTION_NODE: return 4;
  case XML_ENTITY_REF_NODE: return 5;
  case XML_ENTITY_DECL: return 6;
  case XML_PI_NODE: return 7;
  case XML_COMMENT_NODE: return 8;
  case XML_DOCUMENT_NODE: case XML_HTML_DOCUMENT_NODE: return 9;
  case XML_DTD_NODE: case XML_DOCUMENT_TYPE_NODE: return 10;
  case XML_DOCUMENT_FRAG_NODE: return 11;
  default: return 0;
  }
}

static int is_named(const DNode *d)   /* element or attribute, the nodes with namespace parts */
{
  int t = d->kind == HK_NODE ? ((xmlNodePtr)d->obj)->type : 0;
  return t == XML_ELEMENT_NODE || t == XML_ATTRIBUTE_NODE;
}

static const xmlChar *dn_prefix(const DNode *d)
{
  if (d->kind == HK_NSATTR)
    return ((xmlNsPtr)d->obj)->prefix ? BAD_CAST "xmlns" : NULL;
  if (d->kind == HK_NSNODE)
    return ((xmlNsPtr)d->obj)->prefix;
  if (is_named(d) && ((xmlNodePtr)d->obj)->ns)
    return ((xmlNodePtr)d->obj)->ns->prefix;
  return NULL;
}

static const xmlChar *dn_local(const DNode *d)
{
  if (d->kind == HK_NSATTR)
    return ((xmlNsPtr)d->obj)->prefix ? ((xmlNsPtr)d->obj)->prefix : BAD_CAST "xmlns";
  if (d->kind == HK_NSNODE)
    return ((xmlNsPtr)d->obj)->prefix;
  return is_named(d) ? ((xmlNodePtr)d->obj)->name : NULL;
}

static const xmlChar *dn_uri(const DNode *d)
{
  const xmlChar *u = NULL;
  if (d->kind == HK_NSATTR)
    return XMLNS_URI;
  if (d->kind == HK_NSNODE)
    return ((xmlNsPtr)d->obj)->href;
  if (is_named(d) && ((xmlNodePtr)d->obj)->ns)
    u = ((xmlNodePtr)d->obj)->ns->href;
  return u && *u ? u : NULL;
}

/* nodeName, xmlFree the result. */
static xmlChar *dn_name(const DNode *d)
{
  xmlNodePtr n = d->obj;
  if (d->kind == HK_NOTATION)
    return xmlStrdup(((xmlNotationPtr)d->obj)->name);
  if (d->kind == HK_NSNODE)
    return xmlStrdup(dn_prefix(d));
  if (d->kind == HK_NSATTR || is_named(d)) {
    const xmlChar *p = dn_prefix(d);
    return p ? xmlStrcat(xmlStrcat(xmlStrdup(p), BAD_CAST ":"), dn_local(d)) : xmlStrdup(dn_local(d));
  }
  switch (n->type) {
  case XML_TEXT_NODE: return xmlStrdup(BAD_CAST "#text");
  case XML_CDATA_SECTION_NODE: return xmlStrdup(BAD_CAST "#cdata-section");
  case XML_COMMENT_NODE: return xmlStrdup(BAD_CAST "#comment");
  case XML_DOCUMENT_NODE: case XML_HTML_DOCUMENT_NODE: return xmlStrdup(BAD_CAST "#document");
  case XML_DOCUMENT_FRAG_NODE: return xmlStrdup(BAD_CAST "#document-fragment");
  default: return xmlStrdup(n->name);   /* entity reference, entity, PI target, doctype */
  }
}

/* nodeValue, xmlFree the result; an attribute's value has its entity references expanded. */
static xmlChar *dn_value(const DNode *d)
{
  xmlChar *v;
  if (d->kind == HK_NSATTR || d->kind == HK_NSNODE)
    return xmlStrdup(((xmlNsPtr)d->obj)->href);
  if (d->kind != HK_NODE)
    return NULL;
  switch (((xmlNodePtr)d->obj)->type) {
  case XML_ATTRIBUTE_NODE: case XML_TEXT_NODE: case XML_CDATA_SECTION_NODE:
  case XML_COMMENT_NODE: case XML_PI_NODE:
    v = xmlNodeGetContent(d->obj);
    return v ? v : xmlStrdup(BAD_CAST "");
  default:
    return NULL;
  }
}

/* DOM children of a libxml2 node: an entity reference shows its entity's children. */
static xmlNodePtr first_child(xmlNodePtr n)
{
  switch (n->type) {
  case XML_ELEMENT_NODE: case XML_ATTRIBUTE_NODE: case XML_DOCUMENT_NODE: case XML_HTML_DOCUMENT_NODE:
  case XML_DOCUMENT_FRAG_NODE: case XML_ENTITY_DECL:
    return n->children;
  case XML_ENTITY_REF_NODE:
    return n->children ? n->children->children : NULL;
  default:
    return NULL;
  }
}

static xmlNodePtr last_child(xmlNodePtr n)
{
  if (n->type == XML_ENTITY_REF_NODE)
    return n->children ? n->children->last : NULL;
  return first_child(n) ? n->last : NULL;
}

static int in_tree(xmlNodePtr n)   /* has a DOM parent and siblings */
{
  switch (n->type) {
  case XML_ATTRIBUTE_NODE: case XML_ENTITY_DECL: case XML_DOCUMENT_NODE: case XML_HTML_DOCUMENT_NODE:
  case XML_DOCUMENT_FRAG_NODE:
    return 0;
  default:
    return 1;
  }
}

/* Same node: the namespace node copies of the XPath helper by owner and content. */
static int dn_same(const DNode *a, const DNode *b)
{
  if (a->kind != b->kind)
    return 0;
  if (a->kind == HK_NSNODE)
    return a->aux == b->aux && xmlStrEqual(((xmlNsPtr)a->obj)->prefix, ((xmlNsPtr)b->obj)->prefix)
      && xmlStrEqual(((xmlNsPtr)a->obj)->href, ((xmlNsPtr)b->obj)->href);
  return a->obj == b->obj;
}

/* ---- NamedNodeMap items ---- */

typedef struct Items {
  DNode *v;
  int n, cap;
} Items;

static void push(Items *it, int kind, void *obj, void *aux)
{
  if (it->n == it->cap) {
    it->cap = it->cap ? 2 * it->cap : 8;
    it->v = realloc(it->v, it->cap * sizeof(DNode));
  }
  it->v[it->n].kind = kind;
  it->v[it->n].obj = obj;
  it->v[it->n++].aux = aux;
}

static void push_notation(void *payload, void *data, const xmlChar *name)
{
  push(data, HK_NOTATION, payload, NULL);
}

static int by_name(const void *a, const void *b)
{
  return xmlStrcmp(((xmlNotationPtr)((const DNode *)a)->obj)->name, ((xmlNotationPtr)((const DNode *)b)->obj)->name);
}

static void attr_items(xmlNodePtr el, Items *it)
{
  xmlNsPtr ns;
  xmlAttrPtr a;
  if (el->type != XML_ELEMENT_NODE)
    return;
  for (ns = el->nsDef; ns; ns = ns->next)
    push(it, HK_NSATTR, ns, el);
  for (a = el->properties; a; a = a->next)
    push(it, HK_NODE, a, NULL);
}

static void map_items(NamedNodeMap *m, Items *it)
{
  xmlDtdPtr dtd = (xmlDtdPtr)m->owner;
  xmlNodePtr c;
  int i;
  if (m->what == MAP_ATTRS) {
    attr_items(m->owner, it);
  } else if (m->what == MAP_ENTITIES) {
    for (c = dtd->children; c; c = c->next)
      if (c->type == XML_ENTITY_DECL && (((xmlEntityPtr)c)->etype == XML_INTERNAL_GENERAL_ENTITY
          || ((xmlEntityPtr)c)->etype == XML_EXTERNAL_GENERAL_PARSED_ENTITY
          || ((xmlEntityPtr)c)->etype == XML_EXTERNAL_GENERAL_UNPARSED_ENTITY))
        push(it, HK_NODE, c, NULL);
  } else if (dtd->notations) {
    xmlHashScan(dtd->notations, push_notation, it);
    for (i = 0; i < it->n; i++)
      it->v[i].aux = dtd;
    qsort(it->v, it->n, sizeof(DNode), by_name);
  }
}

/* Index of the item named name (name != NULL) or of namespace uri ("" = none) and local name; -1. */
static int find_item(Items *it, const xmlChar *name, const xmlChar *uri, const xmlChar *local)
{
  int i, eq;
  for (i = 0; i < it->n; i++) {
    if (name) {
      xmlChar *q = dn_name(&it->v[i]);
      eq = xmlStrEqual(q, name);
      xmlFree(q);
    } else {
      const xmlChar *u = dn_uri(&it->v[i]);
      eq = xmlStrEqual(u ? u : BAD_CAST "", uri) && dn_local(&it->v[i]) && xmlStrEqual(dn_local(&it->v[i]), local);
    }
    if (eq)
      return i;
  }
  return -1;
}

/* The attribute of element id named name, or with namespace uri and local name; NULL when none
   (kind 0) or on exception. */
static Handle *find_attr(JNIEnv *env, jlong id, jstring jname, jstring juri, jstring jlocal, DNode *out)
{
  Items it = { NULL, 0, 0 };
  Handle *h;
  xmlChar *name, *uri, *local;
  xmlNodePtr el = typed(env, id, XML_ELEMENT_NODE, &h);
  int i;
  out->kind = 0;
  if (el == NULL)
    return NULL;
  name = cstr(env, jname);
  uri = cstr(env, juri);
  local = cstr(env, jlocal);
  attr_items(el, &it);
  i = find_item(&it, name, uri, local);
  if (i >= 0)
    *out = it.v[i];
  free(it.v);
  xmlFree(name);
  xmlFree(uri);
  xmlFree(local);
  return h;
}

/* ---- getElementsByTagName(NS) ---- */

static void list_add(NodeList *l, xmlNodePtr n)
{
  if (l->n == l->cap) {
    l->cap = l->cap ? 2 * l->cap : 8;
    l->items = realloc(l->items, l->cap * sizeof(xmlNodePtr));
  }
  l->items[l->n++] = n;
}

static int matches(xmlNodePtr el, const xmlChar *name, const xmlChar *uri, const xmlChar *local)
{
  DNode d = { HK_NODE, el, NULL };
  const xmlChar *u;
  int eq;
  if (name) {
    xmlChar *q;
    if (xmlStrEqual(name, BAD_CAST "*"))
      return 1;
    q = dn_name(&d);
    eq = xmlStrEqual(q, name);
    xmlFree(q);
    return eq;
  }
  u = dn_uri(&d);
  return (xmlStrEqual(uri, BAD_CAST "*") || xmlStrEqual(u ? u : BAD_CAST "", uri))
    && (xmlStrEqual(local, BAD_CAST "*") || xmlStrEqual(el->name, local));
}

static void collect(xmlNodePtr first, const xmlChar *name, const xmlChar *uri, const xmlChar *local, NodeList *l)
{
  xmlNodePtr n;
  for (n = first; n; n = n->next) {
    if (n->type == XML_ELEMENT_NODE && matches(n, name, uri, local))
      list_add(l, n);
    if (n->type == XML_ELEMENT_NODE || n->type == XML_ENTITY_REF_NODE)
      collect(first_child(n), name, uri, local, l);
  }
}

static jlong by_tag(JNIEnv *env, jlong id, jstring jname, jstring juri, jstring jlocal)
{
  Handle *h;
  xmlNodePtr root = typed(env, id, 0, &h);
  xmlChar *name, *uri, *local;
  NodeList *l;
  if (root == NULL)
    return 0;
  name = cstr(env, jname);
  uri = cstr(env, juri);
  local = cstr(env, jlocal);
  l = calloc(1, sizeof(NodeList));
  collect(first_child(root), name, uri ? uri : BAD_CAST "", local, l);
  xmlFree(name);
  xmlFree(uri);
  xmlFree(local);
  return h_new(h->db, HK_NODELIST, l, NULL, free_list);
}

static jboolean feature(JNIEnv *env, jstring jfeature, jstring jversion)
{
  xmlChar *f = cstr(env, jfeature), *v = cstr(env, jversion);
  jboolean ok = f && (!xmlStrcasecmp(f, BAD_CAST "XML") || !xmlStrcasecmp(f, BAD_CAST "Core"))
    && (v == NULL || *v == 0 || xmlStrEqual(v, BAD_CAST "1.0") || xmlStrEqual(v, BAD_CAST "2.0"));
  xmlFree(f);
  xmlFree(v);
  return ok;
}

/* ---- DOMNode ---- */

JNIEXPORT jshort JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getNodeType(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  return dn_get(env, id, &d) ? dn_type(&d) : 0;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getNodeName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_name(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getNodeValue(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_value(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getLocalName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr(env, dn_local(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getPrefix(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr(env, dn_prefix(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getNamespaceURI(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr(env, dn_uri(&d)) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_nativeEquals(JNIEnv *env, jclass cls, jlong id, jlong other)
{
  DNode a, b;
  return dn_get(env, id, &a) && dn_get(env, other, &b) && dn_same(&a, &b);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getAttributes(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  NamedNodeMap *m;
  if (h == NULL || d.kind != HK_NODE || ((xmlNodePtr)d.obj)->type != XML_ELEMENT_NODE)
    return 0;
  m = malloc(sizeof(NamedNodeMap));
  m->what = MAP_ATTRS;
  m->owner = d.obj;
  return h_new(h->db, HK_NAMEDNODEMAP, m, NULL, free_obj);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getChildNodes(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  NodeList *l;
  if (h == NULL)
    return 0;
  l = calloc(1, sizeof(NodeList));
  if (d.kind == HK_NODE)
    l->parent = d.obj;
  return h_new(h->db, HK_NODELIST, l, NULL, free_list);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getFirstChild(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  return h && d.kind == HK_NODE ? dn_handle(h->db, HK_NODE, first_child(d.obj), NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getLastChild(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  return h && d.kind == HK_NODE ? dn_handle(h->db, HK_NODE, last_child(d.obj), NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getNextSibling(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  return h && d.kind == HK_NODE && in_tree(d.obj) ? dn_handle(h->db, HK_NODE, ((xmlNodePtr)d.obj)->next, NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getPreviousSibling(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  return h && d.kind == HK_NODE && in_tree(d.obj) ? dn_handle(h->db, HK_NODE, ((xmlNodePtr)d.obj)->prev, NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getParentNode(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  return h && d.kind == HK_NODE && in_tree(d.obj) ? dn_handle(h->db, HK_NODE, ((xmlNodePtr)d.obj)->parent, NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_getOwnerDocument(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  xmlDocPtr doc;
  if (h == NULL || dn_type(&d) == 9)
    return 0;
  if (d.kind == HK_NODE)
    doc = ((xmlNodePtr)d.obj)->doc;
  else   /* notation: aux is its xmlDtd; namespace attribute or node: aux is the element */
    doc = ((xmlNodePtr)d.aux)->doc;
  return dn_handle(h->db, HK_NODE, doc, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_hasAttributes(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  xmlNodePtr n;
  if (dn_get(env, id, &d) == NULL || d.kind != HK_NODE)
    return JNI_FALSE;
  n = d.obj;
  return n->type == XML_ELEMENT_NODE && (n->properties || n->nsDef);
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_hasChildNodes(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  return dn_get(env, id, &d) && d.kind == HK_NODE && first_child(d.obj) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNode_isSupported(JNIEnv *env, jclass cls, jlong id, jstring f, jstring v)
{
  DNode d;
  return dn_get(env, id, &d) && feature(env, f, v);
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDOMImplementation_hasFeature(JNIEnv *env, jclass cls, jlong id, jstring f, jstring v)
{
  return h_get(env, id, HK_XMLDB) && feature(env, f, v);
}

/* ---- DOMNodeList ---- */

JNIEXPORT jint JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNodeList_getLength(JNIEnv *env, jclass cls, jlong id)
{
  Handle *h = h_get(env, id, HK_NODELIST);
  NodeList *l;
  xmlNodePtr c;
  int n = 0;
  if (h == NULL)
    return 0;
  l = h->obj;
  if (l->parent == NULL)
    return l->n;
  for (c = first_child(l->parent); c; c = c->next)
    n++;
  return n;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNodeList_item(JNIEnv *env, jclass cls, jlong id, jint index)
{
  Handle *h = h_get(env, id, HK_NODELIST);
  NodeList *l;
  xmlNodePtr c;
  if (h == NULL || index < 0)
    return 0;
  l = h->obj;
  if (l->parent == NULL)
    return index < l->n ? node_handle(h->db, l->items[index]) : 0;
  for (c = first_child(l->parent); c && index > 0; c = c->next)
    index--;
  return node_handle(h->db, c);
}

/* ---- DOMNamedNodeMap ---- */

JNIEXPORT jint JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNamedNodeMap_getLength(JNIEnv *env, jclass cls, jlong id)
{
  Handle *h = h_get(env, id, HK_NAMEDNODEMAP);
  Items it = { NULL, 0, 0 };
  if (h == NULL)
    return 0;
  map_items(h->obj, &it);
  free(it.v);
  return it.n;
}

static jlong map_get(JNIEnv *env, jlong id, int index, jstring jname, jstring juri, jstring jlocal)
{
  Handle *h = h_get(env, id, HK_NAMEDNODEMAP);
  Items it = { NULL, 0, 0 };
  jlong r = 0;
  if (h == NULL)
    return 0;
  map_items(h->obj, &it);
  if (index < 0) {
    xmlChar *name = cstr(env, jname), *uri = cstr(env, juri), *local = cstr(env, jlocal);
    index = find_item(&it, name, uri, local);
    xmlFree(name);
    xmlFree(uri);
    xmlFree(local);
  }
  if (index >= 0 && index < it.n)
    r = dn_handle(h->db, it.v[index].kind, it.v[index].obj, it.v[index].aux);
  free(it.v);
  return r;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNamedNodeMap_item(JNIEnv *env, jclass cls, jlong id, jint index)
{
  return index < 0 ? 0 : map_get(env, id, index, NULL, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNamedNodeMap_getNamedItem(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  return map_get(env, id, -1, name, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNamedNodeMap_getNamedItemNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  return map_get(env, id, -1, NULL, uri, local);
}

/* ---- DOMElement ---- */

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getTagName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_name(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getAttribute(JNIEnv *env, jclass cls, jlong id, jstring name, jlong db)
{
  DNode a;
  if (find_attr(env, id, name, NULL, NULL, &a) == NULL)
    return NULL;
  return a.kind ? jstr_free(env, dn_value(&a)) : jstr(env, BAD_CAST "");
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getAttributeNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local, jlong db)
{
  DNode a;
  if (find_attr(env, id, NULL, uri, local, &a) == NULL)
    return NULL;
  return a.kind ? jstr_free(env, dn_value(&a)) : jstr(env, BAD_CAST "");
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getAttributeNode(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  DNode a;
  Handle *h = find_attr(env, id, name, NULL, NULL, &a);
  return h && a.kind ? dn_handle(h->db, a.kind, a.obj, a.aux) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getAttributeNodeNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  DNode a;
  Handle *h = find_attr(env, id, NULL, uri, local, &a);
  return h && a.kind ? dn_handle(h->db, a.kind, a.obj, a.aux) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_hasAttribute(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  DNode a;
  return find_attr(env, id, name, NULL, NULL, &a) && a.kind;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_hasAttributeNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  DNode a;
  return find_attr(env, id, NULL, uri, local, &a) && a.kind;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getElementsByTagName(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  return by_tag(env, id, name, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMElement_getElementsByTagNameNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  return by_tag(env, id, NULL, uri, local);
}

/* ---- DOMDocument ---- */

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocument_getDocumentElement(JNIEnv *env, jclass cls, jlong id)
{
  Handle *h;
  xmlNodePtr doc = typed(env, id, XML_DOCUMENT_NODE, &h);
  return doc ? node_handle(h->db, xmlDocGetRootElement((xmlDocPtr)doc)) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocument_getDoctype(JNIEnv *env, jclass cls, jlong id)
{
  Handle *h;
  xmlNodePtr doc = typed(env, id, XML_DOCUMENT_NODE, &h);
  return doc ? node_handle(h->db, (xmlNodePtr)((xmlDocPtr)doc)->intSubset) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocument_getElementById(JNIEnv *env, jclass cls, jlong id, jstring jvalue)
{
  Handle *h;
  xmlNodePtr doc = typed(env, id, XML_DOCUMENT_NODE, &h);
  xmlChar *value;
  xmlAttrPtr a;
  if (doc == NULL)
    return 0;
  value = cstr(env, jvalue);
  a = xmlGetID((xmlDocPtr)doc, value);
  xmlFree(value);
  return a && a->type == XML_ATTRIBUTE_NODE && a->parent ? node_handle(h->db, a->parent) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocument_getElementsByTagName(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  return by_tag(env, id, name, NULL, NULL);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocument_getElementsByTagNameNS(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  return by_tag(env, id, NULL, uri, local);
}

/* ---- DOMDocumentType ---- */

static jlong dtd_map(JNIEnv *env, jlong id, int what)
{
  Handle *h;
  xmlNodePtr dtd = typed(env, id, XML_DTD_NODE, &h);
  NamedNodeMap *m;
  if (dtd == NULL)
    return 0;
  m = malloc(sizeof(NamedNodeMap));
  m->what = what;
  m->owner = dtd;
  return h_new(h->db, HK_NAMEDNODEMAP, m, NULL, free_obj);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getEntities(JNIEnv *env, jclass cls, jlong id)
{
  return dtd_map(env, id, MAP_ENTITIES);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getNotations(JNIEnv *env, jclass cls, jlong id)
{
  return dtd_map(env, id, MAP_NOTATIONS);
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlDtdPtr dtd = (xmlDtdPtr)typed(env, id, XML_DTD_NODE, NULL);
  return dtd ? jstr(env, dtd->name) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getPublicId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlDtdPtr dtd = (xmlDtdPtr)typed(env, id, XML_DTD_NODE, NULL);
  return dtd ? jstr(env, dtd->ExternalID) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getSystemId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlDtdPtr dtd = (xmlDtdPtr)typed(env, id, XML_DTD_NODE, NULL);
  return dtd ? jstr(env, dtd->SystemID) : NULL;
}

/* The declarations of the internal subset as text (notations first), null when there are none. */
JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMDocumentType_getInternalSubset(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlDtdPtr dtd = (xmlDtdPtr)typed(env, id, XML_DTD_NODE, NULL);
  xmlBufferPtr buf;
  xmlNodePtr c;
  jstring r = NULL;
  if (dtd == NULL || (dtd->children == NULL && dtd->notations == NULL))
    return NULL;
  buf = xmlBufferCreate();
  if (dtd->notations)
    xmlDumpNotationTable(buf, dtd->notations);
  for (c = dtd->children; c; c = c->next)
    xmlNodeDump(buf, dtd->doc, c, 0, 0);
  r = jstr(env, xmlBufferContent(buf));
  xmlBufferFree(buf);
  return r;
}

/* ---- DOMAttr ---- */

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMAttr_getName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_name(&d)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMAttr_getValue(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_value(&d)) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMAttr_getSpecified(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  return dn_get(env, id, &d) != NULL;   /* libxml2 keeps no defaulted attributes apart */
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMAttr_getOwnerElement(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  Handle *h = dn_get(env, id, &d);
  if (h == NULL)
    return 0;
  if (d.kind == HK_NSATTR)
    return node_handle(h->db, d.aux);
  return d.kind == HK_NODE ? node_handle(h->db, ((xmlNodePtr)d.obj)->parent) : 0;
}

/* ---- DOMCharacterData, DOMProcessingInstruction ---- */

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMCharacterData_getData(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_value(&d)) : NULL;
}

/* Length in UTF-16 units: one per UTF-8 sequence, two for a 4-byte one. */
JNIEXPORT jint JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMCharacterData_getLength(JNIEnv *env, jclass cls, jlong id)
{
  DNode d;
  xmlChar *v, *p;
  jint n = 0;
  if (dn_get(env, id, &d) == NULL || (v = dn_value(&d)) == NULL)
    return 0;
  for (p = v; *p; p++)
    if ((*p & 0xC0) != 0x80)
      n += *p >= 0xF0 ? 2 : 1;
  xmlFree(v);
  return n;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMCharacterData_substringData(JNIEnv *env, jclass cls, jlong id, jint offset, jint count, jlong db)
{
  DNode d;
  jstring s, r;
  jsize len;
  const jchar *chars;
  if (dn_get(env, id, &d) == NULL || (s = jstr_free(env, dn_value(&d))) == NULL)
    return NULL;
  len = (*env)->GetStringLength(env, s);
  if (offset < 0 || offset > len || count < 0) {
    throw_dom(env, DOM_INDEX_SIZE_ERR, "offset or count out of range");
    return NULL;
  }
  if (count > len - offset)
    count = len - offset;
  chars = (*env)->GetStringChars(env, s, NULL);
  r = (*env)->NewString(env, chars + offset, count);
  (*env)->ReleaseStringChars(env, s, chars);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMProcessingInstruction_getTarget(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlNodePtr n = typed(env, id, XML_PI_NODE, NULL);
  return n ? jstr(env, n->name) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMProcessingInstruction_getData(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  DNode d;
  return dn_get(env, id, &d) ? jstr_free(env, dn_value(&d)) : NULL;
}

/* ---- DOMEntity, DOMNotation ---- */

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMEntity_getPublicId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlEntityPtr e = (xmlEntityPtr)typed(env, id, XML_ENTITY_DECL, NULL);
  return e ? jstr(env, e->ExternalID) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMEntity_getSystemId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlEntityPtr e = (xmlEntityPtr)typed(env, id, XML_ENTITY_DECL, NULL);
  return e ? jstr(env, e->SystemID) : NULL;
}

/* libxml2 keeps an unparsed entity's notation name as its content. */
JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMEntity_getNotationName(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  xmlEntityPtr e = (xmlEntityPtr)typed(env, id, XML_ENTITY_DECL, NULL);
  return e && e->etype == XML_EXTERNAL_GENERAL_UNPARSED_ENTITY ? jstr(env, e->content) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNotation_getPublicId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  Handle *h = h_get(env, id, HK_NOTATION);
  return h ? jstr(env, ((xmlNotationPtr)h->obj)->PublicID) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_dom_jni_DOMNotation_getSystemId(JNIEnv *env, jclass cls, jlong id, jlong db)
{
  Handle *h = h_get(env, id, HK_NOTATION);
  return h ? jstr(env, ((xmlNotationPtr)h->obj)->SystemID) : NULL;
}
