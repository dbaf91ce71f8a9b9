package com.zallador.xtools.common.xmlutil.gui.search;

/**
 * Encapsulates the capability of a GUI or other source to perform text
 * searching.
 * 
 * Text searchable objects provide methods for searching within the text,
 * testing text segments based on the search string and rules provided by the
 * text matcher, and controlling the scrolling or repositioning of the
 * searchable object if the search string is not found within the text.
 * 
 */

public interface TextSearchable {


    /**
     * Searches forward and moves the text selection to the next location where
     * the specified text fragment can be found within the text.
     * 
     * @param searchString text fragment to search for. May not be null.
     * @param textMatcher rules for matching text fragments. May not be null.
     * @return true if the search string was found at a new location, false
     *         otherwise.
     */
    boolean searchNext(String searchString, TextMatcher textMatcher);

    /**
     * Searches backward and moves the text selection to the previous location
     * where the specified text fragment can be found within the text.
     * 
     * @param searchString text fragment to search for. May not be null.
     * @param textMatcher rules for matching text fragments. May not be null.
     * @return true if the search string was found at a new location, false
     *         otherwise.
     */
    boolean searchPrevious(String searchString, TextMatcher textMatcher);

    /**
     * Repositions the current location for the next search.
     * 
     * This method can be used to hoop-jump the search, e.g. by moving to the
     * beginning of the text (like skipping back to page 1 of a document when
     * the text has been searched to the end of a document).
     * 
     * @param toBeginning if true, next search location is set to the beginning
     *            of the text. If false, next search location is set to the text
     *            end.
     */
    void resetPosition(boolean toBeginning);
}
