/*
 * Collects the names of successfully installed apps in static state that all callers share until
 * clear resets it.
 */
package com.lenovo.leos.cloud.sync.app.utils;

public class InstalledSuccessAppNameUtil {

    private static String names = "";
    private static int count = 0;
    private static int successCout = 0;

    public static void addName(String n) {
        successCout ++;
        // count passes this test at 0 through 3, so at most four names are kept while successCout
        // keeps counting.
        if (count <= 3) {
            count++;
            names +=  n + ",";
        }
    }

    public static String getNames() {
        if (names.length() == 0) {
            return "";
        }
        // Strips the trailing comma from the stored string itself, not from a copy.
        names = names.substring(0, names.length() - 1);
        return names;
    }

    public static int getCount() {
        return successCout;
    }

    public static void clear() {
        names = "";
        count = 0;
        successCout = 0;
    }
}
