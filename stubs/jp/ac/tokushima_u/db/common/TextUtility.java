/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.common.TextUtility:
 * only the text tests and conversions that the scival classes call.
 */
package jp.ac.tokushima_u.db.common;

/**
 * text tests and conversions
 *
 */
public class TextUtility {

    /**
     * @param text
     * @return false for null or blank text
     */
    public static boolean textIsValid(CharSequence text) {
        return text != null && !text.toString().isBlank();
    }

    /**
     * @param text
     * @return whether the text is a whole number
     */
    public static boolean textIsInteger(String text) {
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * @param text
     * @return whether the text is a real number
     */
    public static boolean textIsReal(String text) {
        return text.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /**
     * @param text a whole number
     * @return its value
     */
    public static int textToInteger(String text) {
        return Integer.parseInt(text.trim());
    }

    /**
     * @param text
     * @param dv default value
     * @return its value, or dv where the text is not a whole number
     */
    public static int textToInteger(String text, int dv) {
        return textIsInteger(text) ? textToInteger(text) : dv;
    }

    /**
     * @param text a real number
     * @return its value
     */
    public static double textToReal(String text) {
        return Double.parseDouble(text.trim());
    }

    /**
     * @param text
     * @param dv default value
     * @return its value, or dv where the text is not a real number
     */
    public static double textToReal(String text, double dv) {
        return textIsReal(text) ? textToReal(text) : dv;
    }

    /**
     * @param text a whole number
     * @return its value
     */
    public static long textToLong(String text) {
        return Long.parseLong(text.trim());
    }
}
