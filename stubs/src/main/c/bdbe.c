/*
 * Stand-in for the engine's native library (libbdjxml): the natives of the stand-in base object
 * API (com.obdara.bdbe.jni.BdbeDBImpl, BdbeCursorImpl), the object model BdXMLReader reads
 * (engine-api.md §4), on libxml2's tree.
 *
 * - Objects: the stored documents' nodes (document, element, text, CDATA section, comment, PI,
 *   entity reference, doctype), the general entities and the notations of the database's DTD and
 *   of the documents' internal subsets, and one NAMESPACEMAP object per namespace URI.
 * - Classes are named as in BdXMLDefConstants. An element whose type the database's DTD declares
 *   is of the class ELEMENT_TYPE + its name (parent ELEMENT, BdbeDBImpl), any other of ELEMENT.
 * - Loids: an entity's is kept in its _private once asked for; a namespace URI's is its place in
 *   one table of the process (0: no namespace).
 * - Children: a document's and an element's; a doctype's are its general entities and comments
 *   (in order), then its notations (by name); an internal entity's are its replacement text
 *   parsed, as libxml2 keeps it once a document references the entity.
 * - A cursor is an HK_BDBECURSOR handle: xmldb.c's getCursor gives one on a document (obj: the
 *   xmlDocPtr, aux NULL); those made here hold a list of objects and a position (aux: Objs).
 * - The XML attributes of an element, and the attribute declarations of an element type, have
 *   the ids XATTR + their index, past the ids of 001_xml's def classes.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <libxml/entities.h>
#include <libxml/hash.h>
#include <libxml/valid.h>
#include "bdjxml.h"

#define BDBE_EXCEPTION "com/obdara/bdbe/BdbeException"
#define ELEMENT_TYPE "E_"
#define TYPE_PREFIX 2   /* its length */
#define XATTR 16
/* The values of com.obdara.bdbe.BdbeAttrFlags. */
#define BDBE_AF_USER_DEFINED_DEFAULT_VALUE 1
#define BDBE_AF_MANDATORY 2

#define CURSOR(name) JNICALL Java_com_obdara_bdbe_jni_BdbeCursorImpl_##name
#define DATABASE(name) JNICALL Java_com_obdara_bdbe_jni_BdbeDBImpl_##name

enum { OB_NODE, OB_NOTATION, OB_NSMAP };

typedef struct Obj {
  int what;
  void *p;     /* OB_NODE: an xmlNode-shaped node or entity; OB_NOTATION: xmlNotationPtr; OB_NSMAP: the loid */
} Obj;

typedef struct Objs {
  Obj *v;
  int n, cap;
  int pos;     /* -1 before the first, n after the last */
} Objs;

static xmlChar **uris;   /* namespace URIs, loid - 1 */
static int nuris;
static int lastEntityLoid;

static void push(Objs *l, int what, void *p)
{
  if (l->n == l->cap) {
    l->cap = l->cap ? 2 * l->cap : 8;
    l->v = realloc(l->v, l->cap * sizeof *l->v);
  }
  l->v[l->n].what = what;
  l->v[l->n++].p = p;
}

static Objs *new_objs(int pos)
{
  Objs *l = calloc(1, sizeof *l);
  l->pos = pos;
  return l;
}

static void free_objs(Handle *h)
{
  free(((Objs *) h->aux)->v);
  free(h->aux);
}

static jlong new_cursor(Db *db, Objs *l)
{
  return h_new(db, HK_BDBECURSOR, NULL, l, free_objs);
}

/* The cursor's handle and its current object; NULL with a pending exception when it has none. */
static Handle *current(JNIEnv *env, jlong id, Obj *o)
{
  Handle *h = h_get(env, id, HK_BDBECURSOR);
  Objs *l = h ? h->aux : NULL;
  if (h && !l) {
    o->what = OB_NODE;
    o->p = h->obj;
  } else if (l && l->pos >= 0 && l->pos < l->n)
    *o = l->v[l->pos];
  else {
    throw_class(env, BDBE_EXCEPTION, "the cursor is on no object");
    return NULL;
  }
  return h;
}

