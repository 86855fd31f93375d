/*
 * Finds the order of day, month and year in a lower-case date pattern from the first position of
 * 'd', 'm' and 'y', and returns those letters sorted by position.
 */
package app.datetimepicker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parse order pattern created by java.text.SimpleDateFormat
 * characters: d - Date; m - Month; y - year.
 * Example: "dd/mm/yyyy ..." returns [d,m,y]..
 *
 */
public class DateOrderParser {

    public static String[] parseOrder(String orderSourceString){
        // These are the first index of each letter, and an absent letter gives -1. For
        // "yyyy-mm-dd" this is [8,5,0], which sorts to [0,5,8] and yields [y,m,d].
        int[] positions = new int[]{orderSourceString.indexOf("d"), orderSourceString.indexOf("m"), orderSourceString.indexOf("y")};
        Arrays.sort(positions);
        ArrayList<String> parsedDateOrder = new ArrayList<String>();

        for (int i=0; i<positions.length; i++){
            if (positions[i] == orderSourceString.indexOf("d")) {
                parsedDateOrder.add("d");
            } else if (positions[i] == orderSourceString.indexOf("m")) {
                parsedDateOrder.add("m");
            } else if (positions[i] == orderSourceString.indexOf("y")) {
                parsedDateOrder.add("y");
            }
        }
        return parsedDateOrder.toArray(new String[parsedDateOrder.size()]);
    }
}
