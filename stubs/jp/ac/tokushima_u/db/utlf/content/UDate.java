/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.utlf.content.UDate:
 * only the date of SciVal's "Full date" column.
 */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.regex.Pattern;

/**
 * a date: year, or year and month, or year, month and day
 *
 */
public class UDate {

    static final Pattern p_date = Pattern.compile("(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?");

    int year, month, day;

    /**
     * @param text such as 2021-03-15, 2021-03 or 2021
     */
    public UDate(String text) {
        var m = p_date.matcher(text);
        if (!m.find()) {
            return;
        }
        year = Integer.parseInt(m.group(1));
        month = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        day = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    }

    @Override
    public String toString() {
        return String.format("%04d", year)
                + (month > 0 ? String.format("-%02d", month) : "")
                + (day > 0 ? String.format("-%02d", day) : "");
    }
}