static jobject integer(JNIEnv *env, int v)
{
  jclass c = (*env)->FindClass(env, "java/lang/Integer");
  jmethodID valueOf = (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;");
  return (*env)->CallStaticObjectMethod(env, c, valueOf, (jint) v);
}

/* "prefix:local", or ":local" without a prefix. */
static xmlChar *prefixed(const xmlChar *prefix, const xmlChar *local)
{
  return xmlStrcat(xmlStrcat(xmlStrdup(prefix ? prefix : BAD_CAST ""), BAD_CAST ":"), local);
}

static xmlDtdPtr schema(Db *db)
{
  return db->dtdDoc ? db->dtdDoc->intSubset : NULL;
}

/* ELEMENT_TYPE + the element type's name. */
static xmlChar *type_name(xmlElementPtr e)
{
  xmlChar *r = xmlStrdup(BAD_CAST ELEMENT_TYPE);
  if (e->prefix)
    r = xmlStrcat(xmlStrcat(r, e->prefix), BAD_CAST ":");
  return xmlStrcat(r, e->name);
}

static xmlChar *class_name(Db *db, const Obj *o)
{
  xmlNodePtr n = o->p;
  xmlElementPtr e;
  const char *c = "NODE";   /* a node of no class of the model */
  if (o->what == OB_NOTATION)
    c = "NOTATION";
  else if (o->what == OB_NSMAP)
    c = "NAMESPACEMAP";
  else switch (n->type) {
  case XML_DOCUMENT_NODE: c = "DOCUMENT"; break;
  case XML_ELEMENT_NODE:
    e = schema(db) ? xmlGetDtdQElementDesc(schema(db), n->name, n->ns ? n->ns->prefix : NULL) : NULL;
    if (e && e->etype != XML_ELEMENT_TYPE_UNDEFINED)
      return type_name(e);
    c = "ELEMENT";
    break;
  case XML_TEXT_NODE: c = "STRING"; break;
  case XML_CDATA_SECTION_NODE: c = "CDATA"; break;
  case XML_COMMENT_NODE: c = "COMMENT"; break;
  case XML_PI_NODE: c = "PI"; break;
  case XML_ENTITY_REF_NODE: c = "ENTITYREF"; break;
  case XML_DTD_NODE: c = "DOCTYPE"; break;
  case XML_ENTITY_DECL: c = "ENTITY"; break;
  default: break;
  }
  return xmlStrdup(BAD_CAST c);
}

static int uri_loid(const xmlChar *uri)
{
  int i;
  if (!uri || !*uri)
    return 0;
  for (i = 0; i < nuris; i++)
    if (xmlStrEqual(uris[i], uri))
      return i + 1;
  uris = realloc(uris, (nuris + 1) * sizeof *uris);
  uris[nuris++] = xmlStrdup(uri);
  return nuris;
}

static int is_general(xmlNodePtr n)
{
  return n->type == XML_ENTITY_DECL && ((xmlEntityPtr) n)->etype != XML_INTERNAL_PARAMETER_ENTITY
         && ((xmlEntityPtr) n)->etype != XML_EXTERNAL_PARAMETER_ENTITY;
}

static int entity_loid(xmlEntityPtr ent)
{
  if (!ent)
    return 0;
  if (!ent->_private)
    ent->_private = (void *) (intptr_t) ++lastEntityLoid;
  return (int) (intptr_t) ent->_private;
}

static xmlEntityPtr entity_named(xmlDocPtr doc, const xmlChar *name)
{
  return doc && doc->intSubset && doc->intSubset->entities ? xmlHashLookup(doc->intSubset->entities, name) : NULL;
}

/* The entity a reference names: its document's, else the database DTD's (libxml2 reads no
   external subset). */
static xmlEntityPtr referenced(Db *db, xmlNodePtr ref)
{
  xmlEntityPtr ent;
  if (ref->children && ref->children->type == XML_ENTITY_DECL)
    return (xmlEntityPtr) ref->children;
  ent = entity_named(ref->doc, ref->name);
  return ent ? ent : entity_named(db->dtdDoc, ref->name);
}

static xmlEntityPtr entity_in(xmlDtdPtr dtd, int loid)
{
  xmlNodePtr n;
  for (n = dtd ? dtd->children : NULL; n; n = n->next)
    if (n->type == XML_ENTITY_DECL && (intptr_t) ((xmlEntityPtr) n)->_private == loid)
      return (xmlEntityPtr) n;
  return NULL;
}

static void push_notation(void *payload, void *data, const xmlChar *name)
{
  push(data, OB_NOTATION, payload);
}

static int by_name(const void *a, const void *b)
{
  return xmlStrcmp(((xmlNotationPtr) ((const Obj *) a)->p)->name, ((xmlNotationPtr) ((const Obj *) b)->p)->name);
}

static void push_notations(Objs *l, xmlDtdPtr dtd)
{
  int first = l->n;
  if (dtd && dtd->notations) {
    xmlHashScan(dtd->notations, push_notation, l);
    qsort(l->v + first, l->n - first, sizeof *l->v, by_name);
  }
}

static xmlAttrPtr xattr(xmlNodePtr el, int id)
{
  xmlAttrPtr a = id >= XATTR ? el->properties : NULL;
  for (; a && id > XATTR; id--)
    a = a->next;
  return a;
}

/* "prefix=hexLoid ..." for the namespaces the element declares ("=hexLoid": the default one). */
static xmlChar *xmlns_def(xmlNodePtr el)
{
  xmlChar *r = NULL;
  char loid[16];
  xmlNsPtr ns;
  for (ns = el->nsDef; ns; ns = ns->next) {
    if (r)
      r = xmlStrcat(r, BAD_CAST " ");
    snprintf(loid, sizeof loid, "=%x", uri_loid(ns->href));
    r = xmlStrcat(xmlStrcat(r, ns->prefix ? ns->prefix : BAD_CAST ""), BAD_CAST loid);
  }
  return r;
}

/* ---- BdbeCursorImpl ---- */

JNIEXPORT jlong CURSOR(children)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  Handle *h = current(env, id, &o);
  xmlNodePtr n = o.p, k;
  Objs *l;
  if (!h)
    return 0;
  l = new_objs(-1);
  if (o.what == OB_NODE && n->type == XML_DTD_NODE) {
    for (k = n->children; k; k = k->next)
      if (is_general(k) || k->type == XML_COMMENT_NODE)
        push(l, OB_NODE, k);
    push_notations(l, (xmlDtdPtr) n);
  } else if (o.what == OB_NODE && n->type != XML_ENTITY_REF_NODE) {
    if (n->type == XML_ENTITY_DECL)
      entity_children(n->doc, (xmlEntityPtr) n);
    for (k = n->children; k; k = k->next)
      push(l, OB_NODE, k);
  }
  return new_cursor(h->db, l);
}

