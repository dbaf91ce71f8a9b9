package com.zallador.xtools.common.xmlutil.gui.search;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

/**
 * If you want to enhance the text matcher of this search dialog, create a
 * sub-class of this one and overwrite the methods. You can also create an
 * independent class that implements the TextMatcher interface.
 * 
 */
public class DefaultTextMatcher implements TextMatcher {

    private static final boolean PRE_CHECK = Precondition.isEnabled(DefaultTextMatcher.class);

    private static final boolean POST_CHECK = Postcondition.isEnabled(DefaultTextMatcher.class);

    protected boolean caseSensitive = true;

    /**
     * Returns whether this text matcher is case sensitive or not. This matcher
     * is case sensitive as default.
     * 
     * @return True if match is case sensitive, False otherwise.
     * @see #setCaseSensitive(boolean) setCaseSensitive(boolean)
     */
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    /**
     * Sets whether this matcher should be case sensitive or not. This matcher
     * is case sensitive as default.
     * 
     * @param caseSensitive True to make this matcher case sensitive, False
     *            otherwise.
     * @see #isCaseSensitive() isCaseSensitive()
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }


    /**
     * Forward search over the whole text, starting at index 0.
     */
    public TextSegment indexOf(String text, String searchString) {
        return indexOf(text, searchString, 0);
    }


    public TextSegment indexOf(String text,
                               String searchString,
                               int fromIndex) {
        if (PRE_CHECK) {
            Precondition.check("Parameter 'text' must not be null", text != null);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'searchString' must not be null", searchString != null);
        }

        TextSegment textSegment = null;

        // Case-insensitive mode lowercases both strings, so the returned segment holds the
        // lowercased copy, not the caller's text.
        String queriedText = text;
        String queriedString = searchString;
        if (!(isCaseSensitive())) {
            queriedText = queriedText.toLowerCase();
            queriedString = queriedString.toLowerCase();
        }

        // A fromIndex past the end simply finds nothing; a negative one searches from the start.
        int matchIndex = queriedText.indexOf(queriedString, fromIndex);
        if (matchIndex >= 0) {
            int startIndex = matchIndex;
            // The end index is inclusive: a 3-character match at 4 yields start 4, end 6. An empty
            // search string gives end = start - 1, which fails the TextSegment precondition when
            // checks are enabled.
            int endIndex = (matchIndex + queriedString.length()) - 1;
            textSegment = new TextSegment(queriedText, startIndex, endIndex);
        }

        return textSegment;
    }


    /**
     * A null text still reaches the three-argument form, whose precondition rejects it when checks
     * are enabled.
     */
    public TextSegment lastIndexOf(String text, String searchString) {

        // Search backward from the end of the text.
        return lastIndexOf(text, searchString, text == null ? 0 : text.length());
    }


    public TextSegment lastIndexOf(String text,
                                   String searchString,
                                   int fromIndex) {
        if (PRE_CHECK) {
            Precondition.check("Parameter 'text' must not be null", text != null);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'searchString' must not be null", searchString != null);
        }

        TextSegment textSegment = null;

        String queriedText = text;
        String queriedString = searchString;
        if (!(isCaseSensitive())) {
            queriedText = queriedText.toLowerCase();
            queriedString = queriedString.toLowerCase();
        }

        // Only characters before fromIndex are searched, so a match must end at or before
        // fromIndex. For "abcabc" with "abc" and fromIndex 5, the match is at 0, because the match
        // at 3 would end at 6. A fromIndex outside 0 to the text length makes substring throw.
        int matchIndex =
                queriedText.substring(0, fromIndex).lastIndexOf(queriedString);
        if (matchIndex >= 0) {
            int startIndex = matchIndex;
            // The end index is inclusive, the same as in indexOf.
            int endIndex = (startIndex + queriedString.length()) - 1;
            textSegment = new TextSegment(queriedText, startIndex, endIndex);
        }

        return textSegment;
    }
}
