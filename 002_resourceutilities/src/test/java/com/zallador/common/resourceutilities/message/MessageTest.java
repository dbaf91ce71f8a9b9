/*
 * Tests message bundles and message codes: an XML message bundle exposes, for each message id,
 * entries under the id and under fixed suffixes for help id, text, title, explanation and action,
 * and MessageCode splits a code into product, component, severity and number, rebuilds it and
 * rejects malformed ones.
 */
package com.zallador.common.resourceutilities.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class MessageTest {

    @Test
    public void messageBundleKeysComeFromMessageInfo() {
        ResourceBundle bundle = XMLMessageResourceBundle.getBundle(
            "com.zallador.common.resourceutilities.messages", Locale.ENGLISH, (ClassLoader) null);
        String id = "XTLDBE0001";
        assertEquals(id, bundle.getString(id + MessageConstants.HELP_ID_SUFFIX));
        // The bare id key yields the message text prefixed by the id and a space.
        assertEquals(id + " The file cannot be opened.", bundle.getString(id));
        assertEquals("Open failed", bundle.getString(id + MessageConstants.TITLE_SUFFIX));
        assertEquals("Why", bundle.getString(id + MessageConstants.EXPLANATION_TITLE_SUFFIX));
        assertEquals("It is locked.", bundle.getString(id + MessageConstants.EXPLANATION_SUFFIX));
        assertEquals("What to do", bundle.getString(id + MessageConstants.ACTION_TITLE_SUFFIX));
        assertEquals("Close the other program.", bundle.getString(id + MessageConstants.ACTION_SUFFIX));
    }

    @Test
    public void codeIsParsedIntoItsParts() {
        // "XTLDBE0001" splits as product "XTL", component "DB", severity letter E for ERROR and
        // number "0001"; the four-part constructor must build an equal code, and toString joins
        // the parts back.
        MessageCode code = new MessageCode("XTLDBE0001");
        assertEquals("XTL", code.getProductIdentifier());
        assertEquals("DB", code.getComponentIdentifier());
        assertEquals(MessageCode.Severity.ERROR, code.getSeverity());
        assertEquals("0001", code.getNumber());
        assertEquals(code, new MessageCode("XTL", "DB", MessageCode.Severity.ERROR, "0001"));
        assertEquals("XTLDBE0001", code.toString());
    }

    @Test
    public void badCodesAreRejected() {
        // Each code breaks one rule: a number one digit short, severity letter X, a digit in the
        // product, a lower-case component, a letter in the number.
        String[] bad = { "XTLDBE001", "XTLDBX0001", "XT1DBE0001", "XTLdbE0001", "XTLDBE00A1" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new MessageCode(bad[i]);
                fail("accepted " + bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
