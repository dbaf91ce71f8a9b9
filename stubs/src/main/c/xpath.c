/*
 * Stand-in for the engine's native library: XPath over stored documents (DOM Level 3 XPath) on
 * libxml2's XPath. The evaluator is the document's own node handle (queryInterface gives it back);
 * expressions, resolvers and results are handles of their own. Prefixes are resolved through the
 * resolver when the expression is compiled; an iterator result is invalid once db->mod moved.
 */
#include <stdio.h>
#include <string.h>
#include <libxml/xpath.h>
#include <libxml/xpathInternals.h>
#include "bdjxml.h"

/* XPathException codes as the JDK's org.w3c.dom.xpath.XPathException has them (the DOM Level 3
   XPath recommendation says 51 and 52; Java callers compare with the class's constants),
   XPathResult types, one more DOMException code. */
#define XPATH_INVALID_EXPRESSION_ERR 1
#define XPATH_TYPE_ERR               2
#define DOM_INVALID_STATE_ERR        11
enum { ANY_TYPE, NUMBER_TYPE, STRING_TYPE, BOOLEAN_TYPE, UNORDERED_NODE_ITERATOR_TYPE,
       ORDERED_NODE_ITERATOR_TYPE, UNORDERED_NODE_SNAPSHOT_TYPE, ORDERED_NODE_SNAPSHOT_TYPE,
       ANY_UNORDERED_NODE_TYPE, FIRST_ORDERED_NODE_TYPE };
#define ITERATOR ((1 << UNORDERED_NODE_ITERATOR_TYPE) | (1 << ORDERED_NODE_ITERATOR_TYPE))
#define SNAPSHOT ((1 << UNORDERED_NODE_SNAPSHOT_TYPE) | (1 << ORDERED_NODE_SNAPSHOT_TYPE))
#define SINGLE   ((1 << ANY_UNORDERED_NODE_TYPE) | (1 << FIRST_ORDERED_NODE_TYPE))

/* HK_XPATHEXPR: the compiled expression and the bindings of the prefixes it uses. */
typedef struct XExpr {
  xmlXPathCompExprPtr comp;
  xmlNsPtr ns;
} XExpr;

/* HK_XPATHRESULT: the value, converted to the result type; the next iterator position. */
typedef struct XResult {
  int type;
  xmlXPathObjectPtr val;
  int pos;
  int mod;               /* db->mod at evaluation */
} XResult;

static void throw_xpath(JNIEnv *env, int code, const char *msg)
{
  jclass c = (*env)->FindClass(env, "org/w3c/dom/xpath/XPathException");
  jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "(SLjava/lang/String;)V") : NULL;
  jobject e = m ? (*env)->NewObject(env, c, m, (jint) (jshort) code, jstr(env, BAD_CAST msg)) : NULL;
  if (e)
    (*env)->Throw(env, (jthrowable) e);
}

/* libxml2 would print XPath errors; the context keeps the last one's code (not its message). */
static void quiet(void *data, xmlErrorPtr err)
{
}

static xmlNsPtr ns_copy(const xmlChar *href, const xmlChar *prefix)
{
  xmlNsPtr ns = xmlMalloc(sizeof(xmlNs));
  memset(ns, 0, sizeof(xmlNs));
  ns->type = XML_NAMESPACE_DECL;
  ns->href = xmlStrdup(href);
  ns->prefix = xmlStrdup(prefix);
  return ns;
}

static xmlNsPtr ns_find(xmlNsPtr list, const xmlChar *prefix)
{
  for (; list; list = list->next)
    if (xmlStrEqual(list->prefix, prefix))
      return list;
  return NULL;
}

static void free_ns(Handle *h) { xmlFreeNs(h->obj); }
static void free_nslist(Handle *h) { xmlFreeNsList(h->obj); }

static void free_expr(XExpr *x)
{
  xmlXPathFreeCompExpr(x->comp);
  xmlFreeNsList(x->ns);
  xmlFree(x);
}

static void free_expr_handle(Handle *h) { free_expr(h->obj); }

