package com.zallador.xtools.common.xmlutil.gui.search;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

import javax.swing.text.JTextComponent;

/**
 * Searches in text component.
 * 
 * This class encapsulates a text component and provides methods to search
 * the underlying text component with a given text matcher.
 * 
 */
public class JTextComponentTextSearcher implements TextSearchable {

    private static final boolean PRE_CHECK = Precondition.isEnabled(JTextComponentTextSearcher.class);

    private static final boolean POST_CHECK = Postcondition.isEnabled(JTextComponentTextSearcher.class);

    protected JTextComponent textComponent = null;


    /**
     * Creates a new searcher that operates on the given text component.
     * 
     * @param textComponent Component on which to carry out the search.
     */
    public JTextComponentTextSearcher(JTextComponent textComponent) {
        if (PRE_CHECK) {
            Precondition.check("Parameter 'textComponent' must not be null", textComponent != null);
        }

        this.textComponent = textComponent;
    }

    public boolean searchNext(String searchString, TextMatcher textMatcher) {
        if (PRE_CHECK) {
            Precondition.check("Parameter 'searchString' must not be null", searchString != null);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'matcher' must not be null", textMatcher != null);
        }

        // Get text and current cursor location.
        String text = textComponent.getText();
        // The search starts at the caret. After a previous hit the caret sits at the selection
        // end, so the same match is not found again.
        int startIndex = this.textComponent.getCaret().getDot();

        // Attempt to find next occurrence of search string.
        TextSegment textSegment =
                textMatcher.indexOf(text, searchString, startIndex);

        if (textSegment != null) {
            int searchStart = textSegment.getStartIndex();
            // TextSegment stores an inclusive end, but Swing selection ends are exclusive, so 1 is
            // added.
            int searchEnd = textSegment.getEndIndex() + 1;
            this.textComponent.setSelectionStart(searchStart);
            this.textComponent.setSelectionEnd(searchEnd);
        } else {
            // On a miss the caret collapses to the end of the text.
            this.textComponent.setSelectionStart(text.length());
            this.textComponent.setSelectionEnd(text.length());
        }

        return textSegment != null;
    }

    public boolean searchPrevious(String searchString, TextMatcher textMatcher) {
        if (PRE_CHECK) {
            Precondition.check("Parameter 'searchString' must not be null", searchString != null);
        }
        if (PRE_CHECK) {
            Precondition.check("Parameter 'matcher' must not be null", textMatcher != null);
        }

        // Get text and current cursor location.
        String text = this.textComponent.getText();
        // After a forward hit the caret is at the exclusive end of the selected match.
        int startIndex = this.textComponent.getCaret().getDot();

        // Back up one position if any results are selected (i.e. cursor
        // is in the middle or at the end of a highlighted results).
        int selectionSize = textComponent.getSelectionEnd() -
                textComponent.getSelectionStart();

        // With a selection present, moving back one character cuts the current match short, so the
        // backward search, which needs a match to end at or before the start index, skips it.
        if (selectionSize > 0) {

            if (startIndex > 0) {
                startIndex--;
            }
        }

        // Attempt to find previous occurrence of search string.
        TextSegment textSegment =
                textMatcher.lastIndexOf(text, searchString, startIndex);

        if (textSegment != null) {
            int searchStart = textSegment.getStartIndex();
            int searchEnd = textSegment.getEndIndex() + 1;
            this.textComponent.setSelectionStart(searchStart);
            this.textComponent.setSelectionEnd(searchEnd);
        } else {
            // A miss also moves the caret to the end of the text, the same as searchNext. A
            // following backward search therefore scans the whole text.
            this.textComponent.setSelectionStart(text.length());
            this.textComponent.setSelectionEnd(text.length());
        }

        return textSegment != null;
    }


    public void resetPosition(boolean start) {

        // Setting the start and then the end to the same value collapses any selection, and the
        // caret lands at that position.
        if (start) {
            this.textComponent.setSelectionStart(0);
            this.textComponent.setSelectionEnd(0);
        } else {
            String text = this.textComponent.getText();
            this.textComponent.setSelectionStart(text.length());
            this.textComponent.setSelectionEnd(text.length());
        }
    }
}