JNIEXPORT jlong CURSOR(self)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  Handle *h = current(env, id, &o);
  Objs *l;
  if (!h)
    return 0;
  l = new_objs(0);
  push(l, o.what, o.p);
  return new_cursor(h->db, l);
}

JNIEXPORT jboolean CURSOR(select)(JNIEnv *env, jclass c, jlong id, jboolean first)
{
  Handle *h = h_get(env, id, HK_BDBECURSOR);
  Objs *l = h ? h->aux : NULL;
  if (!l)
    return h && first;
  l->pos = first ? 0 : l->pos < l->n ? l->pos + 1 : l->n;
  return l->pos < l->n;
}

JNIEXPORT jstring CURSOR(className)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  Handle *h = current(env, id, &o);
  return h ? jstr_free(env, class_name(h->db, &o)) : NULL;
}

JNIEXPORT jstring CURSOR(label)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  xmlNodePtr n = current(env, id, &o) ? o.p : NULL;
  if (!n || o.what == OB_NSMAP)
    return NULL;
  if (o.what == OB_NOTATION)
    return jstr(env, ((xmlNotationPtr) n)->name);
  switch (n->type) {
  case XML_ELEMENT_NODE: case XML_PI_NODE: case XML_DTD_NODE: case XML_ENTITY_DECL: case XML_ENTITY_REF_NODE:
    return jstr(env, n->name);
  default:
    return NULL;
  }
}

JNIEXPORT jstring CURSOR(path)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  if (!current(env, id, &o))
    return NULL;
  if (o.what == OB_NODE)
    return jstr_free(env, xmlGetNodePath(o.p));
  return jstr_free(env, xmlStrcat(xmlStrdup(BAD_CAST (o.what == OB_NOTATION ? "NOTATION " : "NAMESPACEMAP ")),
                                  o.what == OB_NOTATION ? ((xmlNotationPtr) o.p)->name : uris[(intptr_t) o.p - 1]));
}

