/*
 * Shares one pair of shells through a lazily created singleton and routes each root command to
 * RootShell when it is usable, otherwise to LenovoShell. Results are reduced to a success flag or
 * the output lines.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public final class RootUtils {
	/**
	 * These statics are set by the private constructor, so the first context passed in is the one
	 * used; only its application context is kept.
	 */
	private static RootUtils root;
	private static RootShell rootShell;
	private static LenovoShell lenovoShell;

	private RootUtils(Context context) {
		rootShell = new RootShell();
		lenovoShell = new LenovoShell();
		lenovoShell.setGaldevioContext(context);
	}

	public static RootUtils getInstance(Context context) {
		synchronized (RootUtils.class) {
			if (root == null) {
				root = new RootUtils(context.getApplicationContext());
			}
		}
		return root;
	}

	/**
	 * Returns null when neither shell is usable; the run methods below check isRooted first.
	 */
	public ShellInterface getShell() {
		if (isRooted()) {
			if (rootShell.shellUsable()) {
				return rootShell;
			} else if (lenovoShell.shellUsable()) {
				return lenovoShell;
			}
		}
		return null;
	}

	public boolean isRooted() {
		// LenovoShell's shellUsable, which looks up its shell on first use, runs only when
		// RootShell is not usable.
		return rootShell.shellUsable() || lenovoShell.shellUsable();
	}

	public String[] runRootCommandForResult(String command) throws IOException {
		// Stays null when there is no root shell or the command produced no output.
		String[] standardOutput = null;
		if (isRooted()) {
			CommandResult result = getShell().runWaitFor(command);
			standardOutput = result.getStandardOutput();
		}
		return standardOutput;
	}

	public boolean runRootCommand(String command) throws IOException {
		boolean success = false;
		if (isRooted()) {
			CommandResult result = getShell().runWaitFor(command);
			success = result.success();
		}
		return success;
	}

	public boolean runRootCommands(List<String> cmds) throws IOException {
		boolean success = false;
		if (isRooted()) {
			CommandResult result = getShell().runWaitFor(cmds);
			success = result.success();
		}
		return success;
	}
}
