package galdevio.root;

import android.content.Context;

import galdevio.nac.NacShellCommand;

/**
 * Runs shell commands with root rights through the root command daemon.
 */
public class ShellTerminalController {
	private final Context context;

	public ShellTerminalController(Context context) {
		this.context = context;
	}

	/** True when the root command daemon answers. */
	public boolean hasRootPermission() {
		return NacShellCommand.getNacShellCommandInstance(context) != null;
	}
}
