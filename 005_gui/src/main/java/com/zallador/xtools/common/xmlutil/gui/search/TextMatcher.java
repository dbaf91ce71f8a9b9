package com.zallador.xtools.common.xmlutil.gui.search;

/**
 * Specification of text searching functions.
 * 
 * This interface isolates the functionality of carrying out the "find next"
 * (forward searching) and "find previous" (backward searching). Note,
 * however, that the interpretation of the match results (e.g. advancing the
 * cursor after a forward search) is not under the control of this interface.
 * 
 */

public interface TextMatcher {


    /**
     * Searches forward (from the start of the text) for the next location where
     * the specified text fragment can be found within the specified larger text
     * fragment.
     * 
     * @param text Text within which forward search is carried out. May not be
     *            null.
     * @param searchString Fragment to search for. May not be null.
     * @return Text segment, including start and end indexes, or null if no
     *         match found.
     */
    TextSegment indexOf(String text, String searchString);

    /**
     * Searches forward (from the specified index within the text) for the next
     * location where the specified text fragment can be found within the
     * specified text, starting from the given index value.
     * 
     * @param text Text within which forward search is carried out. May not be
     *            null.
     * @param searchString Fragment to search for. May not be null.
     * @param startIndex Index within text to begin searching.
     * @return Text segment, including start and end indexes, or null if no
     *         match found.
     */
    TextSegment indexOf(String text, String searchString, int startIndex);

    /**
     * Searches backward (from the end of the text) for the previous location
     * where the specified text fragment can be found within the specified
     * larger text fragment.
     * 
     * @param text Text within which backward search is carried out. May not be
     *            null.
     * @param searchString Fragment to search for. May not be null.
     * @return Text segment, including start and end indexes, or null if no
     *         match found.
     */
    TextSegment lastIndexOf(String text, String searchString);

    /**
     * Searches backward (from the specified index within the text) for the
     * previous location where the specified text fragment can be found within
     * the specified text, starting from the given index value.
     * 
     * @param text Text within which backward search is carried out. May not be
     *            null.
     * @param searchString Fragment to search for. May not be null.
     * @param startIndex Index within text to begin searching. This is the
     *            location of the caret; if a selection is present, the end of
     *            the selection may make more sense than the start of the
     *            selection in some cases.
     * @return Text segment, including start and end indexes, or null if no
     *         match found.
     */
    TextSegment lastIndexOf(String text, String searchString, int startIndex);
}
