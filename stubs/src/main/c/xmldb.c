/*
 * Stand-in for the XML database engine's native library (libbdjxml): the library, database,
 * import, document cursor and object lifetime natives (BdXMLNative, BdXMLDBNative,
 * BdXMLCursorNative, ObdaraUnknownNative) and the two natives of the stand-in BdbeImpl.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/file.h>
#include "bdjxml.h"

#define NATIVE(cls, name) JNICALL Java_com_obdara_bdbe_xml_jni_##cls##_##name

JNIEXPORT void NATIVE(BdXMLNative, checkVersion)(JNIEnv *env, jclass c, jshort xmlVersion, jshort saxioVersion)
{
  if (xmlVersion != BDXML_VERSION || saxioVersion != BDSAXIO_VERSION)
    throw_class(env, "java/lang/RuntimeException", "bdjxml library version does not match");
}

JNIEXPORT jshort NATIVE(BdXMLNative, getVersion)(JNIEnv *env, jclass c)
{
  return BDXML_VERSION;
}

JNIEXPORT jshort NATIVE(BdXMLNative, getRevision)(JNIEnv *env, jclass c)
{
  return BDXML_REVISION;
}

JNIEXPORT void NATIVE(BdXMLNative, throwBdXMLException)(JNIEnv *env, jclass c, jint code)
{
  char msg[40];
  snprintf(msg, sizeof msg, "bdxml error %d", (int) code);
  throw_bdxml(env, code, msg);
}

/* The database holds a lock on its file (fd) until close: an exclusive one with
   BDXML_OF_EXCLUSIVE, else a shared one, so an exclusive open and any other open of the file
   refuse each other, in one program and across programs. A file that can't be opened is left to
   the read or write that follows. */
static int lock_db(JNIEnv *env, Db *db, int fd, int exclusive)
{
  db->lock = fd;
  if (fd < 0 || flock(fd, (exclusive ? LOCK_EX : LOCK_SH) | LOCK_NB) == 0)
    return 1;
  throw_bdxml(env, ERROR_BDXML_CONCURRENCY_CONFLICT, exclusive ? "the database is open elsewhere"
              : "the database is open exclusively elsewhere");
  return 0;
}

/* A new Db on path with its two handles; create writes the empty file, open reads it. */
static jlong open_db(JNIEnv *env, jstring name, int flags, int create)
{
  Db *db = calloc(1, sizeof *db);
  xmlChar *path = cstr(env, name);
  int ok = 0;
  db->lock = -1;
  db->path = strdup((const char *) path);
  db->flags = flags;
  db->noTransactions = (flags & BDXML_PF_NO_TRANSACTIONS) != 0;
  xmlFree(path);
  if (create) {
    db->tracked = (flags & BDXML_CR_TRACK) != 0;
    if (!(flags & BDXML_CR_CREATE_ALWAYS) && access(db->path, F_OK) == 0)
      throw_bdxml(env, ERROR_BDXML_DB_EXISTS, "the database already exists");
    else if (lock_db(env, db, open(db->path, O_RDONLY | O_CREAT, 0666), 0))
      ok = db_save(env, db);
  } else {
    FILE *f = fopen(db->path, "rb");
    char *text = NULL;
    size_t len = 0, n;
    db->readOnly = (flags & BDXML_OF_READONLY) != 0;
    if (!f)
      throw_bdxml(env, errno == ENOENT ? ERROR_BDXML_DB_NOT_FOUND : ERROR_BDXML_NOT_XMLDATABASE,
                  errno == ENOENT ? "the database does not exist" : "the database cannot be read");
    else if (!lock_db(env, db, dup(fileno(f)), (flags & BDXML_OF_EXCLUSIVE) != 0))
      fclose(f);
    else {
      do {
        text = realloc(text, len + 65536 + 1);
        n = fread(text + len, 1, 65536, f);
        len += n;
      } while (n > 0);
      text[len] = 0;
      fclose(f);
      if (!(ok = db_load_text(db, (xmlChar *) text)))
        throw_bdxml(env, ERROR_BDXML_NOT_XMLDATABASE, "the file is not an XML database");
      db->tracked |= (flags & BDXML_OF_TRACK) != 0;
      free(text);
    }
  }
  if (!ok) {
    db_close(db);
    return 0;
  }
  db->xmlHandle = h_new(db, HK_XMLDB, db, NULL, NULL);
  db->bdbeHandle = h_new(db, HK_BDBEDB, db, NULL, NULL);
  return db->xmlHandle;
}

