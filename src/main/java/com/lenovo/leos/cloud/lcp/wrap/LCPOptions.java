/*
 * Holds option values in a process-wide singleton map keyed by OpName constant name, with typed
 * accessors on top. The constructor seeds defaults, so the first I() call sets
 * BackupSimCardContact to true before any caller can read it.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

public class LCPOptions {

    private static volatile LCPOptions inst;

    protected LCPOptions() {
        optionsDefaultValue();
    }

    protected void optionsDefaultValue() {
        backupSimCardContact(true);
    }

    public static LCPOptions I() {
        if (inst == null) {
            synchronized (LCPOptions.class) {
                if (inst == null) {
                    inst = new LCPOptions();
                }
            }
        }
        return inst;
    }

    static enum OpName {
        BackupSimCardContact
    }

    // 参数
    // 备份联系人： 是否备份sim卡联系人 默认选中

    Map<String, Object> options = new HashMap<String, Object>();

    /**
     * A null name is ignored, and a repeated call overwrites the earlier value.
     */
    void bool(OpName opname, boolean val) {
        if (opname != null) {
            String name = opname.toString();
            options.put(name, val);
        }
    }

    /**
     * Returns false for a null name, a missing key, a null value or a non-Boolean value, so an
     * unset option reads as false.
     */
    boolean bool(OpName opname) {
        if (opname != null) {
            String name = opname.toString();
            if (options.containsKey(name)) {
                Object obj = options.get(name);
                if (obj != null) {
                    if (obj instanceof Boolean) {
                        return (Boolean) obj;
                    }
                }
            }
        }
        return false;
    }

    public void backupSimCardContact(boolean val) {
        bool(OpName.BackupSimCardContact, val);
    }

    public boolean backupSimCardContact() {
        return bool(OpName.BackupSimCardContact);
    }

}
