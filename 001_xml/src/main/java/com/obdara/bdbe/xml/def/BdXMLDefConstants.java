/*
 * Static string names used by the XML store for record classes, their attributes, node labels and
 * indexes. Class names are upper case; labels start with '#' and, for CDATA, comment, document,
 * fragment and text, equal the DOM nodeName values for those node kinds. Attribute strings carry
 * the same names as the numbered fields in the sibling attribute classes. The fields are static
 * but not final, so assigning one changes it for every reader in the process.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLDefConstants {
    public static String CDATACLASSNAME = "CDATA";
    public static String CDATALABELNAME = "#cdata-section";
    public static String CHARACTERSCLASSNAME = "CHARACTERS";
    public static String CHARACTERSATTRIBUTECONTENT = "Content";
    public static String COMMENTCLASSNAME = "COMMENT";
    public static String COMMENTLABELNAME = "#comment";
    public static String COMMENTATTRIBUTEDATA = "CommentData";
    public static String DOCUMENTCLASSNAME = "DOCUMENT";
    public static String DOCUMENTLABELNAME = "#document";
    public static String DOCUMENTATTRIBUTEVERSION = "Version";
    public static String DOCUMENTATTRIBUTESTANDALONE = "Standalone";
    /**
     * "Name", "PublicId" and "SystemId" are the same strings for document, doctype, entity and
     * notation, so an attribute string alone does not identify its class; it must be read together
     * with the class name.
     */
    public static String DOCUMENTATTRIBUTENAME = "Name";
    public static String DOCUMENTNAMEINDEX = "DOCUMENTNAMEINDEX";
    public static String DOCTYPECLASSNAME = "DOCTYPE";
    /**
     * DOM itself gives a doctype node its doctype name as nodeName, so "#doctype" is a label of
     * this store, not a DOM value.
     */
    public static String DOCTYPELABELNAME = "#doctype";
    public static String DOCTYPEATTRIBUTENAME = "Name";
    public static String DOCTYPEATTRIBUTESYSTEMID = "SystemId";
    public static String DOCTYPEATTRIBUTEPUBLICID = "PublicId";
    public static String DOCUMENTFRAGMENTCLASSNAME = "DOCUMENTFRAGMENT";
    public static String DOCUMENTFRAGMENTLABELNAME = "#document-fragment";
    public static String ELEMENTCLASSNAME = "ELEMENT";
    public static String ELEMENTATTRIBUTENAMESPACE = "NamespaceId";
    public static String ELEMENTATTRIBUTEPREFIX = "Prefix";
    public static String ELEMENTATTRIBUTEXMLNSDEF = "XmlnsDef";
    public static String ELEMENTINDEXNAMESPACE = "ELEMENTINDEXNS";
    public static String ENTITYCLASSNAME = "ENTITY";
    public static String ENTITYATTRIBUTEPUBLICID = "PublicId";
    public static String ENTITYATTRIBUTESYSTEMID = "SystemId";
    public static String ENTITYATTRIBUTENOTATIONNAME = "NotationName";
    public static String ENTITYREFCLASSNAME = "ENTITYREF";
    public static String ENTITYREFATTRIBUTEENTITYOID = "EntityOID";
    public static String NAMESPACEMAPCLASSNAME = "NAMESPACEMAP";
    public static String NAMESPACEMAPATTRIBUTEURI = "URI";
    public static String NAMESPACEMAPATTRIBUTEREFERENCECOUNT = "ReferenceCount";
    public static String NAMESPACEMAPINDEX = "NAMESPACEMAP_INDEX";
    public static String NOTATIONCLASSNAME = "NOTATION";
    public static String NOTATIONATTRIBUTEPUBLICID = "PublicId";
    public static String NOTATIONATTRIBUTESYSTEMID = "SystemId";
    public static String PICLASSNAME = "PI";
    public static String PIATTRIBUTEDATA = "Data";
    public static String STRINGCLASSNAME = "STRING";
    public static String STRINGLABELNAME = "#text";
    public static String XPATHNODECLASSNAME = "XPATHNODE";
    public static String XPATHNODEATTRIBUTEISINTEXTSEQUENCE = "IsInTextSequence";

    private BdXMLDefConstants() {
    }
}
