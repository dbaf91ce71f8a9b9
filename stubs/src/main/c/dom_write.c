/*
 * Stand-in for the engine's native library (libbdjxml): the DOM natives that create and change
 * nodes (DOMDocument's create* and importNode, DOMNode, DOMElement, DOMCharacterData, DOMText,
 * DOMAttr, DOMProcessingInstruction and DOMNamedNodeMap setters, DOMDOMImplementation's
 * createDocumentType and createDocument) on libxml2's tree, shown as dom_read.c shows it.
 *
 * - Nodes are unlinked, never freed: Java may still hold handles on them. libxml2's own link
 *   functions are not used, as they merge adjacent text nodes and free the node added.
 * - A namespaced node outside a tree points to an xmlNs kept on its document's oldNs list (after
 *   the xml one, so libxml2 frees it with the document). When a subtree is linked in, its nodes
 *   are bound to declarations in scope, declared where missing, so the tree serialises as it reads.
 * - Namespace declarations are the element's nsDef (HK_NSATTR handles, see dom_read.c).
 * - Every change marks the database dirty, so it reaches the file at close.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "bdjxml.h"
#include <libxml/valid.h>

#define DOM(cls, name) JNICALL Java_com_obdara_bdbe_xml_dom_jni_##cls##_##name
#define XMLNS_URI ((const xmlChar *)"http://www.w3.org/2000/xmlns/")

static int dom_err(JNIEnv *env, int code, const char *msg)
{
  throw_dom(env, code, msg);
  return 0;
}

/* NO_MODIFICATION_ALLOWED_ERR for a read-only database and for the inside of a doctype or an
   entity (n may be NULL: the database only). */
static int writable(JNIEnv *env, Db *db, xmlNodePtr n)
{
  if (db->readOnly || (db->txActive && db->txReadOnly))
    return dom_err(env, DOM_NO_MODIFICATION_ALLOWED_ERR, "the database is read-only");
  for (; n; n = n->parent)
    if (n->type == XML_ENTITY_REF_NODE || n->type == XML_ENTITY_DECL || n->type == XML_DTD_NODE)
      return dom_err(env, DOM_NO_MODIFICATION_ALLOWED_ERR, "the node is read-only");
  return 1;
}

/* The node of a handle that may be changed; *db gets the handle's database. */
static xmlNodePtr wnode(JNIEnv *env, jlong id, Db **db)
{
  Handle *h = h_get(env, id, HK_NODE);
  if (!h || !writable(env, h->db, h->obj))
    return NULL;
  *db = h->db;
  return h->obj;
}

/* A node to put into a tree: an xmlns attribute or a notation is none. */
static xmlNodePtr child_node(JNIEnv *env, jlong id)
{
  Handle *h = id ? h_get(env, id, 0) : NULL;
  if (!id)
    dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "no node");
  else if (h && h->kind != HK_NODE)
    dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "that node cannot be a child");
  return h && h->kind == HK_NODE ? h->obj : NULL;
}

static int check_name(JNIEnv *env, const xmlChar *name)
{
  return name && !xmlValidateName(name, 0) ? 1 : dom_err(env, DOM_INVALID_CHARACTER_ERR, "not an XML name");
}

/* DOM's rules for a qualified name and its namespace (*ns: "" becomes NULL). *prefix gets a copy
   (xmlFree it), *local points into qname. Elements take no xmlns names. */
static int check_qname(JNIEnv *env, xmlChar **ns, const xmlChar *qname, int attr, xmlChar **prefix, const xmlChar **local)
{
  const xmlChar *colon;
  int xmlns;
  *prefix = NULL;
  if (!check_name(env, qname))
    return 0;
  if (*ns && !**ns) {
    xmlFree(*ns);
    *ns = NULL;
  }
  colon = xmlStrchr(qname, ':');
  if (colon)
    *prefix = xmlStrndup(qname, colon - qname);
  *local = colon ? colon + 1 : qname;
  xmlns = xmlStrEqual(*prefix, BAD_CAST "xmlns") || xmlStrEqual(qname, BAD_CAST "xmlns");
  if (xmlValidateQName(qname, 0) || (*prefix && !*ns)
      || (xmlStrEqual(*prefix, BAD_CAST "xml") && !xmlStrEqual(*ns, XML_XML_NAMESPACE))
      || xmlns != xmlStrEqual(*ns, XMLNS_URI) || (xmlns && !attr)) {
    xmlFree(*prefix);
    *prefix = NULL;
    return dom_err(env, DOM_NAMESPACE_ERR, "malformed qualified name or wrong namespace for it");
  }
  return 1;
}

/* ---- namespaces ---- */

static xmlNsPtr free_ns(xmlDocPtr doc, const xmlChar *href, const xmlChar *prefix)
{
  xmlNsPtr xml = xmlSearchNs(doc, (xmlNodePtr)doc, BAD_CAST "xml"), ns;
  if (xmlStrEqual(prefix, BAD_CAST "xml"))
    return xml;
  ns = xmlNewNs(NULL, href, prefix);
  ns->next = xml->next;
  xml->next = ns;
  return ns;
}

/* A declaration of href in scope at element e (with that prefix, for attributes any prefix when
   none is asked), declared on e when there is none. */
