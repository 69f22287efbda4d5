/*
 * Creates an empty ArrayList whose element type is inferred at the call site.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

}
