/*
 * Stand-in for the update service SDK: the callback that SUS reports its events to.
 * param carries the event's text (the JSON query result for SUS_QUERY_RESP); obj is unused
 * by this stand-in and always null.
 */
package com.lenovo.lps.sus;

public interface SUSListener {
    void onUpdateNotification(EventType eventType, String param, Object obj);
}
