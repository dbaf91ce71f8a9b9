/*
 * Tests text searching: DefaultTextMatcher's forward and backward matching with and without case,
 * its null-text precondition, and the search dialog's find next and previous over a text area,
 * including wrapping past the end or beginning and the messages it reports. A dialog subclass
 * records the messages instead of showing modal boxes, so the test needs no user input.
 */
package com.zallador.xtools.common.xmlutil.gui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.zallador.common.instrumentation.contract.Precondition;

import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.Test;

public class TextSearchTest {

    @Test
    public void matcherFindsWithAndWithoutCase() {
        DefaultTextMatcher matcher = new DefaultTextMatcher();
        String text = "Needle in hay, NEEDLE";
        // Matching is case-sensitive by default, so "Needle" and "NEEDLE" do not match "needle".
        assertNull(matcher.indexOf(text, "needle"));

        matcher.setCaseSensitive(false);
        TextSegment first = matcher.indexOf(text, "needle");
        assertEquals(0, first.getStartIndex());
        // The end index is the last matched character: "needle" at 0 ends at 5, six characters.
        assertEquals(5, first.getEndIndex());
        // Starting at index 1 skips the hit at 0 and finds "NEEDLE" at 15.
        assertEquals(15, matcher.indexOf(text, "needle", 1).getStartIndex());
        assertEquals(15, matcher.lastIndexOf(text, "needle").getStartIndex());
        // a match must end at or before the start index of a backward search
        assertEquals(0, matcher.lastIndexOf(text, "needle", 20).getStartIndex());
    }

    @Test
    public void failedPreconditionThrowsWithItsMessage() {
        // The precondition check is only expected when assertions are enabled for the matcher, so
        // otherwise the test is skipped rather than failed.
        assumeTrue(Precondition.isEnabled(DefaultTextMatcher.class));
        try {
            new DefaultTextMatcher().indexOf(null, "x");
            fail("null text accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Parameter 'text' must not be null", expected.getMessage());
        }
    }

    /** Collects the messages instead of showing them in a modal box. */
    static class RecordingSearchDialog extends SearchDialog {
        List messages = new ArrayList();

        RecordingSearchDialog() {
            super((Frame) null);
        }

        protected void displayText(String text, String[] args) {
            // Formats with MessageFormat when arguments are given, recording the text the dialog
            // would have shown.
            messages.add(args == null ? text : MessageFormat.format(text, args));
        }
    }

    @Test
    public void dialogFindsNextAndPreviousWrappingAround() {
        JTextArea area = new JTextArea("Find me, find ME");
        RecordingSearchDialog dialog = new RecordingSearchDialog();
        try {
            dialog.setTextSearchable(new JTextComponentTextSearcher(area));
            // The wrap messages are read from the dialog's own resources, so the assertions follow
            // their wording.
            String endPassed = SearchDialog.getStringResource(SearchDialog.MESSAGES, SearchDialog.END_OF_FILE);
            String beginPassed = SearchDialog.getStringResource(SearchDialog.MESSAGES, SearchDialog.BEGIN_OF_FILE);

            // The hit at 9 shows the dialog starts case-sensitive, skipping "Find" at 0; the
            // second findNext wraps past the end to the same hit and records the end message.
            dialog.searchTextField.setText("find");
            dialog.findNext();
            assertEquals(9, area.getSelectionStart());
            dialog.findNext();
            assertEquals(9, area.getSelectionStart());
            assertEquals(Arrays.asList(new String[] {endPassed}), dialog.messages);

            // Turning case off lets "Find" at 0 match: findNext wraps past the end to 0,
            // findPrevious wraps past the beginning to 9, and the last findPrevious reaches 0
            // without wrapping, so two messages.
            dialog.caseSensitiveCheckbox.doClick();
            dialog.messages.clear();
            dialog.findNext();
            assertEquals(0, area.getSelectionStart());
            assertEquals(4, area.getSelectionEnd());
            dialog.findPrevious();
            assertEquals(9, area.getSelectionStart());
            dialog.findPrevious();
            assertEquals(0, area.getSelectionStart());
            assertEquals(Arrays.asList(new String[] {endPassed, beginPassed}), dialog.messages);

            dialog.messages.clear();
            dialog.searchTextField.setText("lost");
            // "lost" does not occur: the dialog wraps once, recording the end message, then
            // reports a not-found message naming the search text.
            dialog.findNext();
            assertEquals(2, dialog.messages.size());
            assertEquals(endPassed, dialog.messages.get(0));
            assertTrue(((String) dialog.messages.get(1)).indexOf("lost") >= 0);
        } finally {
            dialog.dispose();
        }
    }
}
