package galdevio;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class TcpNacSocket extends NacSocket {

	private Object lock = new Object();
	private Socket socket = null;

	@Override
	protected boolean tryConnect() {
		boolean connected;
		FutureTask<Socket> task = new FutureTask<Socket>(new ConnectTask());
		Thread connectThread = new Thread(task);
		connectThread.start();
		// An interrupt while waiting is swallowed and get is called again, so the loop ends only
		// when the task finishes.
		while (true) {
			try {
				socket = task.get();
				if(debug && (socket != null)) {
					Log.i("NacSocket", "Nac Socket Connected.");
				}
				// A null result from openSocket means the connection attempt failed.
				connected = (socket != null);
				break;
			} catch (InterruptedException ex) {
				socket = null;
			} catch (ExecutionException ex) {
				socket = null;
				Log.e("NacSocket", "Nac Socket Error: ", ex);
				connected = false;
				break;
			}
		}
		return connected;
	}

	@Override
	protected void onDisconnect() {
		synchronized (lock) {
			if(socket != null) {
				try {
					socket.close();
					if(debug) {
						Log.i("NacSocket", "onDestroy: Nac Socket Closed.");
					}
				} catch (IOException ex) {
					
				} finally {
					// Cleared in finally so the field is null even when close throws.
					socket = null;
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		synchronized (lock) {
			if((socket == null)) {
				return false;
			} else {
				return socket.isConnected();
			}
		}
	}
	
	private class ConnectTask implements Callable<Socket> {

		@Override
		public Socket call() throws Exception {
			return openSocket();
		}
		
		public Socket openSocket() throws Exception {
			Socket clientSocket = null;
			
			try {
				clientSocket = new Socket("127.0.0.1", 30001);
				clientSocket.setSoTimeout(1000);
				connect(clientSocket.getInputStream(), clientSocket.getOutputStream());
				
			} catch (IOException ex) {
				if(clientSocket != null) {
					// Skips closing a socket that is already closed.
					if(!clientSocket.isClosed()) {
						try {
							clientSocket.close();
						} catch(IOException ex2) {}
					}
					// Returning null is how tryConnect learns that the connection failed.
					clientSocket = null;
				}
				if(debug) {
					Log.e("NacSocket", "Nac Socket Error: ", ex);
				}
				Log.w("NacSocket", ex.getLocalizedMessage());
			}
			
			return clientSocket;
			
		}
	}
}