static void free_result(Handle *h)
{
  XResult *r = h->obj;
  xmlXPathFreeObject(r->val);
  xmlFree(r);
}

static int name_char(xmlChar c)
{
  return c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
    || c == '_' || c == '-' || c == '.';
}

/* Compiles text and binds every prefix it uses (a name before a single ':', outside literals)
   through the resolver's list; NULL + XPathException or DOMException NAMESPACE_ERR. */
static XExpr *compile(JNIEnv *env, xmlDocPtr doc, jstring jtext, jlong resolver)
{
  xmlNsPtr scope = NULL, ns;
  xmlXPathContextPtr ctxt;
  xmlChar *text, *p, *q, *prefix;
  XExpr *x;
  char msg[200];

  if (resolver) {
    Handle *h = h_get(env, resolver, HK_NSRESOLVER);
    if (!h)
      return NULL;
    scope = h->obj;
  }
  text = cstr(env, jtext);
  x = xmlMalloc(sizeof(XExpr));
  x->ns = NULL;
  ctxt = xmlXPathNewContext(doc);
  ctxt->error = quiet;
  x->comp = text ? xmlXPathCtxtCompile(ctxt, text) : NULL;
  if (!x->comp) {
    snprintf(msg, sizeof msg, "Invalid expression (libxml2 XPath error %d): %.120s", ctxt->lastError.code, text ? (char *) text : "null");
    throw_xpath(env, XPATH_INVALID_EXPRESSION_ERR, msg);
    goto fail;
  }
  for (p = text; *p; ) {
    if (*p == '"' || *p == '\'') {
      q = (xmlChar *) strchr((char *) p + 1, *p);
      p = q ? q + 1 : p + strlen((char *) p);
      continue;
    }
    for (q = p; name_char(*q); q++)
      ;
    if (q == p) {
      p++;
      continue;
    }
    if (q[0] == ':' && q[1] != ':') {
      prefix = xmlStrndup(p, q - p);
      if (!xmlStrEqual(prefix, BAD_CAST "xml") && !ns_find(x->ns, prefix)) {
        if (!(ns = ns_find(scope, prefix))) {
          snprintf(msg, sizeof msg, "Unresolved namespace prefix: %s", (char *) prefix);
          xmlFree(prefix);
          throw_dom(env, DOM_NAMESPACE_ERR, msg);
          goto fail;
        }
        ns = ns_copy(ns->href, prefix);
        ns->next = x->ns;
        x->ns = ns;
      }
      xmlFree(prefix);
    }
    p = q;
  }
  xmlXPathFreeContext(ctxt);
  xmlFree(text);
  return x;
fail:
  xmlXPathFreeContext(ctxt);
  xmlFree(text);
  free_expr(x);
  return NULL;
}

