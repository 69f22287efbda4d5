/*
 * Upper-cases the first character of a message, when it is a lowercase letter, before passing the
 * message on to the superclass's format.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;

public class EnglishMessagebuilder  extends Messagebuilder {
    
    protected EnglishMessagebuilder(Context context) {
        super(context);
    }
    
    @Override
    public String format(final Object builder) {
        // A StringBuffer or StringBuilder argument is changed in place, so the caller sees the
        // capital. Any other object is copied through toString, and the copy is what gets
        // formatted. An empty buffer makes charAt(0) throw StringIndexOutOfBoundsException, and
        // null throws NullPointerException at toString. Example: "backup done" becomes "Backup
        // done".
        final boolean isStringBuffer = builder instanceof StringBuffer;
        if (isStringBuffer) {
            StringBuffer buff = (StringBuffer) builder;
            char first = buff.charAt(0);
            if (Character.isLowerCase(first)) {
                String upper = String.valueOf(Character.toUpperCase(first));
                buff.replace(0, 1, upper);
            }
        } else {
            boolean isStringBuilder = builder instanceof StringBuilder;
            if (isStringBuilder) {
                StringBuilder buff = (StringBuilder) builder;
                char first = buff.charAt(0);
                if (Character.isLowerCase(first)) {
                    String upper = String.valueOf(Character.toUpperCase(first));
                    buff.replace(0, 1, upper);
                }
            } else {
                StringBuilder buff = new StringBuilder(builder.toString());
                char first = buff.charAt(0);
                if (Character.isLowerCase(first)) {
                    String upper = String.valueOf(Character.toUpperCase(first));
                    buff.replace(0, 1, upper);
                }
                return super.format(buff);
            }
        }
        return super.format(builder);
    }

}
