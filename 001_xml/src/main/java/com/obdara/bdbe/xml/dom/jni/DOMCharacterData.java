/*
 * Base DOM CharacterData behaviour for nodes whose character data lives in native storage, here
 * used by comment nodes. Each method takes the database lock, checks the handle, and forwards the
 * node handle plus plain offsets, counts and strings to a static native function; string results
 * also pass the database handle. Offsets and counts are not range-checked in Java, so bad values
 * reach the native functions, which declare DOMException.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

class DOMCharacterData extends DOMNode implements CharacterData {
    private static native void appendData(long cID, String data) throws
        DOMException;

    public void appendData(String data) throws DOMException {
        synchronized (db) {
            checkNotReleased();
            // The explicit check raises NullPointerException in Java before a null string reaches
            // the native call; insertData and replaceData do the same.
            if (data == null) {
                throw new NullPointerException();
            }
            appendData(cObjectID, data);
        }
    }

    /**
     * offset and count go to native code unchanged; under the DOM contract deleteData(2, 3) on
     * "abcdef" leaves "abf", and a range error comes back as DOMException.
     */
    public void deleteData(int offset, int count) throws DOMException {
        synchronized (db) {
            checkNotReleased();
            deleteData(cObjectID, offset, count);
        }
    }

    private static native void deleteData(long cID, int offset, int count) throws
        DOMException;

    public String getData() throws DOMException {
        synchronized (db) {
            checkNotReleased();
            return getData(cObjectID, ((JNIObject)db).cObjectID);
        }
    }

    private static native String getData(long cID, long dbID) throws DOMException;

    public int getLength() {
        synchronized (db) {
            checkNotReleased();
            return getLength(cObjectID);
        }
    }

    private static native int getLength(long cID);

    public void insertData(int offset, String data) throws DOMException {
        synchronized (db) {
            checkNotReleased();
            if (data == null) {
                throw new NullPointerException();
            }
            insertData(cObjectID, offset, data);
        }
    }

    private static native void insertData(long cID, int offset, String data) throws
        DOMException;

    public void replaceData(int offset, int count, String data) throws
        DOMException {
        synchronized (db) {
            checkNotReleased();
            if (data == null) {
                throw new NullPointerException();
            }
            replaceData(cObjectID, offset, count, data);
        }
    }

    private static native void replaceData(long cID, int offset, int count,
                                           String data) throws DOMException;

    private static native void setData(long cID, String data) throws DOMException;

    public void setData(String data) throws DOMException {
        synchronized (db) {
            checkNotReleased();
            setData(cObjectID, data);
        }
    }

    /**
     * Under the DOM contract substringData(1, 2) on "hello" returns "el"; the string comes from
     * the native side, which also receives the database handle.
     */
    public String substringData(int offset, int count) throws DOMException {
        synchronized (db) {
            checkNotReleased();
            return substringData(cObjectID, offset, count,
                                 ((JNIObject)db).cObjectID);
        }
    }

    private static native String substringData(long cID, int offset, int count,
                                               long dbID) throws DOMException;

    /**
     * Package-private; subclasses pass the native handle and the database whose lock they use.
     */
    DOMCharacterData(long cID, BdbeDB database) {
        super(cID, database);
    }
}
