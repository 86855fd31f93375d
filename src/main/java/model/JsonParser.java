/*
 * Walks the NSObject tree that PropertyListParser returns, recursively turning dictionaries into
 * JsonObject, arrays into ActionList, numbers into NumberValue and everything else into
 * StringValue.
 */
package model;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.Map;

/** Reads a property list (XML, binary, ASCII) with dd-plist and builds model values from it. */
public class JsonParser {

    public static Value parse(File file) throws Exception {
        // PropertyListParser detects the file's format itself; read or parse failures propagate as
        // exceptions.
        return toValue(PropertyListParser.parse(file));
    }

    public static Value parse(String path) throws Exception {
        return parse(new File(path));
    }

    private static Value toValue(NSObject o) {
        if (o instanceof NSDictionary) {
            JsonObject dict = new JsonObject();
            for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
                dict.put(e.getKey(), toValue(e.getValue()));
            }
            return dict;
        }
        if (o instanceof NSArray) {
            ActionList list = new ActionList();
            for (NSObject item : ((NSArray) o).getArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        if (o instanceof NSNumber) {
            NSNumber n = (NSNumber) o;
            // NSNumber's integer and real kinds keep their kind; any other kind is read as a
            // boolean.
            switch (n.type()) {
                case NSNumber.INTEGER:
                    return new NumberValue(n.longValue());
                case NSNumber.REAL:
                    return new NumberValue(n.doubleValue());
                default:
                    return new NumberValue(n.boolValue());
            }
        }
        // Strings, dates, data and other kinds all become text through their toString.
        return new StringValue(o.toString());
    }
}
