/*
 * Contract for a shell backend: run one command or a list and wait for a CommandResult, report
 * usability, and abort a wait.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import java.io.IOException;
import java.util.List;

public abstract class ShellInterface {
    
    public abstract CommandResult runWaitFor(String command) throws IOException;
    
    public abstract CommandResult runWaitFor(List<String> commands) throws IOException;

    public abstract boolean shellUsable();
    
    public abstract void abort();
    
}
