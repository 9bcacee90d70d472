// Stand-in for the jutils library's StringUtils: presence checks for text.
package org.skynetsoftware.jutils;

public class StringUtils {

    /**
     * True when the text holds more than white space.
     */
    public static boolean isStringValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
