/*
 * Stand-in for the XML database engine's native library (libbdjxml): the handle table, node
 * handles, string conversion and the Java exceptions every other source file uses.
 */
#define _GNU_SOURCE           /* PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP */
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "bdjxml.h"

/* Slots are allocated once and reused, so a Handle* stays valid while the table grows.
   The lock is recursive: a destroy callback may release other handles. */
static Handle **slots;
static int nslots, capslots;
static int *freeslots, nfree;       /* indexes of free slots (capacity capslots) */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static int slot_of(jlong id)
{
  long index = (long) (id & 0xffffffffL) - 1;
  Handle *h;
  if (index < 0 || index >= nslots)
    return -1;
  h = slots[index];
  return h->kind && h->gen == (unsigned int) ((unsigned long long) id >> 32) ? index : -1;
}

static void h_free(int index)
{
  Handle *h = slots[index];
  void (*destroy)(Handle *) = h->destroy;
  h->destroy = NULL;
  if (destroy)
    destroy(h);
  h->kind = 0;
  h->refs = 0;
  h->gen++;
  h->db = NULL;
  h->obj = h->aux = NULL;
  freeslots[nfree++] = index;
}

jlong h_new(Db *db, int kind, void *obj, void *aux, void (*destroy)(Handle *))
{
  Handle *h;
  int i;
  jlong id;
  pthread_mutex_lock(&lock);
  if (nfree)
    i = freeslots[--nfree];
  else {
    if (nslots == capslots) {
      capslots = capslots ? 2 * capslots : 256;
      slots = realloc(slots, capslots * sizeof *slots);
      freeslots = realloc(freeslots, capslots * sizeof *freeslots);
    }
    i = nslots++;
    slots[i] = calloc(1, sizeof(Handle));
    slots[i]->gen = 1;
  }
  h = slots[i];
  h->kind = kind;
  h->refs = 1;
  h->db = db;
  h->obj = obj;
  h->aux = aux;
  h->destroy = destroy;
  id = ((jlong) h->gen << 32) | (jlong) (i + 1);
  pthread_mutex_unlock(&lock);
  return id;
}

Handle *h_get(JNIEnv *env, jlong id, int kind)
{
  Handle *h = NULL;
  int i;
  pthread_mutex_lock(&lock);
  if ((i = slot_of(id)) >= 0 && (!kind || slots[i]->kind == kind))
    h = slots[i];
  pthread_mutex_unlock(&lock);
  if (!h)
    throw_class(env, "java/lang/IllegalStateException", "stale handle");
  return h;
}

Handle *h_peek(jlong id)
{
  int i;
  pthread_mutex_lock(&lock);
  i = slot_of(id);
  pthread_mutex_unlock(&lock);
  return i >= 0 ? slots[i] : NULL;
}

void h_addref(jlong id)
{
  int i;
  pthread_mutex_lock(&lock);
  if ((i = slot_of(id)) >= 0)
    slots[i]->refs++;
  pthread_mutex_unlock(&lock);
}

int h_release(jlong id)
{
  int i, refs = 0;
  pthread_mutex_lock(&lock);
  if ((i = slot_of(id)) >= 0 && (refs = --slots[i]->refs) <= 0) {
    refs = 0;
    h_free(i);
  }
  pthread_mutex_unlock(&lock);
  return refs;
}

void h_invalidate_db(Db *db)
{
  int i;
  pthread_mutex_lock(&lock);
  for (i = 0; i < nslots; i++)
    if (slots[i]->kind && slots[i]->db == db)
      h_free(i);
  pthread_mutex_unlock(&lock);
}

jlong node_handle(Db *db, xmlNodePtr node)
{
  return node ? h_new(db, HK_NODE, node, NULL, NULL) : 0;
}

xmlNodePtr node_of(JNIEnv *env, jlong id)
{
  Handle *h = h_get(env, id, HK_NODE);
  return h ? (xmlNodePtr) h->obj : NULL;
}

Db *db_of_doc(xmlDocPtr doc)
{
  return doc ? (Db *) doc->_private : NULL;
}

