/*
 * Holds the text a match was found in, plus the match's first and last character positions, both
 * inclusive; matchers create it and searchers read the indices to set a selection, adding one to
 * the end index.
 */
package com.zallador.xtools.common.xmlutil.gui.search;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

/**
 * Encapsulates text along with start and end indices.
 */

public class TextSegment {

    private static final boolean PRE_CHECK = Precondition.isEnabled(TextSegment.class);

    private static final boolean POST_CHECK = Postcondition.isEnabled(TextSegment.class);

    /**
     * When matching ignores case, this is the lower-cased copy of the searched text, not the
     * original.
     */
    protected String text = null;
    protected int startIndex = -1;
    protected int endIndex = -1;


    /**
     * Constructor.
     * 
     * @param text text
     * @param startIndex start index
     * @param endIndex end index
     */
    public TextSegment(String text, int startIndex, int endIndex) {
        // These checks run only when contracts are enabled for this class; otherwise any values
        // are stored as given.
        if (PRE_CHECK) {
            Precondition.check("Parameter 'text' must not be null", text != null);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'startIndex' must be >= 0", startIndex >= 0);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'startIndex' must be less than text.length()", startIndex < text.length());
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'endIndex' must be >= 0", endIndex >= 0);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'endIndex' must be less than text.length()", endIndex < text.length());
        }

        this.text = text;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Get text.
     * 
     * @return text
     */
    public String getText() {
        if (POST_CHECK) {
            Postcondition.check("Return value must not be null", this.text != null);
        }
        return this.text;
    }

    /**
     * Get start index.
     * 
     * @return startIndex
     */
    public int getStartIndex() {
        return this.startIndex;
    }

    /**
     * Get end index.
     * 
     * @return endIndex
     */
    public int getEndIndex() {
        // Inclusive: a two-character match at 3 gives start 3 and end 4, so a caller's exclusive
        // selection end is 5.
        return this.endIndex;
    }
}
