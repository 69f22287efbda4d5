package com.lenovo.leos.cloud.lcp.common.util;

import java.lang.reflect.Field;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The value of the named field, private ones included, declared in the object's class or any
     * superclass.
     *
     * @throws NoSuchFieldException when none of them declares it
     */
    public static Object getFieldValue(Object obj, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