static xmlNsPtr ns_decl(xmlNodePtr e, const xmlChar *href, const xmlChar *prefix, int attr)
{
  xmlNsPtr ns;
  char buf[64];
  int i;
  if (!href)
    return NULL;
  if (xmlStrEqual(prefix, BAD_CAST "xml"))
    return xmlSearchNs(e->doc, e, prefix);
  if (prefix || !attr) {
    ns = xmlSearchNs(e->doc, e, prefix);
    if (ns && xmlStrEqual(ns->href, href))
      return ns;
  }
  if (attr && (ns = xmlSearchNsByHref(e->doc, e, href)) && ns->prefix)
    return ns;
  if (attr && !prefix)
    prefix = BAD_CAST "ns";
  for (i = 0; !(ns = xmlNewNs(e, href, i ? BAD_CAST buf : prefix)); i++)
    snprintf(buf, sizeof buf, "%s%d", prefix ? (const char *)prefix : "ns", i + 1);
  return ns;
}

/* Binds the subtree at n (element or attribute) to declarations in scope. */
static void fix_ns(xmlNodePtr n)
{
  xmlAttrPtr a;
  xmlNsPtr d;
  if (n->type == XML_ATTRIBUTE_NODE && n->ns && n->parent)
    n->ns = ns_decl(n->parent, n->ns->href, n->ns->prefix, 1);
  if (n->type != XML_ELEMENT_NODE)
    return;
  if (n->ns)
    n->ns = ns_decl(n, n->ns->href, n->ns->prefix, 0);
  else if ((d = xmlSearchNs(n->doc, n, NULL)) && d->href && *d->href)
    xmlNewNs(n, BAD_CAST "", NULL);   /* out of an inherited default namespace */
  for (a = n->properties; a; a = a->next)
    fix_ns((xmlNodePtr)a);
  for (n = n->children; n; n = n->next)
    fix_ns(n);
}

static xmlNsPtr *nsdef_of(xmlNodePtr e, const xmlChar *prefix)
{
  xmlNsPtr *p = &e->nsDef;
  while (*p && !xmlStrEqual((*p)->prefix, prefix))
    p = &(*p)->next;
  return p;
}

static void set_nsdecl(xmlNodePtr e, const xmlChar *prefix, const xmlChar *href)
{
  xmlNsPtr *p = nsdef_of(e, prefix);
  if (!*p) {
    xmlNewNs(e, href ? href : BAD_CAST "", prefix);
    return;
  }
  xmlFree((xmlChar *)(*p)->href);
  (*p)->href = xmlStrdup(href ? href : BAD_CAST "");
}

/* Unlinks the declaration (NULL when none); nodes still using it get it declared again. */
static xmlNsPtr remove_nsdecl(xmlNodePtr e, const xmlChar *prefix)
{
  xmlNsPtr *p = nsdef_of(e, prefix), ns = *p;
  if (ns) {
    *p = ns->next;
    fix_ns(e);
  }
  return ns;
}

/* "xmlns" or "xmlns:p": 1, *prefix NULL or p. */
static int xmlns_name(const xmlChar *name, const xmlChar **prefix)
{
  *prefix = !xmlStrncmp(name, BAD_CAST "xmlns:", 6) ? name + 6 : NULL;
  return *prefix || xmlStrEqual(name, BAD_CAST "xmlns");
}

/* ---- tree ---- */

static void link_before(xmlNodePtr parent, xmlNodePtr c, xmlNodePtr ref)
{
  c->parent = parent;
  c->next = ref;
  c->prev = ref ? ref->prev : parent->last;
  if (ref)
    ref->prev = c;
  else
    parent->last = c;
  if (c->prev)
    c->prev->next = c;
  else
    parent->children = c;
}

static int child_ok(xmlNodePtr parent, xmlNodePtr c)
{
  switch (parent->type) {
  case XML_ELEMENT_NODE: case XML_DOCUMENT_FRAG_NODE:
    return c->type == XML_ELEMENT_NODE || c->type == XML_TEXT_NODE || c->type == XML_CDATA_SECTION_NODE
      || c->type == XML_ENTITY_REF_NODE || c->type == XML_PI_NODE || c->type == XML_COMMENT_NODE;
  case XML_DOCUMENT_NODE:
    return c->type == XML_ELEMENT_NODE || c->type == XML_PI_NODE || c->type == XML_COMMENT_NODE;
  case XML_ATTRIBUTE_NODE:
    return c->type == XML_TEXT_NODE || c->type == XML_ENTITY_REF_NODE;
  default:
    return 0;
  }
}

/* DOM's checks for putting c (a fragment: its children) under parent, in place of old if given. */
static int check_insert(JNIEnv *env, Db *db, xmlNodePtr parent, xmlNodePtr c, xmlNodePtr old)
{
  xmlDocPtr doc = parent->type == XML_DOCUMENT_NODE ? (xmlDocPtr)parent : parent->doc;
  xmlNodePtr k, p;
  int elems = 0;
  if (c->doc != doc)
    return dom_err(env, DOM_WRONG_DOCUMENT_ERR, "the node belongs to another document: use importNode");
  for (p = parent; p; p = p->parent)
    if (p == c)
      return dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "the node is the parent or one of its ancestors");
  for (k = c->type == XML_DOCUMENT_FRAG_NODE ? c->children : c; k; k = k == c ? NULL : k->next) {
    if (!child_ok(parent, k))
      return dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "a child of that type is not allowed there");
    elems += k->type == XML_ELEMENT_NODE;
  }
  if (parent->type == XML_DOCUMENT_NODE)
    for (k = parent->children; k; k = k->next)
      elems += k->type == XML_ELEMENT_NODE && k != old && k != c;
  if (elems > 1)
    return dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "a document has one document element");
  return !c->parent || writable(env, db, c->parent);
}