/* Evaluates x at the context node as a result of the given type: a new HK_XPATHRESULT. */
static jlong eval(JNIEnv *env, XExpr *x, jlong contextNode, jshort type)
{
  xmlNodePtr node = node_of(env, contextNode);
  xmlXPathContextPtr ctxt;
  xmlXPathObjectPtr val;
  xmlNsPtr ns;
  XResult *r;
  Db *db;
  char msg[80];

  if (!node)
    return 0;
  if (type < ANY_TYPE || type > FIRST_ORDERED_NODE_TYPE) {
    throw_dom(env, DOM_NOT_SUPPORTED_ERR, "Unknown XPath result type");
    return 0;
  }
  ctxt = xmlXPathNewContext(node->doc);
  ctxt->error = quiet;
  ctxt->node = node;
  for (ns = x->ns; ns; ns = ns->next)
    xmlXPathRegisterNs(ctxt, ns->prefix, ns->href);
  val = xmlXPathCompiledEval(x->comp, ctxt);
  if (!val || ctxt->lastError.code != XML_ERR_OK) {
    if (ctxt->lastError.code == XML_XPATH_UNDEF_PREFIX_ERROR)
      throw_dom(env, DOM_NAMESPACE_ERR, "Unresolved namespace prefix");
    else {
      snprintf(msg, sizeof msg, "XPath evaluation failed (libxml2 XPath error %d)", ctxt->lastError.code);
      throw_xpath(env, XPATH_INVALID_EXPRESSION_ERR, msg);
    }
    xmlXPathFreeObject(val);
    xmlXPathFreeContext(ctxt);
    return 0;
  }
  xmlXPathFreeContext(ctxt);
  if (type == ANY_TYPE)
    type = val->type == XPATH_NUMBER ? NUMBER_TYPE : val->type == XPATH_STRING ? STRING_TYPE
      : val->type == XPATH_BOOLEAN ? BOOLEAN_TYPE : UNORDERED_NODE_ITERATOR_TYPE;
  if (type == NUMBER_TYPE)
    val = xmlXPathConvertNumber(val);
  else if (type == STRING_TYPE)
    val = xmlXPathConvertString(val);
  else if (type == BOOLEAN_TYPE)
    val = xmlXPathConvertBoolean(val);
  else if (val->type != XPATH_NODESET) {
    xmlXPathFreeObject(val);
    throw_xpath(env, XPATH_TYPE_ERR, "The result is not a node-set");
    return 0;
  } else if (val->nodesetval)
    xmlXPathNodeSetSort(val->nodesetval);
  db = db_of_doc(node->doc);
  r = xmlMalloc(sizeof(XResult));
  r->type = type;
  r->val = val;
  r->pos = 0;
  r->mod = db->mod;
  return h_new(db, HK_XPATHRESULT, r, NULL, free_result);
}

/* A node of a result as a handle: namespace nodes as HK_NSNODE with their own copy. */
static jlong result_node(Db *db, xmlNodePtr n)
{
  xmlNsPtr ns = (xmlNsPtr) n;
  xmlNodePtr owner;

  if (!n || n->type != XML_NAMESPACE_DECL)
    return node_handle(db, n);
  owner = ns->next && ns->next->type == XML_ELEMENT_NODE ? (xmlNodePtr) ns->next : NULL;
  return h_new(db, HK_NSNODE, ns_copy(ns->href, ns->prefix), owner, free_ns);
}

/* The result of handle id when its type is one of the mask; NULL + TYPE_ERR otherwise. */
static XResult *result(JNIEnv *env, jlong id, int mask, Handle **hp)
{
  Handle *h = h_get(env, id, HK_XPATHRESULT);
  XResult *r = h ? h->obj : NULL;

  if (r && !(mask & (1 << r->type))) {
    throw_xpath(env, XPATH_TYPE_ERR, "The result is not of the type asked for");
    return NULL;
  }
  if (hp)
    *hp = h;
  return r;
}

