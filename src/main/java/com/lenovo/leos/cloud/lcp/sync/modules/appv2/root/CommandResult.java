/*
 * Holds the outcome of one shell command: its exit code and its standard output split into lines,
 * plus an optional error string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.util.List;

public class CommandResult {
	// standard output from the command
	private final String[] standardOutput;

	// standard error from the command
	private final String standardError;

	// the command exit code
	private final Integer exitValue;

	public CommandResult(Integer exitValueIn, String stdoutIn, String stderrIn) {
		if (stdoutIn != null) {
			// Splits on newlines, so "a\nb" gives two lines and an empty string gives one empty
			// line.
			standardOutput = stdoutIn.split("\n");
		} else {
			standardOutput = null;
		}
		exitValue = exitValueIn;
		standardError = stderrIn;
	}

	public CommandResult(Integer exitValueIn, List<String> stdoutIn) {
		exitValue = exitValueIn;
		// An empty list is stored as null, not as an empty array.
		if (stdoutIn != null && stdoutIn.size() > 0) {
			standardOutput = stdoutIn.toArray(new String[stdoutIn.size()]);	
		} else {
			standardOutput = null;
		}
		standardError = null;
	}
	
	public CommandResult(Integer exitValueIn) {
		this(exitValueIn, null, null);
	}
	
	public String[] getStandardOutput() {
		return standardOutput;
	}

	public String getStandardError() {
		return standardError;
	}

	public boolean success() {
		// A null exit code counts as failure, as does any value other than 0.
		return exitValue != null && exitValue.intValue() == 0;
	}

}