/* Moves c (a fragment: its children) before ref (NULL: at the end). */
static void insert(xmlNodePtr parent, xmlNodePtr c, xmlNodePtr ref)
{
  xmlNodePtr k;
  if (c->type == XML_DOCUMENT_FRAG_NODE) {
    while ((k = c->children))
      insert(parent, k, ref);
    return;
  }
  if (c == ref)
    return;
  xmlUnlinkNode(c);
  link_before(parent, c, ref);
  fix_ns(c);
}

static void unlink_attr(xmlAttrPtr a)
{
  if (a->atype == XML_ATTRIBUTE_ID)
    xmlRemoveID(a->doc, a);
  xmlUnlinkNode((xmlNodePtr)a);
}

/* Text, CDATA, comment, PI: the content; attribute: one text child. */
static void set_value(xmlNodePtr n, const xmlChar *v)
{
  xmlNodePtr t;
  int id;
  if (n->type != XML_ATTRIBUTE_NODE) {
    xmlNodeSetContent(n, v);   /* taken as is for these types */
    return;
  }
  if ((id = ((xmlAttrPtr)n)->atype == XML_ATTRIBUTE_ID))
    xmlRemoveID(n->doc, (xmlAttrPtr)n);
  while ((t = n->children))
    xmlUnlinkNode(t);
  link_before(n, xmlNewDocText(n->doc, v ? v : BAD_CAST ""), NULL);
  if (id)
    xmlAddID(NULL, n->doc, v, (xmlAttrPtr)n);
}

static xmlNodePtr copy_node(xmlNodePtr n, xmlDocPtr doc, int deep)
{
  xmlNodePtr c = xmlDocCopyNode(n, doc, deep ? 1 : 2);
  if (c && n->type == XML_ATTRIBUTE_NODE && n->ns)   /* libxml2 drops it without a parent */
    c->ns = free_ns(doc, n->ns->href, n->ns->prefix);
  return c;
}

static void normalize(xmlNodePtr n)
{
  xmlNodePtr c, next, nn;
  for (c = n->children; c; c = next) {
    next = c->next;
    if (c->type == XML_ELEMENT_NODE)
      normalize(c);
    if (c->type != XML_TEXT_NODE)
      continue;
    if (!c->content || !*c->content) {
      xmlUnlinkNode(c);
      continue;
    }
    for (; next && next->type == XML_TEXT_NODE; next = nn) {
      nn = next->next;
      xmlNodeAddContent(c, next->content);
      xmlUnlinkNode(next);
    }
  }
}

/* ---- attributes ---- */

static const xmlChar *prefix_of(xmlNodePtr n)
{
  return n->ns ? n->ns->prefix : NULL;
}

/* The xmlAttr of e with nodeName name. */
static xmlAttrPtr attr_named(xmlNodePtr e, const xmlChar *name)
{
  xmlAttrPtr a;
  const xmlChar *p;
  int l;
  for (a = e->properties; a; a = a->next) {
    p = prefix_of((xmlNodePtr)a);
    l = xmlStrlen(p);
    if (p ? !xmlStrncmp(name, p, l) && name[l] == ':' && xmlStrEqual(name + l + 1, a->name) : xmlStrEqual(name, a->name))
      return a;
  }
  return NULL;
}

static xmlAttrPtr attr_ns(xmlNodePtr e, const xmlChar *uri, const xmlChar *local)
{
  xmlAttrPtr a;
  for (a = e->properties; a; a = a->next)
    if (xmlStrEqual(a->name, local) && (a->ns && a->ns->href && *a->ns->href ? xmlStrEqual(a->ns->href, uri) : !uri || !*uri))
      return a;
  return NULL;
}

/* Links a into e's attributes before the given one (NULL: last). */
static void link_attr(xmlNodePtr e, xmlAttrPtr a, xmlAttrPtr before)
{
  xmlAttrPtr *p = &e->properties, prev = NULL;
  while (*p != before) {
    prev = *p;
    p = &(*p)->next;
  }
  a->parent = e;
  a->prev = prev;
  a->next = before;
  if (before)
    before->prev = a;
  *p = a;
}

/* setAttributeNode(NS) and setNamedItem(NS) on element e: the replaced attribute's handle or 0. */
static jlong set_attr_node(JNIEnv *env, Db *db, xmlNodePtr e, jlong attrID, int byNS)
{
  Handle *h = attrID ? h_get(env, attrID, 0) : NULL;
  xmlNodePtr a;
  xmlAttrPtr old;
  xmlChar *v;
  if (!attrID)
    return dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "no attribute");
  if (!h)
    return 0;
  if (h->kind == HK_NSATTR) {
    xmlNsPtr ns = h->obj;
    if (((xmlNodePtr)h->aux)->doc != e->doc)
      return dom_err(env, DOM_WRONG_DOCUMENT_ERR, "the attribute belongs to another document");
    if (*nsdef_of(h->aux, ns->prefix) == ns)
      return h->aux == e ? 0 : dom_err(env, DOM_INUSE_ATTRIBUTE_ERR, "the attribute belongs to another element");
    set_nsdecl(e, ns->prefix, ns->href);
    db->dirty = 1;
    db->mod++;
    return 0;
  }
  a = h->kind == HK_NODE ? h->obj : NULL;
  if (!a || a->type != XML_ATTRIBUTE_NODE)
    return dom_err(env, DOM_HIERARCHY_REQUEST_ERR, "not an attribute");
  if (a->doc != e->doc)
    return dom_err(env, DOM_WRONG_DOCUMENT_ERR, "the attribute belongs to another document: use importNode");
  if (a->parent)
    return a->parent == e ? 0 : dom_err(env, DOM_INUSE_ATTRIBUTE_ERR, "the attribute belongs to another element");
  db->dirty = 1;
  db->mod++;
  if (a->ns && xmlStrEqual(a->ns->href, XMLNS_URI)) {   /* made by createAttributeNS */
    v = xmlNodeGetContent(a);
    set_nsdecl(e, a->ns->prefix ? a->name : NULL, v);
    xmlFree(v);
    return 0;
  }
  if (byNS)
    old = attr_ns(e, a->ns ? a->ns->href : NULL, a->name);
  else
    for (old = e->properties; old && !(xmlStrEqual(old->name, a->name)
           && xmlStrEqual(prefix_of((xmlNodePtr)old), prefix_of(a))); old = old->next)
      ;
  link_attr(e, (xmlAttrPtr)a, old);
  if (old)
    unlink_attr(old);
  fix_ns(a);
  return node_handle(db, (xmlNodePtr)old);
}

