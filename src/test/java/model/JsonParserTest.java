/*
 * Writes one dd-plist dictionary to a temporary file as XML and as binary, then parses each with
 * JsonParser, once from a File and once from a path. Both must give the same model tree:
 * dictionaries become JsonObject, arrays ActionList and text StringValue, while integers, reals
 * and flags become NumberValue told apart by type().
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonParserTest {
    /**
     * A fresh folder per test, deleted afterwards, so the two files never meet.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A page-like definition: nested dictionary, list of dictionaries, text, integer, real and flag. */
    private static NSDictionary definition() {
        NSDictionary frame = new NSDictionary();
        // An int, a double and a boolean are put so that all three NumberValue kinds are
        // exercised.
        frame.put("width", 320);
        frame.put("alpha", 0.5);
        NSDictionary part = new NSDictionary();
        part.put("viewType", "Label");
        part.put("hidden", true);
        NSDictionary root = new NSDictionary();
        root.put("title", "Home");
        root.put("frame", frame);
        root.put("Children", new NSArray(part));
        return root;
    }

    private static void assertDefinition(Value value) {
        // Exact class comparison, so a subclass of JsonObject would fail here.
        assertTrue(value.getClass().equals(JsonObject.class));
        JsonObject root = (JsonObject) value;
        // Keys must come back in the order they were put, not sorted or hashed.
        assertArrayEquals(new String[]{"title", "frame", "Children"}, root.keys());
        assertTrue(root.get("title").getClass().equals(StringValue.class));
        assertEquals("Home", root.get("title").toString());
        NumberValue width = (NumberValue) ((JsonObject) root.get("frame")).get("width");
        NumberValue alpha = (NumberValue) ((JsonObject) root.get("frame")).get("alpha");
        assertEquals(NumberValue.INTEGER, width.type());
        assertEquals(320, width.intValue());
        assertEquals(NumberValue.REAL, alpha.type());
        // A zero delta is fine because 0.5 is exact in binary floating point.
        assertEquals(0.5, alpha.doubleValue(), 0);
        ActionList children = (ActionList) root.get("Children");
        assertEquals(1, children.size());
        JsonObject part = (JsonObject) children.get(0);
        assertEquals("Label", part.get("viewType").toString());
        // A flag is a NumberValue of BOOLEAN type, not a class of its own.
        assertEquals(NumberValue.BOOLEAN, ((NumberValue) part.get("hidden")).type());
        assertTrue(((NumberValue) part.get("hidden")).boolValue());
    }

    @Test
    public void readsXmlPlistWithKeysAndNesting() throws Exception {
        File file = tmp.newFile("page.plist");
        PropertyListParser.saveAsXML(definition(), file);
        assertDefinition(JsonParser.parse(file));
    }

    @Test
    public void readsBinaryPlistFromPath() throws Exception {
        File file = tmp.newFile("page.bplist");
        PropertyListParser.saveAsBinary(definition(), file);
        assertDefinition(JsonParser.parse(file.getPath()));
    }
}
