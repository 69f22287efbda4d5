/*
 * Formats Date values for display. Dates use Android's context-aware date format, times use the
 * MEDIUM java.text style for the locale of the context's resource configuration, and
 * dateTimeFormat joins the two with one space.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

public class DateFormat {
    
    /**
     * Both formatters are fixed at construction, so a later locale change has no effect until a
     * new instance is made.
     */
    private final java.text.DateFormat dateFormat;
    private final java.text.DateFormat timeFormat;

    public DateFormat(final Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM, locale);
    }    
    
    public String dateFormat(final Date date) {
        return dateFormat.format(date);
    }
    
    public String timeFormat(final Date date) {
        return timeFormat.format(date);
    }
    
    public String dateTimeFormat(final Date date) {
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

}
