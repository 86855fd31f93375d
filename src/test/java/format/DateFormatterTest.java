/*
 * Checks DateFormatter's formatting, its enabled state and isValid under a US default locale, so
 * month names come out in English. The locale is set before each test and the previous one
 * restored after, so other tests keep their own.
 */
package format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateFormatterTest {
    private Locale saved;

    @Before
    public void useUsLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void showsDataDatesInTheStyleOrPatternAndFlagsOtherText() {
        assertEquals("05 Mar 2024 14:30", new DateFormatter("longDayTime", "date").format("2024-03-05 14:30:00"));
        // A custom DD/MM/YY pattern still gives 05/03/24, and a slash-separated input is read.
        assertEquals("05/03/24", new DateFormatter("DD/MM/YY", "custom").format("2024/03/05"));
        assertEquals("Mar 5", new DateFormatter("shortDay", "date").convert("2024-03-05", "MMM d", null));
        // Unparseable text returns the ERROR constant instead of throwing.
        assertEquals(DateFormatter.ERROR, new DateFormatter("longDay", "date").format("tomorrow"));
        assertFalse(new DateFormatter("FormatNotSet", "date").isEnabled());
        assertTrue(new DateFormatter("yyyy", "custom").isEnabled());
    }

    @Test
    public void isValidNeedsTheWholeTextAsARealDateInThePattern() {
        assertTrue(DateFormatter.isValid("yyyy-MM-dd", "2024-02-29"));
        // 2023 has no 29 February, so an out-of-range day is rejected rather than rolled over into
        // March.
        assertFalse(DateFormatter.isValid("yyyy-MM-dd", "2023-02-29"));
        assertFalse(DateFormatter.isValid("yyyy-MM-dd", "2024-02-01 10:00"));
        assertFalse(DateFormatter.isValid("HH:mm", "25:00"));
    }
}
