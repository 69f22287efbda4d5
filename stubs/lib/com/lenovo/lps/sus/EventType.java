/*
 * Stand-in for the update service SDK: the kinds of event SUS reports to its SUSListener.
 * Only the constants the app's listeners switch on. See SUS for which ones this stand-in sends.
 */
package com.lenovo.lps.sus;

public enum EventType {
    SUS_QUERY_RESP,
    SUS_FAIL_INSUFFICIENTSTORAGESPACE,
    SUS_DOWNLOADSTART,
    SUS_DOWNLOADCOMPLETE,
    SUS_FAIL_NETWORKUNAVAILABLE,
    SUS_FAIL_DOWNLOAD_EXCEPTION,
    SUS_WARNING_PENDING
}
