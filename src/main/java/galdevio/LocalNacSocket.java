/*
 * Connects to the local socket named "nac_server" and hands its streams to the NacSocket base
 * through connect(). tryConnect sets the socket field, isConnected reads it and onDisconnect
 * closes and clears it, so all three share that one field.
 */
package galdevio;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;

public final class LocalNacSocket extends NacSocket {

	private LocalSocket socket = null;

	@Override
	protected boolean tryConnect() {
		boolean connected;
		try {
			// The single-argument constructor uses Android's default abstract namespace, not a
			// filesystem path.
			final LocalSocketAddress addr = new LocalSocketAddress("nac_server");
			socket = new LocalSocket();
			socket.connect(addr);
			// Reads on the streams time out after 1000 ms instead of blocking forever.
			socket.setSoTimeout(1000);
			connect(socket.getInputStream(), socket.getOutputStream());
			connected = true;
			if(debug){
				Log.i("NacSocket", "Nac Socket Connected.");
			}
		} catch (IOException ex) {
			// A partly opened socket is closed and the field nulled, so isConnected reports false
			// after a failed attempt.
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException closeEx) {
				}
			}
			socket = null;
			// The stack trace is printed only when the galdevio-nac directory exists. The warning
			// below is always logged.
			if(NacDirectory.exists()) {
				ex.printStackTrace();
			}
			Log.w("NacSocket", ex.getLocalizedMessage());
			connected = false;
		}

		return connected;
	}

	@Override
	protected void onDisconnect() {
		if(socket != null) {
			try {
				socket.close();
				if(debug){
					Log.i("NacSocket", "onDestroy: Nac Socket Closed.");
				}
			} catch (IOException ex) {
			}
			// Cleared even if close threw, so a later isConnected returns false.
			socket = null;
		}
	}

	@Override
	public boolean isConnected() {
		if((socket == null)) {
			return false;
		} else {
			return socket.isConnected();
		}
	}
}
