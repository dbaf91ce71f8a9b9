/*
 * Stand-in for the XML database engine's native library (libbdjxml): a database and its file.
 * The file is plain XML:
 *   <bdxml-database tracked="0|1"><dtd>DOCTYPE text</dtd><document name="N">serialised document</document>...</bdxml-database>
 * Stored documents are parsed again with their entity references kept.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "bdjxml.h"

#define FILE_ROOT "bdxml-database"
#define DTD_ROOT "bdxml-dtd-root"   /* root element parsed after the DOCTYPE text, then dropped */

Db *db_of(JNIEnv *env, jlong id)
{
  Handle *h = h_get(env, id, 0);
  if (h && h->kind != HK_XMLDB && h->kind != HK_BDBEDB) {
    throw_class(env, "java/lang/IllegalStateException", "stale handle");
    return NULL;
  }
  return h ? h->db : NULL;
}

StoredDoc *db_find(Db *db, const xmlChar *name)
{
  int i;
  for (i = 0; i < db->ndocs; i++)
    if (xmlStrEqual(db->docs[i]->name, name))
      return db->docs[i];
  return NULL;
}

StoredDoc *db_add(Db *db, const xmlChar *name, xmlDocPtr doc)
{
  StoredDoc *sd = malloc(sizeof *sd);
  if (db->ndocs == db->capdocs) {
    db->capdocs = db->capdocs ? 2 * db->capdocs : 16;
    db->docs = realloc(db->docs, db->capdocs * sizeof *db->docs);
  }
  sd->name = xmlStrdup(name);
  sd->doc = doc;
  doc->_private = db;
  db->docs[db->ndocs++] = sd;
  db->dirty = 1;
  return sd;
}

static void keep_removed(Db *db, StoredDoc *sd)
{
  if (db->nremoved == db->capremoved) {
    db->capremoved = db->capremoved ? 2 * db->capremoved : 16;
    db->removed = realloc(db->removed, db->capremoved * sizeof *db->removed);
  }
  db_bury(db, sd->doc);
  sd->doc = NULL;
  db->removed[db->nremoved++] = sd;
}

void db_remove(Db *db, StoredDoc *sd)
{
  int i;
  for (i = 0; i < db->ndocs && db->docs[i] != sd; i++)
    ;
  if (i == db->ndocs)
    return;
  memmove(db->docs + i, db->docs + i + 1, (db->ndocs - i - 1) * sizeof *db->docs);
  db->ndocs--;
  keep_removed(db, sd);
  db->dirty = 1;
}

void db_bury(Db *db, xmlDocPtr doc)
{
  if (!doc)
    return;
  if (db->ngrave == db->capgrave) {
    db->capgrave = db->capgrave ? 2 * db->capgrave : 16;
    db->graveyard = realloc(db->graveyard, db->capgrave * sizeof *db->graveyard);
  }
  db->graveyard[db->ngrave++] = doc;
}

int db_check_writable(JNIEnv *env, Db *db)
{
  if (db->readOnly || (db->txActive && db->txReadOnly)) {
    throw_bdxml(env, ERROR_BDXML_READ_ONLY, "the database is read-only");
    return 0;
  }
  return 1;
}

xmlChar *db_serialize(Db *db)
{
  xmlDocPtr out = xmlNewDoc(BAD_CAST "1.0");
  xmlNodePtr root = xmlNewDocNode(out, NULL, BAD_CAST FILE_ROOT, NULL), n;
  xmlChar *text;
  int i, len;
  xmlDocSetRootElement(out, root);
  xmlSetProp(root, BAD_CAST "tracked", BAD_CAST (db->tracked ? "1" : "0"));
  if (db->dtdDoc && db->dtdDoc->intSubset) {
    xmlBufferPtr b = xmlBufferCreate();
    xmlNodeDump(b, db->dtdDoc, (xmlNodePtr) db->dtdDoc->intSubset, 0, 0);
    xmlNewTextChild(root, NULL, BAD_CAST "dtd", xmlBufferContent(b));
    xmlBufferFree(b);
  }
  for (i = 0; i < db->ndocs; i++) {
    xmlDocDumpMemoryEnc(db->docs[i]->doc, &text, &len, "UTF-8");
    n = xmlNewTextChild(root, NULL, BAD_CAST "document", text);
    xmlSetProp(n, BAD_CAST "name", db->docs[i]->name);
    xmlFree(text);
  }
  xmlDocDumpMemoryEnc(out, &text, &len, "UTF-8");
  xmlFreeDoc(out);
  return text;
}

