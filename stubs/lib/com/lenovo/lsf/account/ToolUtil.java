/*
 * Stand-in for the account (sign-in) SDK's tools: the list of regions an account can be
 * registered in, read from the raw resource addresslist_<language> (addresslist_en when the
 * phone's language has none), one "<country code>,<name>" a line.
 */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.lsf.account.model.LocationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ToolUtil {

    private ToolUtil() {
    }

    public static List<LocationInfo> getLocations(Context context) {
        List<LocationInfo> list = new ArrayList<LocationInfo>();
        String pkg = context.getPackageName();
        int id = context.getResources().getIdentifier("addresslist_" + Locale.getDefault().getLanguage(), "raw", pkg);
        if (id == 0) {
            id = context.getResources().getIdentifier("addresslist_en", "raw", pkg);
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int comma = line.indexOf(',');
                if (comma > 0) {
                    list.add(new LocationInfo(line.substring(0, comma).trim(), line.substring(comma + 1).trim()));
                }
            }
        } catch (IOException e) {
            // the list read so far is shown
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return list;
    }
}