/* The attribute's value: a String, an Integer, or null when the object has none. */
JNIEXPORT jobject CURSOR(attribute)(JNIEnv *env, jclass c, jlong id, jint attr)
{
  Obj o;
  Handle *h = current(env, id, &o);
  xmlNodePtr n = o.p;
  xmlDocPtr doc = o.p;
  xmlDtdPtr dtd = o.p;
  xmlEntityPtr ent = o.p;
  xmlAttrPtr a;
  int i;
  if (!h)
    return NULL;
  if (o.what == OB_NSMAP) {
    if (attr == 1)
      return jstr(env, uris[(intptr_t) o.p - 1]);
  } else if (o.what == OB_NOTATION) {
    if (attr == 1 || attr == 2)
      return jstr(env, attr == 1 ? ((xmlNotationPtr) o.p)->PublicID : ((xmlNotationPtr) o.p)->SystemID);
  } else switch (n->type) {
  case XML_DOCUMENT_NODE:
    if (attr == 2)
      return jstr(env, doc->version);
    if (attr == 3)
      return doc->standalone >= 0 ? integer(env, doc->standalone) : NULL;
    if (attr == 4) {
      for (i = 0; i < h->db->ndocs && h->db->docs[i]->doc != doc; i++)
        ;
      return i < h->db->ndocs ? jstr(env, h->db->docs[i]->name) : NULL;
    }
    break;
  case XML_ELEMENT_NODE:
    if (attr == 2)
      return integer(env, n->ns ? uri_loid(n->ns->href) : 0);
    if (attr == 3)
      return jstr(env, n->ns ? n->ns->prefix : NULL);
    if (attr == 4)
      return jstr_free(env, xmlns_def(n));
    if ((a = xattr(n, attr)))
      return jstr_free(env, xmlNodeGetContent((xmlNodePtr) a));
    break;
  case XML_TEXT_NODE: case XML_CDATA_SECTION_NODE: case XML_COMMENT_NODE: case XML_PI_NODE:
    if (attr == 2)
      return jstr(env, n->content);
    break;
  case XML_ENTITY_REF_NODE:
    if (attr == 1)
      return integer(env, entity_loid(referenced(h->db, n)));
    break;
  case XML_DTD_NODE:
    if (attr >= 1 && attr <= 3)
      return jstr(env, attr == 1 ? dtd->name : attr == 2 ? dtd->SystemID : dtd->ExternalID);
    break;
  case XML_ENTITY_DECL:
    if (attr == 1)   /* libxml2 keeps an unparsed entity's notation name as its content */
      return jstr(env, ent->etype == XML_EXTERNAL_GENERAL_UNPARSED_ENTITY ? ent->content : NULL);
    if (attr == 2 || attr == 3)
      return jstr(env, attr == 2 ? ent->ExternalID : ent->SystemID);
    break;
  default:
    break;
  }
  throw_class(env, BDBE_EXCEPTION, "the object has no such attribute");
  return NULL;
}

/* An element's XML attribute as "prefix:local" (":local" without a prefix). */
JNIEXPORT jstring CURSOR(attributeName)(JNIEnv *env, jclass c, jlong id, jint attr)
{
  Obj o;
  Handle *h = current(env, id, &o);
  xmlAttrPtr a = h && o.what == OB_NODE && ((xmlNodePtr) o.p)->type == XML_ELEMENT_NODE ? xattr(o.p, attr) : NULL;
  if (!a) {
    if (h)
      throw_class(env, BDBE_EXCEPTION, "the object has no such attribute");
    return NULL;
  }
  return jstr_free(env, prefixed(a->ns ? a->ns->prefix : NULL, a->name));
}

/* The ids of an element's XML attributes; none for other objects. */
JNIEXPORT jshortArray CURSOR(attributeIds)(JNIEnv *env, jclass c, jlong id)
{
  Obj o;
  jshortArray r;
  xmlAttrPtr a;
  jshort n = 0, i;
  if (!current(env, id, &o))
    return NULL;
  if (o.what == OB_NODE && ((xmlNodePtr) o.p)->type == XML_ELEMENT_NODE)
    for (a = ((xmlNodePtr) o.p)->properties; a; a = a->next)
      n++;
  r = (*env)->NewShortArray(env, n);
  for (i = 0; r && i < n; i++) {
    jshort v = XATTR + i;
    (*env)->SetShortArrayRegion(env, r, i, 1, &v);
  }
  return r;
}

/* ---- BdbeDBImpl ---- */

/* The class names of the element types the database's DTD declares, in declaration order. */
JNIEXPORT jobjectArray DATABASE(elementTypes)(JNIEnv *env, jclass c, jlong dbId)
{
  Db *db = db_of(env, dbId);
  xmlNodePtr n;
  jobjectArray r;
  int count = 0;
  if (!db)
    return NULL;
  for (n = schema(db) ? schema(db)->children : NULL; n; n = n->next)
    count += n->type == XML_ELEMENT_DECL;
  r = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (n = schema(db) ? schema(db)->children : NULL, count = 0; r && n; n = n->next)
    if (n->type == XML_ELEMENT_DECL)
      (*env)->SetObjectArrayElement(env, r, count++, jstr_free(env, type_name((xmlElementPtr) n)));
  return r;
}

