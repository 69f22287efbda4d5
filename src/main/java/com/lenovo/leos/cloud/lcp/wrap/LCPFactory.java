/*
 * Provides a lazily created process-wide singleton using double-checked locking on a volatile
 * field, and holds a map of objects keyed by enum constant name that singletonAPI reads.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

public class LCPFactory {

    /**
     * The field is volatile so that the unlocked first check sees a fully constructed instance.
     */
    private static volatile LCPFactory inst;

    protected LCPFactory() {}

    public static LCPFactory I() {
        if (inst == null) {
            synchronized (LCPFactory.class) {
                if (inst == null) {
                    inst = new LCPFactory();
                }
            }
        }
        return inst;
    }

    public static enum APINAME {
    };

    Map<String, Object> singletonObjs = new HashMap<String, Object>();

    public Object singletonAPI(final APINAME apiName) {
        final String nameStr = apiName.toString();
        // Returns null when the name has no entry.
        return singletonObjs.containsKey(nameStr) ? singletonObjs.get(nameStr) : null;
    }

}