/* removeAttribute(NS), removeNamedItem(NS): by nodeName (name) or by namespace and local name;
   the removed attribute's handle, or 0 (with NOT_FOUND_ERR when must). */
static jlong remove_attr(JNIEnv *env, Db *db, xmlNodePtr e, jstring jname, jstring juri, jstring jlocal, int must)
{
  xmlChar *name = cstr(env, jname), *uri = cstr(env, juri), *local = cstr(env, jlocal);
  const xmlChar *prefix = NULL;
  xmlNsPtr ns = NULL;
  xmlAttrPtr a = NULL;
  jlong r = 0;
  int decl = name ? xmlns_name(name, &prefix) : xmlStrEqual(uri, XMLNS_URI);
  if (decl && !name)
    prefix = xmlStrEqual(local, BAD_CAST "xmlns") ? NULL : local;
  if (decl)
    ns = remove_nsdecl(e, prefix);
  else if ((a = name ? attr_named(e, name) : attr_ns(e, uri, local)))
    unlink_attr(a);
  if (ns || a) {
    db->dirty = 1;
    db->mod++;
    r = ns ? h_new(db, HK_NSATTR, ns, e, NULL) : node_handle(db, (xmlNodePtr)a);
  } else if (must)
    dom_err(env, DOM_NOT_FOUND_ERR, "no such attribute");
  xmlFree(name);
  xmlFree(uri);
  xmlFree(local);
  return r;
}

/* ---- UTF-16 text ---- */

static jchar *u16(JNIEnv *env, const xmlChar *s, jsize *len)
{
  jstring j = jstr(env, s ? s : BAD_CAST "");
  jchar *buf;
  *len = (*env)->GetStringLength(env, j);
  buf = malloc((*len + 1) * sizeof(jchar));
  (*env)->GetStringRegion(env, j, 0, *len, buf);
  (*env)->DeleteLocalRef(env, j);
  return buf;
}

static xmlChar *u8(JNIEnv *env, const jchar *s, jsize len)
{
  jstring j = (*env)->NewString(env, s, len);
  xmlChar *r = cstr(env, j);
  (*env)->DeleteLocalRef(env, j);
  return r;
}

enum { CD_SET, CD_APPEND, CD_RANGE };

/* Replaces count UTF-16 units at off of character data id with data. */
static void cd_splice(JNIEnv *env, jlong id, int mode, jint off, jint count, jstring data)
{
  Db *db;
  xmlNodePtr n = wnode(env, id, &db);
  jsize len, dlen = data ? (*env)->GetStringLength(env, data) : 0;
  jchar *old, *buf;
  xmlChar *v;
  if (!n)
    return;
  old = u16(env, n->content, &len);
  if (mode == CD_SET) {
    off = 0;
    count = len;
  } else if (mode == CD_APPEND) {
    off = len;
    count = 0;
  } else if (off < 0 || off > len || count < 0) {
    free(old);
    dom_err(env, DOM_INDEX_SIZE_ERR, "offset or count out of range");
    return;
  }
  if (count > len - off)
    count = len - off;
  buf = malloc((len - count + dlen + 1) * sizeof(jchar));
  memcpy(buf, old, off * sizeof(jchar));
  if (data)
    (*env)->GetStringRegion(env, data, 0, dlen, buf + off);
  memcpy(buf + off + dlen, old + off + count, (len - off - count) * sizeof(jchar));
  v = u8(env, buf, len - count + dlen);
  xmlNodeSetContent(n, v);
  db->dirty = 1;
  db->mod++;
  xmlFree(v);
  free(buf);
  free(old);
}

/* ---- DOMNode ---- */

static jlong insert_child(JNIEnv *env, jlong nodeID, jlong newID, jlong refID)
{
  Db *db;
  xmlNodePtr parent = wnode(env, nodeID, &db), c, ref = NULL;
  if (!parent || !(c = child_node(env, newID)) || (refID && !(ref = node_of(env, refID))))
    return 0;
  if (ref && (ref->parent != parent || ref->type == XML_ATTRIBUTE_NODE))
    return dom_err(env, DOM_NOT_FOUND_ERR, "refChild is not a child of this node");
  if (!check_insert(env, db, parent, c, NULL))
    return 0;
  insert(parent, c, ref);
  db->dirty = 1;
  db->mod++;
  h_addref(newID);
  return newID;
}

