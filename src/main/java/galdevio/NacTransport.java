package galdevio;

import android.content.Context;

import java.io.IOException;

/**
 * Carries shell commands to the root command daemon over a NacSocket. The daemon runs each
 * command line it receives, or a whole script file named by a line "<script> &".
 */
public abstract class NacTransport {

	private final Context context;
	protected NacSocket socket;

	protected NacTransport(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** Opens a socket to the daemon; null when no daemon answers. */
	protected abstract NacSocket openSocket();

	/**
	 * True when commands can go as one script file: the daemon reads it from the app's data
	 * cache directory, so that directory must be there to write the script into.
	 */
	public boolean isAvailable() {
		try {
			java.io.File dir = new StoragePaths(context).getDataCacheDir();
			return dir.isDirectory() && dir.canWrite();
		} catch (RuntimeException e) {
			// The cache directory does not lie under the data directory, so it cannot be mapped.
			return false;
		}
	}

	/** Connects again when the last run released the socket. */
	public void onBeforeExec() throws IOException {
		if (socket == null || !socket.isConnected()) {
			socket = openSocket();
			if (socket == null) {
				throw new IOException("the root daemon is not reachable");
			}
		}
	}

	public void sendCommand(String command) throws IOException {
		if (socket == null) {
			throw new IOException("not connected to the root daemon");
		}
		socket.send(command);
	}

	/** Makes sure everything sent is on its way before responses are read. */
	public void prepare() throws IOException {
		if (socket != null) {
			socket.flush();
		}
	}

	public void onAfterExec() throws IOException {
	}

	/** One line of the daemon's answer, or null when none is there yet. */
	public String readResponse() throws IOException {
		NacSocket s = socket;
		if (s == null) {
			throw new IOException("not connected to the root daemon");
		}
		return s.readLine();
	}

	public void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
