/*
 * Parses decimal integers and returns the given default instead of throwing on null, empty,
 * malformed or out-of-range text, such as "12a", or "3000000000" as an int.
 */
package de.brinobex.common;

public class NumberHelper {
    public static long tryParseLong(String text, long defaultval) {
        try {
            return Long.parseLong(text);
        } catch(NumberFormatException e){
            return defaultval;
        }
    }
    public static int tryParseInt(String text, int defaultval) {
        try {
            return Integer.parseInt(text);
        } catch(NumberFormatException e){
            return defaultval;
        }
    }
}
