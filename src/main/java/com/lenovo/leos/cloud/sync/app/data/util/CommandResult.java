/*
 * Holds a command's exit code, its output split into lines and its error text; success means a
 * non-null exit code equal to 0.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import java.util.List;

public class CommandResult {

    private final String[] standardOutput;
    private final String standardError;
    private final Integer exitValue;

    public CommandResult(Integer exitValue, String stdout, String stderr) {
        if (stdout != null) {
            // Empty stdout yields a one-element array holding an empty string, not null.
            standardOutput = stdout.split("\n");
        } else {
            standardOutput = null;
        }
        this.exitValue = exitValue;
        this.standardError = stderr;
    }

    public CommandResult(Integer exitValue, List<String> stdout) {
        this.exitValue = exitValue;
        // A null or empty list leaves standardOutput null.
        if (stdout != null && stdout.size() > 0) {
            this.standardOutput = stdout.toArray(new String[stdout.size()]);
        } else {
            this.standardOutput = null;
        }
        this.standardError = null;
    }

    public CommandResult(Integer exitValue) {
        this(exitValue, null, null);
    }

    public String[] getStandardOutput() {
        return standardOutput;
    }

    public String getStandardError() {
        return standardError;
    }

    public boolean success() {
        return exitValue != null && exitValue == 0;
    }
}