JNIEXPORT jlong NATIVE(BdXMLNative, createXMLDatabase)(JNIEnv *env, jclass c, jstring name, jint flags, jlong unused)
{
  return open_db(env, name, flags, 1);
}

JNIEXPORT jlong NATIVE(BdXMLNative, openXMLDatabase)(JNIEnv *env, jclass c, jstring name, jint flags)
{
  return open_db(env, name, flags, 0);
}

JNIEXPORT jlong NATIVE(BdXMLDBNative, getDatabase)(JNIEnv *env, jclass c, jlong id)
{
  Db *db = db_of(env, id);
  return db ? db->bdbeHandle : 0;
}

JNIEXPORT jboolean NATIVE(BdXMLDBNative, isTracked)(JNIEnv *env, jclass c, jlong id)
{
  Db *db = db_of(env, id);
  return db && db->tracked;
}

static void free_cursor(Handle *h)
{
  free(h->obj);
}

static jlong new_cursor(Db *db, int pos, StoredDoc *single)
{
  DocCursor *dc = malloc(sizeof *dc);
  dc->pos = pos;
  dc->single = single;
  return h_new(db, HK_DOCCURSOR, dc, NULL, free_cursor);
}

/* Keeps the first fatal error of a parse in the xmlError ctxt->_private points at. */
static void first_fatal(void *data, xmlErrorPtr err)
{
  xmlErrorPtr first = ((xmlParserCtxtPtr) data)->_private;
  if (err->level == XML_ERR_FATAL && !first->message)
    xmlCopyError(err, first);
}

/* Parses a file (file != NULL) or UTF-8 text and stores it under dbdocname. */
static jlong import(JNIEnv *env, jlong id, const char *file, const xmlChar *text, jstring dbdocname,
                    jboolean preserve)
{
  Db *db = db_of(env, id);
  xmlChar *name;
  xmlParserCtxtPtr ctxt;
  xmlError first;
  xmlDocPtr doc;
  jlong cursor = 0;
  int opts = PARSE_OPTIONS | XML_PARSE_NOERROR | XML_PARSE_NOWARNING;
  if (!db || !db_check_writable(env, db))
    return 0;
  name = cstr(env, dbdocname);
  if (db_find(db, name)) {
    throw_bdxml(env, ERROR_BDXML_DOCUMENT_EXISTS, "a document of that name already exists");
    xmlFree(name);
    return 0;
  }
  ctxt = xmlNewParserCtxt();
  memset(&first, 0, sizeof first);
  ctxt->_private = &first;
  ctxt->sax->serror = first_fatal;
  doc = file ? xmlCtxtReadFile(ctxt, file, NULL, opts)
             : xmlCtxtReadMemory(ctxt, (const char *) text, xmlStrlen(text), NULL, "UTF-8", opts);
  if (!doc) {
    xmlErrorPtr err = first.message ? &first : xmlCtxtGetLastError(ctxt);
    char *msg = strdup(err && err->message ? err->message : "not well-formed");
    size_t n = strlen(msg);
    if (n && msg[n - 1] == '\n')
      msg[n - 1] = 0;
    if (err && err->domain == XML_FROM_IO)
      throw_class(env, "java/io/FileNotFoundException", file);
    else
      throw_sax_parse(env, msg, file, err ? err->line : 0, err ? err->int2 : 0);
    free(msg);
  } else {
    if (!preserve)
      drop_blanks((xmlNodePtr) doc);
    cursor = new_cursor(db, 0, db_add(db, name, doc));
  }
  xmlResetError(&first);
  xmlFreeParserCtxt(ctxt);
  xmlFree(name);
  return cursor;
}