/* UTF-8 -> UTF-16; a malformed sequence gives U+FFFD. */
jstring jstr(JNIEnv *env, const xmlChar *s)
{
  size_t n, i = 0, k = 0;
  jchar *buf;
  jstring r;
  if (!s)
    return NULL;
  n = strlen((const char *) s);
  buf = malloc((n + 1) * sizeof(jchar));
  while (i < n) {
    unsigned int c = s[i], cp;
    int len = c < 0x80 ? 1 : c >= 0xc2 && c < 0xe0 ? 2 : c >= 0xe0 && c < 0xf0 ? 3 : c >= 0xf0 && c < 0xf5 ? 4 : 0;
    int j;
    if (!len || i + len > n) {
      buf[k++] = 0xfffd;
      i++;
      continue;
    }
    cp = len == 1 ? c : c & (0x7f >> len);
    for (j = 1; j < len && (s[i + j] & 0xc0) == 0x80; j++)
      cp = (cp << 6) | (s[i + j] & 0x3f);
    if (j < len || (len == 3 && (cp < 0x800 || (cp >= 0xd800 && cp < 0xe000)))
        || (len == 4 && (cp < 0x10000 || cp > 0x10ffff))) {
      buf[k++] = 0xfffd;
      i++;
      continue;
    }
    i += len;
    if (cp >= 0x10000) {
      cp -= 0x10000;
      buf[k++] = 0xd800 | (cp >> 10);
      buf[k++] = 0xdc00 | (cp & 0x3ff);
    } else
      buf[k++] = cp;
  }
  r = (*env)->NewString(env, buf, k);
  free(buf);
  return r;
}

/* UTF-16 -> UTF-8; a lone surrogate gives U+FFFD. */
jstring jstr_free(JNIEnv *env, xmlChar *s)
{
  jstring r = jstr(env, s);
  xmlFree(s);
  return r;
}

xmlChar *cstr(JNIEnv *env, jstring s)
{
  jsize n, i;
  const jchar *c;
  xmlChar *r, *p;
  if (!s)
    return NULL;
  n = (*env)->GetStringLength(env, s);
  c = (*env)->GetStringChars(env, s, NULL);
  if (!c)
    return NULL;
  p = r = xmlMalloc(3 * n + 1);
  for (i = 0; i < n; i++) {
    unsigned int cp = c[i];
    if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] < 0xe000)
      cp = 0x10000 + ((cp - 0xd800) << 10) + (c[++i] - 0xdc00);
    else if (cp >= 0xd800 && cp < 0xe000)
      cp = 0xfffd;
    if (cp < 0x80)
      *p++ = cp;
    else if (cp < 0x800) {
      *p++ = 0xc0 | (cp >> 6);
      *p++ = 0x80 | (cp & 0x3f);
    } else if (cp < 0x10000) {
      *p++ = 0xe0 | (cp >> 12);
      *p++ = 0x80 | ((cp >> 6) & 0x3f);
      *p++ = 0x80 | (cp & 0x3f);
    } else {
      *p++ = 0xf0 | (cp >> 18);
      *p++ = 0x80 | ((cp >> 12) & 0x3f);
      *p++ = 0x80 | ((cp >> 6) & 0x3f);
      *p++ = 0x80 | (cp & 0x3f);
    }
  }
  *p = 0;
  (*env)->ReleaseStringChars(env, s, c);
  return r;
}

/* Constructs and throws cls(sig ...). */
static void throw_new(JNIEnv *env, const char *cls, const char *sig, ...)
{
  jclass c;
  jmethodID m;
  jobject e;
  va_list ap;
  c = (*env)->FindClass(env, cls);
  if (!c)
    return;
  m = (*env)->GetMethodID(env, c, "<init>", sig);
  if (!m)
    return;
  va_start(ap, sig);
  e = (*env)->NewObjectV(env, c, m, ap);
  va_end(ap);
  if (e)
    (*env)->Throw(env, (jthrowable) e);
}

void throw_bdxml(JNIEnv *env, int code, const char *msg)
{
  if ((*env)->ExceptionCheck(env))   /* a pending exception stays the one Java sees */
    return;
  throw_new(env, "com/obdara/bdbe/xml/BdXMLException", "(Ljava/lang/String;I)V",
            jstr(env, (const xmlChar *) msg), (jint) code);
}

void throw_dom(JNIEnv *env, int code, const char *msg)
{
  if ((*env)->ExceptionCheck(env))
    return;
  throw_new(env, "org/w3c/dom/DOMException", "(SLjava/lang/String;)V",
            (jint) (jshort) code, jstr(env, (const xmlChar *) msg));
}

void throw_sax_parse(JNIEnv *env, const char *msg, const char *systemId, int line, int column)
{
  if ((*env)->ExceptionCheck(env))
    return;
  throw_new(env, "org/xml/sax/SAXParseException",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V",
            jstr(env, (const xmlChar *) msg), NULL, jstr(env, (const xmlChar *) systemId),
            (jint) line, (jint) column);
}

void throw_class(JNIEnv *env, const char *cls, const char *msg)
{
  if ((*env)->ExceptionCheck(env))
    return;
  throw_new(env, cls, "(Ljava/lang/String;)V", jstr(env, (const xmlChar *) msg));
}