JNIEXPORT jlong DOM(DOMNode, appendChild)(JNIEnv *env, jclass cls, jlong nodeID, jlong newChild)
{
  return insert_child(env, nodeID, newChild, 0);
}

JNIEXPORT jlong DOM(DOMNode, insertBefore)(JNIEnv *env, jclass cls, jlong nodeID, jlong newChild, jlong refChild)
{
  return insert_child(env, nodeID, newChild, refChild);
}

JNIEXPORT jlong DOM(DOMNode, replaceChild)(JNIEnv *env, jclass cls, jlong nodeID, jlong newChild, jlong oldChild)
{
  Db *db;
  xmlNodePtr parent = wnode(env, nodeID, &db), c, old;
  if (!parent || !(c = child_node(env, newChild)) || !(old = node_of(env, oldChild)))
    return 0;
  if (old->parent != parent || old->type == XML_ATTRIBUTE_NODE)
    return dom_err(env, DOM_NOT_FOUND_ERR, "oldChild is not a child of this node");
  if (!check_insert(env, db, parent, c, old))
    return 0;
  if (c != old) {
    insert(parent, c, old);
    xmlUnlinkNode(old);
  }
  db->dirty = 1;
  db->mod++;
  h_addref(oldChild);
  return oldChild;
}

JNIEXPORT jlong DOM(DOMNode, removeChild)(JNIEnv *env, jclass cls, jlong nodeID, jlong oldChild)
{
  Db *db;
  xmlNodePtr parent = wnode(env, nodeID, &db), old;
  if (!parent || !(old = node_of(env, oldChild)))
    return 0;
  if (old->parent != parent || old->type == XML_ATTRIBUTE_NODE)
    return dom_err(env, DOM_NOT_FOUND_ERR, "oldChild is not a child of this node");
  xmlUnlinkNode(old);   /* a doctype also leaves doc->intSubset */
  db->dirty = 1;
  db->mod++;
  h_addref(oldChild);
  return oldChild;
}

JNIEXPORT jlong DOM(DOMNode, cloneNode)(JNIEnv *env, jclass cls, jlong nodeID, jboolean deep)
{
  Handle *h = h_get(env, nodeID, HK_NODE);
  xmlNodePtr n;
  xmlDocPtr d;
  if (!h)
    return 0;
  n = h->obj;
  if (n->type != XML_DOCUMENT_NODE)
    return node_handle(h->db, copy_node(n, n->doc, deep));
  d = xmlCopyDoc((xmlDocPtr)n, deep);
  d->_private = h->db;
  db_bury(h->db, d);   /* not listed, freed at close */
  return node_handle(h->db, (xmlNodePtr)d);
}

JNIEXPORT void DOM(DOMNode, normalize)(JNIEnv *env, jclass cls, jlong nodeID)
{
  Db *db;
  xmlNodePtr n = wnode(env, nodeID, &db);
  if (n) {
    normalize(n);
    db->dirty = 1;
    db->mod++;
  }
}

/* Attributes (xmlns ones too), text, CDATA, comments and PIs have a value; for the rest it is
   null and setting it does nothing. */
JNIEXPORT void DOM(DOMNode, setNodeValue)(JNIEnv *env, jclass cls, jlong nodeID, jstring value)
{
  Handle *h = h_get(env, nodeID, 0);
  xmlNodePtr n;
  xmlChar *v;
  if (!h || (h->kind != HK_NODE && h->kind != HK_NSATTR))
    return;
  n = h->kind == HK_NSATTR ? h->aux : h->obj;
  if (h->kind == HK_NODE && n->type != XML_ATTRIBUTE_NODE && n->type != XML_TEXT_NODE
      && n->type != XML_CDATA_SECTION_NODE && n->type != XML_COMMENT_NODE && n->type != XML_PI_NODE)
    return;
  if (!writable(env, h->db, n))
    return;
  v = cstr(env, value);
  if (h->kind == HK_NSATTR) {
    xmlFree((xmlChar *)((xmlNsPtr)h->obj)->href);
    ((xmlNsPtr)h->obj)->href = xmlStrdup(v ? v : BAD_CAST "");
  } else
    set_value(n, v);
  h->db->dirty = 1;
  h->db->mod++;
  xmlFree(v);
}

JNIEXPORT void DOM(DOMNode, setPrefix)(JNIEnv *env, jclass cls, jlong nodeID, jstring jprefix)
{
  Handle *h = h_get(env, nodeID, HK_NODE);
  xmlNodePtr n, e;
  xmlChar *prefix;
  if (!h)
    return;
  n = h->obj;
  if ((n->type != XML_ELEMENT_NODE && n->type != XML_ATTRIBUTE_NODE) || !writable(env, h->db, n))
    return;
  prefix = cstr(env, jprefix);
  if (prefix && !*prefix) {
    xmlFree(prefix);
    prefix = NULL;
  }
  if (prefix && xmlValidateName(prefix, 0))
    dom_err(env, DOM_INVALID_CHARACTER_ERR, "not an XML name");
  else if ((prefix && xmlValidateNCName(prefix, 0)) || !n->ns || xmlStrEqual(n->ns->href, XMLNS_URI)
           || xmlStrEqual(prefix, BAD_CAST "xmlns")
           || (xmlStrEqual(prefix, BAD_CAST "xml") && !xmlStrEqual(n->ns->href, XML_XML_NAMESPACE)))
    dom_err(env, DOM_NAMESPACE_ERR, "that prefix is not allowed for this node");
  else {
    e = n->type == XML_ELEMENT_NODE ? n : n->parent;
    n->ns = e ? ns_decl(e, n->ns->href, prefix, n->type == XML_ATTRIBUTE_NODE) : free_ns(n->doc, n->ns->href, prefix);
    h->db->dirty = 1;
    h->db->mod++;
  }
  xmlFree(prefix);
}