/* The declaration of attribute id of the element type of class cls; NULL when there is none. */
static xmlAttributePtr attribute_decl(JNIEnv *env, jlong dbId, jstring cls, int id)
{
  Db *db = db_of(env, dbId);
  xmlChar *name = db ? cstr(env, cls) : NULL;
  xmlNodePtr n = NULL;
  int i = XATTR;
  if (name && xmlStrncmp(name, BAD_CAST ELEMENT_TYPE, TYPE_PREFIX) == 0 && schema(db))
    for (n = schema(db)->children; n; n = n->next)
      if (n->type == XML_ATTRIBUTE_DECL && xmlStrEqual(((xmlAttributePtr) n)->elem, name + TYPE_PREFIX)
          && i++ == id)
        break;
  xmlFree(name);
  return (xmlAttributePtr) n;
}

static xmlAttributePtr declared(JNIEnv *env, jlong dbId, jstring cls, int id)
{
  xmlAttributePtr a = attribute_decl(env, dbId, cls, id);
  if (!a)
    throw_class(env, BDBE_EXCEPTION, "the class has no such attribute");
  return a;
}

/* The id of the attribute after attr (0: the first); 0 after the last. */
JNIEXPORT jshort DATABASE(nextAttribute)(JNIEnv *env, jclass c, jlong dbId, jstring cls, jshort attr)
{
  int next = attr ? attr + 1 : XATTR;
  return attribute_decl(env, dbId, cls, next) ? next : 0;
}

JNIEXPORT jstring DATABASE(attributeName)(JNIEnv *env, jclass c, jlong dbId, jstring cls, jshort attr)
{
  xmlAttributePtr a = declared(env, dbId, cls, attr);
  return a ? jstr_free(env, prefixed(a->prefix, a->name)) : NULL;
}

JNIEXPORT jint DATABASE(attributeFlags)(JNIEnv *env, jclass c, jlong dbId, jstring cls, jshort attr)
{
  xmlAttributePtr a = declared(env, dbId, cls, attr);
  if (!a)
    return 0;
  return (a->def == XML_ATTRIBUTE_REQUIRED ? BDBE_AF_MANDATORY : 0)
         | (a->defaultValue ? BDBE_AF_USER_DEFINED_DEFAULT_VALUE : 0);
}

JNIEXPORT jstring DATABASE(defaultValue)(JNIEnv *env, jclass c, jlong dbId, jstring cls, jshort attr)
{
  xmlAttributePtr a = declared(env, dbId, cls, attr);
  return a ? jstr(env, a->defaultValue) : NULL;
}

/* A cursor on the object of class cls with that loid (ENTITY or NAMESPACEMAP), 0 when none. */
JNIEXPORT jlong DATABASE(lookupObject)(JNIEnv *env, jclass c, jlong dbId, jstring cls, jint loid)
{
  Db *db = db_of(env, dbId);
  xmlChar *name = cstr(env, cls);
  xmlEntityPtr ent = NULL;
  Objs *l = NULL;
  int i;
  if (db && loid && xmlStrEqual(name, BAD_CAST "ENTITY")) {
    ent = entity_in(schema(db), loid);
    for (i = 0; !ent && i < db->ndocs; i++)
      ent = entity_in(db->docs[i]->doc->intSubset, loid);
    if (ent)
      push(l = new_objs(0), OB_NODE, ent);
  } else if (db && loid > 0 && loid <= nuris && xmlStrEqual(name, BAD_CAST "NAMESPACEMAP"))
    push(l = new_objs(0), OB_NSMAP, (void *) (intptr_t) loid);
  xmlFree(name);
  return l ? new_cursor(db, l) : 0;
}

/* A cursor over the general entities (in order) or the notations (by name) of the database's DTD. */
JNIEXPORT jlong DATABASE(objectsOfClass)(JNIEnv *env, jclass c, jlong dbId, jstring cls)
{
  Db *db = db_of(env, dbId);
  xmlChar *name = cstr(env, cls);
  xmlNodePtr n;
  Objs *l = new_objs(-1);
  if (db && xmlStrEqual(name, BAD_CAST "ENTITY")) {
    for (n = schema(db) ? schema(db)->children : NULL; n; n = n->next)
      if (is_general(n))
        push(l, OB_NODE, n);
  } else if (db && xmlStrEqual(name, BAD_CAST "NOTATION"))
    push_notations(l, schema(db));
  xmlFree(name);
  if (db)
    return new_cursor(db, l);
  free(l);
  return 0;
}