static xmlNodePtr nth(XResult *r, int i)
{
  xmlNodeSetPtr set = r->val->nodesetval;
  return set && i >= 0 && i < set->nodeNr ? set->nodeTab[i] : NULL;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathEvaluator_createExpression
  (JNIEnv *env, jclass cls, jlong evaluator, jstring text, jlong resolver)
{
  xmlNodePtr doc = node_of(env, evaluator);
  XExpr *x = doc ? compile(env, doc->doc, text, resolver) : NULL;
  return x ? h_new(db_of_doc(doc->doc), HK_XPATHEXPR, x, NULL, free_expr_handle) : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathEvaluator_createNSResolver
  (JNIEnv *env, jclass cls, jlong evaluator, jlong nodeResolver)
{
  xmlNodePtr node = node_of(env, nodeResolver);
  xmlNsPtr *list, *l, ns, scope = NULL;
  xmlDocPtr doc;

  if (!node)
    return 0;
  doc = node->doc;
  if (node->type == XML_DOCUMENT_NODE)
    node = xmlDocGetRootElement(doc);
  list = node ? xmlGetNsList(doc, node) : NULL;
  for (l = list; l && *l; l++) {
    ns = ns_copy((*l)->href, (*l)->prefix);
    ns->next = scope;
    scope = ns;
  }
  xmlFree(list);
  return h_new(db_of_doc(doc), HK_NSRESOLVER, scope, NULL, free_nslist);
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathEvaluator_evaluate
  (JNIEnv *env, jclass cls, jlong evaluator, jstring text, jlong contextNode, jlong resolver, jshort type)
{
  xmlNodePtr doc = node_of(env, evaluator);
  XExpr *x = doc ? compile(env, doc->doc, text, resolver) : NULL;
  jlong id;

  if (!x)
    return 0;
  id = eval(env, x, contextNode, type);
  free_expr(x);
  return id;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathExpression_evaluate
  (JNIEnv *env, jclass cls, jlong expr, jlong contextNode, jshort type)
{
  Handle *h = h_get(env, expr, HK_XPATHEXPR);
  return h ? eval(env, h->obj, contextNode, type) : 0;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathNSResolver_lookupNamespaceURI
  (JNIEnv *env, jclass cls, jlong resolver, jstring prefix, jlong dbHandle)
{
  Handle *h = h_get(env, resolver, HK_NSRESOLVER);
  xmlChar *p;
  xmlNsPtr ns;

  if (!h)
    return NULL;
  p = cstr(env, prefix);
  ns = ns_find(h->obj, p);
  xmlFree(p);
  return ns ? jstr(env, ns->href) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathNamespace_getOwnerElement
  (JNIEnv *env, jclass cls, jlong nsNode)
{
  Handle *h = h_get(env, nsNode, HK_NSNODE);
  return h ? node_handle(h->db, h->aux) : 0;
}

JNIEXPORT jshort JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getResultType
  (JNIEnv *env, jclass cls, jlong id)
{
  XResult *r = result(env, id, ~0, NULL);
  return r ? r->type : 0;
}

JNIEXPORT jdouble JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getNumberValue
  (JNIEnv *env, jclass cls, jlong id)
{
  XResult *r = result(env, id, 1 << NUMBER_TYPE, NULL);
  return r ? r->val->floatval : 0;
}

JNIEXPORT jstring JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getStringValue
  (JNIEnv *env, jclass cls, jlong id, jlong dbHandle)
{
  XResult *r = result(env, id, 1 << STRING_TYPE, NULL);
  return r ? jstr(env, r->val->stringval) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getBooleanValue
  (JNIEnv *env, jclass cls, jlong id)
{
  XResult *r = result(env, id, 1 << BOOLEAN_TYPE, NULL);
  return r && r->val->boolval;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getSingleNodeValue
  (JNIEnv *env, jclass cls, jlong id)
{
  Handle *h;
  XResult *r = result(env, id, SINGLE, &h);
  return r ? result_node(h->db, nth(r, 0)) : 0;
}

JNIEXPORT jint JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getSnapshotLength
  (JNIEnv *env, jclass cls, jlong id)
{
  XResult *r = result(env, id, SNAPSHOT, NULL);
  return r && r->val->nodesetval ? r->val->nodesetval->nodeNr : 0;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_snapshotItem
  (JNIEnv *env, jclass cls, jlong id, jint index)
{
  Handle *h;
  XResult *r = result(env, id, SNAPSHOT, &h);
  return r ? result_node(h->db, nth(r, index)) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_getInvalidIteratorState
  (JNIEnv *env, jclass cls, jlong id)
{
  Handle *h = h_get(env, id, HK_XPATHRESULT);
  XResult *r = h ? h->obj : NULL;
  return r && (ITERATOR & (1 << r->type)) && r->mod != h->db->mod;
}

JNIEXPORT jlong JNICALL Java_com_obdara_bdbe_xml_xpath_jni_BdXMLXPathResult_iterateNext
  (JNIEnv *env, jclass cls, jlong id)
{
  Handle *h;
  XResult *r = result(env, id, ITERATOR, &h);
  xmlNodePtr n;

  if (!r)
    return 0;
  if (r->mod != h->db->mod) {
    throw_dom(env, DOM_INVALID_STATE_ERR, "The document has changed since the result was made");
    return 0;
  }
  n = nth(r, r->pos);
  if (n)
    r->pos++;
  return result_node(h->db, n);
}