/* ---- DOMElement ---- */

JNIEXPORT void DOM(DOMElement, setAttribute)(JNIEnv *env, jclass cls, jlong id, jstring jname, jstring jvalue)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  xmlChar *name, *v;
  const xmlChar *prefix;
  xmlAttrPtr a;
  if (!e)
    return;
  name = cstr(env, jname);
  v = cstr(env, jvalue);
  if (check_name(env, name)) {
    if (xmlns_name(name, &prefix))
      set_nsdecl(e, prefix, v);
    else if ((a = attr_named(e, name)))
      set_value((xmlNodePtr)a, v);
    else
      xmlNewProp(e, name, v ? v : BAD_CAST "");
    db->dirty = 1;
    db->mod++;
  }
  xmlFree(name);
  xmlFree(v);
}

JNIEXPORT void DOM(DOMElement, setAttributeNS)(JNIEnv *env, jclass cls, jlong id, jstring juri, jstring jqname, jstring jvalue)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  xmlChar *uri, *qname, *v, *prefix;
  const xmlChar *local;
  xmlAttrPtr a;
  if (!e)
    return;
  uri = cstr(env, juri);
  qname = cstr(env, jqname);
  v = cstr(env, jvalue);
  if (check_qname(env, &uri, qname, 1, &prefix, &local)) {
    if (xmlStrEqual(uri, XMLNS_URI))
      set_nsdecl(e, prefix ? local : NULL, v);
    else if ((a = attr_ns(e, uri, local))) {
      set_value((xmlNodePtr)a, v);
      a->ns = ns_decl(e, uri, prefix, 1);
    } else
      xmlNewNsProp(e, ns_decl(e, uri, prefix, 1), local, v ? v : BAD_CAST "");
    db->dirty = 1;
    db->mod++;
  }
  xmlFree(prefix);
  xmlFree(uri);
  xmlFree(qname);
  xmlFree(v);
}

JNIEXPORT void DOM(DOMElement, removeAttribute)(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  jlong r = e ? remove_attr(env, db, e, name, NULL, NULL, 0) : 0;
  if (r)
    h_release(r);
}

JNIEXPORT void DOM(DOMElement, removeAttributeNS)(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  jlong r = e ? remove_attr(env, db, e, NULL, uri, local, 0) : 0;
  if (r)
    h_release(r);
}

JNIEXPORT jlong DOM(DOMElement, setAttributeNode)(JNIEnv *env, jclass cls, jlong id, jlong attrID)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  return e ? set_attr_node(env, db, e, attrID, 0) : 0;
}

JNIEXPORT jlong DOM(DOMElement, setAttributeNodeNS)(JNIEnv *env, jclass cls, jlong id, jlong attrID)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db);
  return e ? set_attr_node(env, db, e, attrID, 1) : 0;
}

JNIEXPORT jlong DOM(DOMElement, removeAttributeNode)(JNIEnv *env, jclass cls, jlong id, jlong attrID)
{
  Db *db;
  xmlNodePtr e = wnode(env, id, &db), a;
  Handle *h;
  if (!e || !(h = h_get(env, attrID, 0)))
    return 0;
  if (h->kind == HK_NSATTR && h->aux == e && *nsdef_of(e, ((xmlNsPtr)h->obj)->prefix) == h->obj) {
    remove_nsdecl(e, ((xmlNsPtr)h->obj)->prefix);
    db->dirty = 1;
    db->mod++;
    return h_new(db, HK_NSATTR, h->obj, e, NULL);
  }
  a = h->kind == HK_NODE ? h->obj : NULL;
  if (!a || a->type != XML_ATTRIBUTE_NODE || a->parent != e)
    return dom_err(env, DOM_NOT_FOUND_ERR, "the attribute is not one of this element");
  unlink_attr((xmlAttrPtr)a);
  db->dirty = 1;
  db->mod++;
  return node_handle(db, a);
}

/* ---- DOMNamedNodeMap (an element's attributes; a doctype's maps are read-only) ---- */

static xmlNodePtr map_element(JNIEnv *env, jlong id, Db **db)
{
  Handle *h = h_get(env, id, HK_NAMEDNODEMAP);
  NamedNodeMap *m;
  if (!h)
    return NULL;
  m = h->obj;
  if (m->what != MAP_ATTRS) {
    dom_err(env, DOM_NO_MODIFICATION_ALLOWED_ERR, "the map is read-only");
    return NULL;
  }
  *db = h->db;
  return writable(env, h->db, m->owner) ? m->owner : NULL;
}

JNIEXPORT jlong DOM(DOMNamedNodeMap, setNamedItem)(JNIEnv *env, jclass cls, jlong id, jlong nodeID)
{
  Db *db;
  xmlNodePtr e = map_element(env, id, &db);
  return e ? set_attr_node(env, db, e, nodeID, 0) : 0;
}

JNIEXPORT jlong DOM(DOMNamedNodeMap, setNamedItemNS)(JNIEnv *env, jclass cls, jlong id, jlong nodeID)
{
  Db *db;
  xmlNodePtr e = map_element(env, id, &db);
  return e ? set_attr_node(env, db, e, nodeID, 1) : 0;
}

