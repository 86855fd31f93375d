/*
 * Checks, under Robolectric, the values read for missing keys, how NumberValue parses text and
 * converts between kinds, how colour dictionaries become ARGB ints, and that copies of nested
 * dictionaries are independent.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import data.DataMap;
import properties.PropertyReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ValueRulesTest {

    @Test
    public void missingKeysReadAsNullZeroFalseOrTheDefault() {
        DataMap record = new DataMap();
        assertNull(record.get("name"));
        assertNull(record.getString("name"));
        assertNull(PropertyReader.getName(record));
        assertEquals(0, PropertyReader.getInt(record, "borderWeight"));
        assertEquals(7, PropertyReader.getInt(record, "borderWeight", 7));
        assertFalse(PropertyReader.isHidden(record));
        assertEquals(Color.WHITE, PropertyReader.getBackgroundColor(record, Color.WHITE));
        // An actions dictionary that lacks the requested event still gives null, not an empty
        // list.
        record.put("actions", new JsonObject());
        assertNull(PropertyReader.getActionList(record, "clicked"));
    }

    @Test
    public void numbersConvertFromTextAndBetweenKinds() {
        // Text is classified by content: YES or true gives BOOLEAN, digits give INTEGER and a
        // decimal point gives REAL.
        assertEquals(NumberValue.BOOLEAN, new NumberValue("YES").type());
        assertTrue(new NumberValue("true").boolValue());
        assertEquals(NumberValue.INTEGER, new NumberValue("42").type());
        assertEquals("42", new NumberValue("42").toString());
        assertEquals(NumberValue.REAL, new NumberValue("2.75").type());
        // intValue truncates: 2.75 gives 2, not 3.
        assertEquals(2, new NumberValue(2.75).intValue());
        assertEquals("false", new NumberValue(false).toString());
        assertEquals(1, new NumberValue(true).intValue());

        DataMap props = new DataMap();
        // Values stored as text are converted when read: "3" becomes 3, and lowercase "yes" counts
        // as hidden.
        props.putString("borderWeight", "3");
        props.putString("hidden", "yes");
        assertEquals(3, PropertyReader.getInt(props, "borderWeight"));
        assertTrue(PropertyReader.isHidden(props));
    }

    @Test
    public void colourDictionaryGivesArgbAndCopiesAreDeep() {
        JsonObject colour = new JsonObject();
        // Channels are fractions of one, so red 1.0 and alpha 1 scale to 255 and give 0xFFFF0000,
        // which is Color.RED; an integer 1 counts the same as 1.0.
        colour.put("red", new NumberValue(1.0));
        colour.put("green", new NumberValue(0));
        colour.put("blue", new NumberValue(0));
        colour.put("alpha", new NumberValue(1));
        JsonObject part = new JsonObject();
        part.put("backgroundColor", colour);
        assertEquals(Color.RED, PropertyReader.getBackgroundColor(part, 0));

        // Setting alpha 0 on the copy's nested colour leaves the original red, so copy()
        // duplicates nested dictionaries too.
        JsonObject copy = part.copy();
        ((JsonObject) copy.get("backgroundColor")).put("alpha", new NumberValue(0));
        assertEquals(Color.RED, PropertyReader.getBackgroundColor(part, 0));
        // Exact class check: wrapping a JsonObject gives a plain DataMap.
        assertTrue(new DataMap(part).getClass().equals(DataMap.class));
    }
}
