package com.obvalin.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static EditText field(Context context, String text) {
        EditText editText = new EditText(context);
        editText.setText(text);
        return editText;
    }

    @Test
    public void emailPhoneUrlAndNumberChecks() {
        assertTrue(Utils.isEmailValid("agent.one@example.com"));
        // An address needs a domain after @ and no spaces. null gives false rather than an
        // exception.
        assertFalse(Utils.isEmailValid("agent.one@"));
        assertFalse(Utils.isEmailValid("agent one@example.com"));
        assertFalse(Utils.isEmailValid(null));

        // Phone numbers may carry +, spaces, brackets and dashes; 11 digits pass, while 5 or 16
        // digits fail, and so do letters.
        assertTrue(Utils.isValidPhoneNumber("+1 (555) 010-0199"));
        assertTrue(Utils.isValidPhoneNumber("15550100199"));
        assertFalse(Utils.isValidPhoneNumber("12345"));
        assertFalse(Utils.isValidPhoneNumber("1234567890123456"));
        assertFalse(Utils.isValidPhoneNumber("555-CALL-NOW"));

        assertTrue(Utils.isUrlValid("https://example.com/track?id=4"));
        assertFalse(Utils.isUrlValid("not a link"));
        assertTrue(Utils.isNumeric("-12.5"));
        assertFalse(Utils.isNumeric("12a"));
    }

    @Test
    public void blankFieldsStopTheFormAndShowAnError() {
        Context context = RuntimeEnvironment.getApplication();
        EditText name = field(context, "Ana Maria Lopez"), email = field(context, "   ");
        // areEmpty is true when a field holds only spaces and sets Required on that field alone;
        // with only the filled field it is false.
        assertTrue(Utils.areEmpty(name, email));
        assertNull(name.getError());
        assertEquals("Required", email.getError().toString());
        assertFalse(Utils.areEmpty(name));

        EditText password = field(context, "");
        // The two-argument isEmpty puts the given message as the field's error. The String form
        // treats a lone space as empty.
        assertTrue(Utils.isEmpty(password, "Please enter password"));
        assertEquals("Please enter password", password.getError().toString());
        assertFalse(Utils.isEmpty(name, "unused"));
        assertTrue(Utils.isEmpty(" "));

        // The typed text is kept as it is; the profile splits the name at its first space.
        assertEquals("abc  ", Utils.get(field(context, "abc  ")));
        // splitViaFirstCharacter splits once at the first space, so the rest keeps its inner
        // space; with no space it returns one element.
        assertArrayEquals(new String[]{"Ana", "Maria Lopez"}, Utils.splitViaFirstCharacter(Utils.get(name), ' '));
        assertArrayEquals(new String[]{"Ana"}, Utils.splitViaFirstCharacter("Ana", ' '));
    }

    @Test
    public void valuesFallBackWhenMissing() {
        assertEquals("", Utils.assign(null));
        assertEquals("N/A", Utils.assign("", "N/A"));
        assertEquals("fleet", Utils.assign("", "", "fleet"));
        assertEquals("typed", Utils.assign("typed", "", "fleet"));
        assertEquals(7, Utils.toInt(" 7 "));
        assertEquals(3, Utils.toInt("car", 3));
        assertEquals(0.0, Utils.toDouble(null), 0);
        // fileExt ignores the query after the name and lower-cases the extension, so PDF becomes
        // pdf.
        assertEquals("pdf", Utils.fileExt("https://files.example/doc.PDF?x=1"));
    }
}
