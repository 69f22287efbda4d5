package com.lenovo.leos.cloud.lcp.common.util;

import java.util.Arrays;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Equal when both are null or both hold equal elements in the same order.
     */
    public static boolean isEquals(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }
}