static xmlDocPtr parse_text(const xmlChar *text)
{
  return xmlReadMemory((const char *) text, xmlStrlen(text), NULL, "UTF-8",
                       PARSE_OPTIONS | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
}

static int is_element(xmlNodePtr n, const char *name)
{
  return n->type == XML_ELEMENT_NODE && xmlStrEqual(n->name, BAD_CAST name);
}

int db_load_text(Db *db, const xmlChar *text)
{
  xmlDocPtr file = parse_text(text), dtdDoc = NULL, *docs = NULL;
  xmlChar **names = NULL, *tracked = NULL;
  xmlNodePtr root = file ? xmlDocGetRootElement(file) : NULL, n;
  int ok = root && is_element(root, FILE_ROOT), nd = 0, i, dirty = db->dirty;

  for (n = ok ? root->children : NULL; n && ok; n = n->next) {
    xmlChar *content = xmlNodeGetContent(n);
    if (is_element(n, "dtd") && !dtdDoc) {
      xmlChar *t = xmlStrcat(xmlStrdup(content), BAD_CAST "<" DTD_ROOT "/>");
      xmlNodePtr r;
      dtdDoc = parse_text(t);
      xmlFree(t);
      if ((ok = dtdDoc && dtdDoc->intSubset) && (r = xmlDocGetRootElement(dtdDoc))) {
        xmlUnlinkNode(r);
        xmlFreeNode(r);
      }
    } else if (is_element(n, "document")) {
      docs = realloc(docs, (nd + 1) * sizeof *docs);
      names = realloc(names, (nd + 1) * sizeof *names);
      names[nd] = xmlGetProp(n, BAD_CAST "name");
      docs[nd] = parse_text(content);
      ok = names[nd] && docs[nd];
      nd++;
    }
    xmlFree(content);
  }
  if (ok) {
    tracked = xmlGetProp(root, BAD_CAST "tracked");
    db->tracked = tracked && xmlStrEqual(tracked, BAD_CAST "1");
    xmlFree(tracked);
    while (db->ndocs)
      keep_removed(db, db->docs[--db->ndocs]);
    for (i = 0; i < nd; i++)
      db_add(db, names[i], docs[i]);
    db->dirty = dirty;
    db_bury(db, db->dtdDoc);
    db->dtdDoc = dtdDoc;
    if (dtdDoc)
      dtdDoc->_private = db;
  } else {
    for (i = 0; i < nd; i++)
      xmlFreeDoc(docs[i]);
    xmlFreeDoc(dtdDoc);
  }
  for (i = 0; i < nd; i++)
    xmlFree(names[i]);
  free(names);
  free(docs);
  xmlFreeDoc(file);
  return ok;
}

int db_save(JNIEnv *env, Db *db)
{
  xmlChar *text = db_serialize(db);
  FILE *f;
  int ok;
  ok = (f = fopen(db->path, "wb")) != NULL;    /* in place: the file keeps its lock (xmldb.c) */
  if (ok) {
    ok = fwrite(text, 1, xmlStrlen(text), f) == (size_t) xmlStrlen(text);
    ok = fclose(f) == 0 && ok;
  }
  if (ok)
    db->dirty = 0;
  else if (env)
    throw_bdxml(env, 0, "cannot write the database file");
  else
    fprintf(stderr, "bdjxml: cannot write the database file %s\n", db->path);
  xmlFree(text);
  return ok;
}

void db_close(Db *db)
{
  int i;
  if (db->dirty && !db->readOnly)
    db_save(NULL, db);
  h_invalidate_db(db);
  for (i = 0; i < db->ndocs; i++) {
    xmlFreeDoc(db->docs[i]->doc);
    xmlFree(db->docs[i]->name);
    free(db->docs[i]);
  }
  for (i = 0; i < db->nremoved; i++) {
    xmlFree(db->removed[i]->name);
    free(db->removed[i]);
  }
  for (i = 0; i < db->ngrave; i++)
    xmlFreeDoc(db->graveyard[i]);
  xmlFreeDoc(db->dtdDoc);
  free(db->docs);
  free(db->removed);
  free(db->graveyard);
  xmlFree(db->txSnapshot);
  if (db->lock >= 0)
    close(db->lock);
  free(db->path);
  free(db);
}

void drop_blanks(xmlNodePtr node)
{
  xmlNodePtr n = node->children, next;
  for (; n; n = next) {
    next = n->next;
    if (n->type == XML_TEXT_NODE && xmlIsBlankNode(n)) {
      xmlUnlinkNode(n);
      xmlFreeNode(n);
    } else if (n->type == XML_ELEMENT_NODE)
      drop_blanks(n);
  }
}

static void link_refs(xmlDocPtr doc, xmlNodePtr n);

/* Gives an entity its replacement text parsed as children, as libxml2's parser does at the first
   reference. */
void entity_children(xmlDocPtr doc, xmlEntityPtr ent)
{
  xmlNodePtr list = NULL, c;
  if (ent == NULL || ent->etype != XML_INTERNAL_GENERAL_ENTITY || ent->children != NULL
      || xmlParseBalancedChunkMemory(doc, NULL, NULL, 0, ent->content, &list) != 0) {
    xmlFreeNodeList(list);
    return;
  }
  ent->children = list;
  ent->owner = 1;
  for (c = list; c != NULL; c = c->next) {
    c->parent = (xmlNodePtr) ent;
    ent->last = c;
  }
  link_refs(doc, list);
}

/* Entity references in replacement text parsed so point at their entity, as in a parsed document
   (xmlParseBalancedChunkMemory leaves them unlinked). */
static void link_refs(xmlDocPtr doc, xmlNodePtr n)
{
  xmlEntityPtr ent;
  for (; n != NULL; n = n->next)
    if (n->type == XML_ENTITY_REF_NODE && n->children == NULL
        && (ent = xmlGetDocEntity(doc, n->name)) != NULL) {
      entity_children(doc, ent);
      n->children = n->last = (xmlNodePtr) ent;
      n->content = ent->content;
    } else if (n->type == XML_ELEMENT_NODE)
      link_refs(doc, n->children);
}
