/*
 * Date text helpers for server timestamps. interceptionTime cuts a chart bar time
 * "yyyy-MM-dd HH:mm:ss" down to the chart label "MM-dd HH:mm" (also used to compare bars);
 * dealDateFormat turns a deal's InputDate ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm:ss...")
 * into "yyyy-MM-dd HH:mm:ss" for display.
 */
package com.galrarel.androidtrade.util;

public class TimeUtils {

    private TimeUtils() {
    }

    public static String interceptionTime(String p_date) {
        if (p_date == null) {
            return "";
        }
        String date = p_date.trim().replace('T', ' ');
        // "yyyy-MM-dd HH:mm..." -> "MM-dd HH:mm"
        if (date.length() >= 16 && date.charAt(4) == '-' && date.charAt(10) == ' ') {
            return date.substring(5, 16);
        }
        return date;
    }

    public static String dealDateFormat(String inputDate) {
        if (inputDate == null) {
            return "";
        }
        String date = inputDate.trim().replace('T', ' ');
        // Drop fractions of a second and any zone suffix after "yyyy-MM-dd HH:mm:ss".
        if (date.length() > 19 && date.charAt(4) == '-' && date.charAt(10) == ' ') {
            return date.substring(0, 19);
        }
        return date;
    }
}