JNIEXPORT jlong NATIVE(BdXMLDBNative, importXML)(JNIEnv *env, jclass c, jlong id, jstring docname,
                                                 jstring dbdocname, jboolean preserve)
{
  xmlChar *file = cstr(env, docname);
  jlong r = import(env, id, (const char *) file, NULL, dbdocname, preserve);
  xmlFree(file);
  return r;
}

JNIEXPORT jlong NATIVE(BdXMLDBNative, importXMLFromBuffer)(JNIEnv *env, jclass c, jlong id, jstring buffer,
                                                           jstring dbdocname, jboolean preserve)
{
  xmlChar *text = cstr(env, buffer);
  jlong r = import(env, id, NULL, text, dbdocname, preserve);
  xmlFree(text);
  return r;
}

JNIEXPORT jlong NATIVE(BdXMLDBNative, lookupDocuments)(JNIEnv *env, jclass c, jlong id)
{
  Db *db = db_of(env, id);
  return db ? new_cursor(db, -1, NULL) : 0;
}

JNIEXPORT jlong NATIVE(BdXMLDBNative, lookupDocument)(JNIEnv *env, jclass c, jlong id, jstring name)
{
  Db *db = db_of(env, id);
  xmlChar *n;
  StoredDoc *sd;
  if (!db)
    return 0;
  n = cstr(env, name);
  sd = db_find(db, n);
  xmlFree(n);
  return sd ? new_cursor(db, 0, sd) : 0;
}

/* Cursor moves. A cursor over all documents has pos -1 (before the first) .. ndocs (after the
   last); a cursor on one document has -1 (before), 0 (on it) or 1 (after). */
static jboolean move_cursor(JNIEnv *env, jlong id, int first, int step)
{
  Handle *h = h_get(env, id, HK_DOCCURSOR);
  DocCursor *dc;
  int n, pos;
  if (!h)
    return JNI_FALSE;
  dc = h->obj;
  n = dc->single ? dc->single->doc != NULL : h->db->ndocs;
  pos = first ? (step > 0 ? 0 : n - 1) : dc->pos + step;
  if (pos > n)
    pos = n;
  if (pos >= 0 && pos < n) {
    dc->pos = pos;
    return JNI_TRUE;
  }
  dc->pos = step > 0 ? n : -1;
  return JNI_FALSE;
}

JNIEXPORT jboolean NATIVE(BdXMLCursorNative, selectFirst)(JNIEnv *env, jclass c, jlong id)
{
  return move_cursor(env, id, 1, 1);
}

JNIEXPORT jboolean NATIVE(BdXMLCursorNative, selectLast)(JNIEnv *env, jclass c, jlong id)
{
  return move_cursor(env, id, 1, -1);
}

JNIEXPORT jboolean NATIVE(BdXMLCursorNative, selectNext)(JNIEnv *env, jclass c, jlong id)
{
  return move_cursor(env, id, 0, 1);
}

JNIEXPORT jboolean NATIVE(BdXMLCursorNative, selectPrevious)(JNIEnv *env, jclass c, jlong id)
{
  return move_cursor(env, id, 0, -1);
}

/* The cursor's current document; NULL (with a BdXMLException when report) when there is none. */
static StoredDoc *current(JNIEnv *env, Handle *h, int report)
{
  DocCursor *dc = h->obj;
  StoredDoc *sd = dc->single ? (dc->pos == 0 && dc->single->doc ? dc->single : NULL)
                : dc->pos >= 0 && dc->pos < h->db->ndocs ? h->db->docs[dc->pos] : NULL;
  if (!sd && report)
    throw_bdxml(env, ERROR_BDXML_NO_OBJECT, "the cursor is on no document");
  return sd;
}

