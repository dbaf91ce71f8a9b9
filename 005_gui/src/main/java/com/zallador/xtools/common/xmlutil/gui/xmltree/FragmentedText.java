package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class <code>FragmentedText</code> is a list of <code>Fragment</code>. It contains
 * the text of a hierarchical text component, fpr example the  <code>TreeNode</code>s in
 * the xml tree.
 * <P>
 * It supports your basic list/vector/Array functions and some more mostly for convenience:
 * <DL>
 *   <DD>You can add a Fragment using add</DD>
 *   <DD>You can insert a Fragment using add</DD>
 *   <DD>You can remove a Fragment using remove</DD>
 *   <DD>You can get the size using length</DD>
 *   <DD>You can clear the fragmenteg text using clear</DD>
 *   <DD>You can get the plain text using getText</DD>
 * </DL>
 * You get the size or dimension using the <code>Fragment</code>s getSize() function.
 */
public class FragmentedText {
  /**
   * The order of fragments is the order of the text; indexes follow List rules and throw when out
   * of range.
   */
  List fragmentList = new ArrayList();

  /**
   * Add the Fragment to the list.
   *
   * @param f a Fragment
   */
  public void add(Fragment f) {
    fragmentList.add(f);
  }

  /**
   * Insert given Fragment f in to list at position i.
   *
   * @param index an int
   * @param f a Fragment
   */
  public void add(int index, Fragment f) {
    fragmentList.add(index, f);
  }

  /**
   * Remove Fragment at given position index.
   *
   * @param index an int
   */
  public void remove(int index) {
    fragmentList.remove(index);
  }

  /**
   * Return Fragment at given position i.
   *
   * @param i the index
   * @return a Fragment
   */
  public Fragment get(int i) {
    return (Fragment) fragmentList.get(i);
  }

  /**
   * Return the length of the fragmented text.
   *
   * @return an int
   */
  public int length() {
    return fragmentList.size();
  }

  /**
   * Remove all Fragments from the fragmented text.
   */
  public void clear() {
    fragmentList.clear();
  }

  /**
   * Return the text of the fragmented text.
   *
   * @return the text
   */
  public String getText() {
    StringBuffer sb = new StringBuffer();
    Fragment f = null;
    for (Iterator i = fragmentList.iterator(); i.hasNext(); ) {
      f = (Fragment) i.next();
      sb.append(f.getText());
    }
    return sb.toString();
  }

  /**
   * Returns a <code>String</code> representation of the fragmented text.
   */
  public String toString() {
    return fragmentList.toString();
  }
}