JNIEXPORT jlong DOM(DOMNamedNodeMap, removeNamedItem)(JNIEnv *env, jclass cls, jlong id, jstring name)
{
  Db *db;
  xmlNodePtr e = map_element(env, id, &db);
  return e ? remove_attr(env, db, e, name, NULL, NULL, 1) : 0;
}

JNIEXPORT jlong DOM(DOMNamedNodeMap, removeNamedItemNS)(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring local)
{
  Db *db;
  xmlNodePtr e = map_element(env, id, &db);
  return e ? remove_attr(env, db, e, NULL, uri, local, 1) : 0;
}

/* ---- DOMCharacterData, DOMText, DOMAttr, DOMProcessingInstruction ---- */

JNIEXPORT void DOM(DOMCharacterData, setData)(JNIEnv *env, jclass cls, jlong id, jstring data)
{
  cd_splice(env, id, CD_SET, 0, 0, data);
}

JNIEXPORT void DOM(DOMCharacterData, appendData)(JNIEnv *env, jclass cls, jlong id, jstring data)
{
  cd_splice(env, id, CD_APPEND, 0, 0, data);
}

JNIEXPORT void DOM(DOMCharacterData, insertData)(JNIEnv *env, jclass cls, jlong id, jint offset, jstring data)
{
  cd_splice(env, id, CD_RANGE, offset, 0, data);
}

JNIEXPORT void DOM(DOMCharacterData, deleteData)(JNIEnv *env, jclass cls, jlong id, jint offset, jint count)
{
  cd_splice(env, id, CD_RANGE, offset, count, NULL);
}

JNIEXPORT void DOM(DOMCharacterData, replaceData)(JNIEnv *env, jclass cls, jlong id, jint offset, jint count, jstring data)
{
  cd_splice(env, id, CD_RANGE, offset, count, data);
}

/* The text from offset on moves to a new node of the same type after this one. */
JNIEXPORT jlong DOM(DOMText, splitText)(JNIEnv *env, jclass cls, jlong id, jint offset)
{
  Db *db;
  xmlNodePtr n = wnode(env, id, &db), t;
  jchar *s;
  jsize len;
  xmlChar *head, *tail;
  if (!n)
    return 0;
  s = u16(env, n->content, &len);
  if (offset < 0 || offset > len) {
    free(s);
    return dom_err(env, DOM_INDEX_SIZE_ERR, "offset out of range");
  }
  head = u8(env, s, offset);
  tail = u8(env, s + offset, len - offset);
  free(s);
  xmlNodeSetContent(n, head);
  if (n->type == XML_CDATA_SECTION_NODE)
    t = xmlNewCDataBlock(n->doc, tail, xmlStrlen(tail));
  else
    t = xmlNewDocText(n->doc, tail);
  if (n->parent)
    link_before(n->parent, t, n->next);
  db->dirty = 1;
  db->mod++;
  xmlFree(head);
  xmlFree(tail);
  return node_handle(db, t);
}

JNIEXPORT void DOM(DOMAttr, setValue)(JNIEnv *env, jclass cls, jlong id, jstring value)
{
  Java_com_obdara_bdbe_xml_dom_jni_DOMNode_setNodeValue(env, cls, id, value);
}

JNIEXPORT void DOM(DOMProcessingInstruction, setData)(JNIEnv *env, jclass cls, jlong id, jstring data)
{
  Java_com_obdara_bdbe_xml_dom_jni_DOMNode_setNodeValue(env, cls, id, data);
}

/* ---- DOMDocument: new nodes belong to the document, outside its tree ---- */

static xmlDocPtr doc_of(JNIEnv *env, jlong id, Db **db)
{
  Handle *h = h_get(env, id, HK_NODE);
  if (!h)
    return NULL;
  *db = h->db;
  return h->obj;
}

JNIEXPORT jlong DOM(DOMDocument, createElement)(JNIEnv *env, jclass cls, jlong id, jstring jname)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *name = doc ? cstr(env, jname) : NULL;
  jlong r = doc && check_name(env, name) ? node_handle(db, xmlNewDocNode(doc, NULL, name, NULL)) : 0;
  xmlFree(name);
  return r;
}

/* createElementNS and createAttributeNS. */
static jlong create_ns(JNIEnv *env, jlong id, jstring juri, jstring jqname, int attr)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *uri, *qname, *prefix;
  const xmlChar *local;
  xmlNodePtr n;
  jlong r = 0;
  if (!doc)
    return 0;
  uri = cstr(env, juri);
  qname = cstr(env, jqname);
  if (check_qname(env, &uri, qname, attr, &prefix, &local)) {
    n = attr ? (xmlNodePtr)xmlNewDocProp(doc, local, NULL) : xmlNewDocNode(doc, NULL, local, NULL);
    if (uri)
      n->ns = free_ns(doc, uri, prefix);
    r = node_handle(db, n);
  }
  xmlFree(prefix);
  xmlFree(uri);
  xmlFree(qname);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createElementNS)(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring qname)
{
  return create_ns(env, id, uri, qname, 0);
}

JNIEXPORT jlong DOM(DOMDocument, createAttributeNS)(JNIEnv *env, jclass cls, jlong id, jstring uri, jstring qname)
{
  return create_ns(env, id, uri, qname, 1);
}