JNIEXPORT jstring NATIVE(BdXMLCursorNative, getName)(JNIEnv *env, jclass c, jlong id, jlong dbID)
{
  Handle *h = h_get(env, id, HK_DOCCURSOR);
  StoredDoc *sd = h ? current(env, h, 1) : NULL;
  return sd ? jstr(env, sd->name) : NULL;
}

JNIEXPORT void NATIVE(BdXMLCursorNative, deleteDocument)(JNIEnv *env, jclass c, jlong id)
{
  Handle *h = h_get(env, id, HK_DOCCURSOR);
  StoredDoc *sd;
  if (!h || !db_check_writable(env, h->db) || !(sd = current(env, h, 1)))
    return;
  db_remove(h->db, sd);
  if (!((DocCursor *) h->obj)->single)
    ((DocCursor *) h->obj)->pos--;    /* selectNext goes on with the document after it */
}

JNIEXPORT jlong NATIVE(BdXMLCursorNative, inspect)(JNIEnv *env, jclass c, jlong id, jint iid)
{
  Handle *h = h_get(env, id, HK_DOCCURSOR);
  StoredDoc *sd = h ? current(env, h, 0) : NULL;
  if (!sd || (iid != OBDARA_IF_DOM_DOCUMENT && iid != OBDARA_IF_XPATH_EVALUATOR))
    return 0;
  return node_handle(h->db, (xmlNodePtr) sd->doc);
}

JNIEXPORT jlong NATIVE(BdXMLCursorNative, getCursor)(JNIEnv *env, jclass c, jlong id)
{
  Handle *h = h_get(env, id, HK_DOCCURSOR);
  StoredDoc *sd = h ? current(env, h, 0) : NULL;
  return sd ? h_new(h->db, HK_BDBECURSOR, sd->doc, NULL, NULL) : 0;
}

JNIEXPORT jint NATIVE(ObdaraUnknownNative, release)(JNIEnv *env, jclass c, jlong id)
{
  return h_release(id);
}

JNIEXPORT jlong NATIVE(ObdaraUnknownNative, queryInterface)(JNIEnv *env, jclass c, jlong id, jint iid)
{
  Handle *h = h_get(env, id, 0);
  int sax = iid == OBDARA_IF_SAX_DECLHANDLER || iid == OBDARA_IF_SAX_LEXICALHANDLER
         || iid == OBDARA_IF_SAX_DTDHANDLER;
  int offered;
  if (!h)
    return 0;
  switch (h->kind) {
  case HK_XMLDB:
    offered = iid == OBDARA_IF_DOM_IMPLEMENTATION;
    break;
  case HK_NODE:
    offered = ((xmlNodePtr) h->obj)->type == XML_DOCUMENT_NODE
              && (iid == OBDARA_IF_DOM_DOCUMENT || iid == OBDARA_IF_XPATH_EVALUATOR);
    break;
  case HK_IMPORTHANDLER:
  case HK_EXPORTHANDLER:
    offered = sax || iid == OBDARA_IF_SAX_CONTENTHANDLER || iid == OBDARA_IF_SAX_ENTITYRESOLVER
              || iid == OBDARA_IF_SAX_IMPORTHANDLER;
    break;
  case HK_DTDDROPHANDLER:
    offered = sax;
    break;
  default:
    offered = 0;
  }
  if (!offered) {
    throw_bdxml(env, ERROR_BDXML_NO_INTERFACE, "the object does not offer that interface");
    return 0;
  }
  h_addref(id);
  return id;
}

/* The natives of the stand-in com.obdara.bdbe.jni.BdbeImpl. */
JNIEXPORT void JNICALL Java_com_obdara_bdbe_jni_BdbeImpl_closeDatabase(JNIEnv *env, jclass c, jlong id)
{
  Handle *h = h_peek(id);
  if (h && h->kind == HK_BDBEDB)
    db_close(h->db);
}

JNIEXPORT jint JNICALL Java_com_obdara_bdbe_jni_BdbeImpl_releaseHandle(JNIEnv *env, jclass c, jlong id)
{
  return h_release(id);
}
