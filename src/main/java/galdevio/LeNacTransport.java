package galdevio;

import android.content.Context;

/**
 * The transport to the root command daemon: over TCP to 127.0.0.1:30001 first, then over the
 * local socket "nac_server".
 */
public class LeNacTransport extends NacTransport {

	public LeNacTransport(Context context) {
		super(context);
	}

	@Override
	protected NacSocket openSocket() {
		NacSocket tcp = new TcpNacSocket();
		if (tcp.open()) {
			return tcp;
		}
		NacSocket local = new LocalNacSocket();
		if (local.open()) {
			return local;
		}
		return null;
	}

	/**
	 * Whether a daemon answers; the connection made to find out is kept for the first run.
	 */
	public boolean isClientAvailable() {
		if (socket == null || !socket.isConnected()) {
			socket = openSocket();
		}
		return socket != null;
	}
}