JNIEXPORT jlong DOM(DOMDocument, createAttribute)(JNIEnv *env, jclass cls, jlong id, jstring jname)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *name = doc ? cstr(env, jname) : NULL;
  jlong r = doc && check_name(env, name) ? node_handle(db, (xmlNodePtr)xmlNewDocProp(doc, name, NULL)) : 0;
  xmlFree(name);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createTextNode)(JNIEnv *env, jclass cls, jlong id, jstring jdata)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *data = doc ? cstr(env, jdata) : NULL;
  jlong r = doc ? node_handle(db, xmlNewDocText(doc, data ? data : BAD_CAST "")) : 0;
  xmlFree(data);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createComment)(JNIEnv *env, jclass cls, jlong id, jstring jdata)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *data = doc ? cstr(env, jdata) : NULL;
  jlong r = doc ? node_handle(db, xmlNewDocComment(doc, data ? data : BAD_CAST "")) : 0;
  xmlFree(data);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createCDATASection)(JNIEnv *env, jclass cls, jlong id, jstring jdata)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *data = doc ? cstr(env, jdata) : NULL;
  jlong r = doc ? node_handle(db, xmlNewCDataBlock(doc, data ? data : BAD_CAST "", xmlStrlen(data))) : 0;
  xmlFree(data);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createProcessingInstruction)(JNIEnv *env, jclass cls, jlong id, jstring jtarget, jstring jdata)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *target = doc ? cstr(env, jtarget) : NULL, *data = doc ? cstr(env, jdata) : NULL;
  jlong r = doc && check_name(env, target) ? node_handle(db, xmlNewDocPI(doc, target, data)) : 0;
  xmlFree(target);
  xmlFree(data);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createEntityReference)(JNIEnv *env, jclass cls, jlong id, jstring jname)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlChar *name = doc ? cstr(env, jname) : NULL;
  jlong r = doc && check_name(env, name) ? node_handle(db, xmlNewReference(doc, name)) : 0;
  xmlFree(name);
  return r;
}

JNIEXPORT jlong DOM(DOMDocument, createDocumentFragment)(JNIEnv *env, jclass cls, jlong id)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  return doc ? node_handle(db, xmlNewDocFragment(doc)) : 0;
}

JNIEXPORT jlong DOM(DOMDocument, importNode)(JNIEnv *env, jclass cls, jlong id, jlong nodeID, jboolean deep)
{
  Db *db;
  xmlDocPtr doc = doc_of(env, id, &db);
  xmlNodePtr n = doc ? node_of(env, nodeID) : NULL;
  if (!n)
    return 0;
  if (n->type == XML_DOCUMENT_NODE || n->type == XML_DTD_NODE)
    return dom_err(env, DOM_NOT_SUPPORTED_ERR, "documents and doctypes cannot be imported");
  return node_handle(db, copy_node(n, doc, deep));
}

/* ---- DOMDOMImplementation (its handle is the database's) ---- */

/* A doctype of no document yet, until createDocument takes it. */
JNIEXPORT jlong DOM(DOMDOMImplementation, createDocumentType)(JNIEnv *env, jclass cls, jlong id, jstring jqname, jstring jpublic, jstring jsystem)
{
  Db *db = db_of(env, id);
  xmlChar *qname, *pub, *sys;
  jlong r = 0;
  if (!db)
    return 0;
  qname = cstr(env, jqname);
  pub = cstr(env, jpublic);
  sys = cstr(env, jsystem);
  if (check_name(env, qname)) {
    if (xmlValidateQName(qname, 0))
      dom_err(env, DOM_NAMESPACE_ERR, "malformed qualified name");
    else
      r = node_handle(db, (xmlNodePtr)xmlNewDtd(NULL, qname, pub, sys));
  }
  xmlFree(qname);
  xmlFree(pub);
  xmlFree(sys);
  return r;
}

/* A new document with that document element and doctype, stored under docname when given (the
   name must be new), otherwise not listed and freed at close. */
JNIEXPORT jlong DOM(DOMDOMImplementation, createDocument)(JNIEnv *env, jclass cls, jlong id, jstring juri, jstring jqname, jlong doctypeID, jstring jname)
{
  Db *db = db_of(env, id);
  xmlChar *uri, *qname, *name, *prefix = NULL;
  const xmlChar *local;
  xmlNodePtr dtd = NULL, root;
  xmlDocPtr doc;
  jlong r = 0;
  if (!db || (doctypeID && !(dtd = node_of(env, doctypeID))))
    return 0;
  uri = cstr(env, juri);
  qname = cstr(env, jqname);
  name = cstr(env, jname);
  if (dtd && (dtd->type != XML_DTD_NODE || dtd->doc))
    dom_err(env, DOM_WRONG_DOCUMENT_ERR, "the doctype is used by another document");
  else if (!check_qname(env, &uri, qname, 0, &prefix, &local) || (name && !writable(env, db, NULL)))
    r = 0;
  else if (name && db_find(db, name))   /* BdXMLDB.createDocument: RuntimeException */
    throw_class(env, "java/lang/RuntimeException", "a document of that name exists");
  else {
    doc = xmlNewDoc(BAD_CAST "1.0");
    doc->_private = db;
    if (dtd) {
      dtd->doc = doc;
      doc->intSubset = (xmlDtdPtr)dtd;
      link_before((xmlNodePtr)doc, dtd, NULL);
    }
    root = xmlNewDocNode(doc, NULL, local, NULL);
    link_before((xmlNodePtr)doc, root, NULL);
    root->ns = ns_decl(root, uri, prefix, 0);
    if (name)
      db_add(db, name, doc);
    else
      db_bury(db, doc);
    r = node_handle(db, (xmlNodePtr)doc);
  }
  xmlFree(prefix);
  xmlFree(uri);
  xmlFree(qname);
  xmlFree(name);
  return r;
}
