package galdevio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;

/**
 * A line connection to the root command daemon. After the transport is open, connect() greets
 * the daemon with "NAC HELLO" and expects "NAC READY" back; from then on every command goes as
 * one line and the daemon answers with lines of output.
 */
public abstract class NacSocket {

	public static final String HELLO = "NAC HELLO";
	public static final String READY = "NAC READY";

	protected static final boolean debug = NacDirectory.exists();

	private BufferedReader reader;
	private Writer writer;

	/** Opens the transport and greets the daemon; true when both worked. */
	protected abstract boolean tryConnect();

	/** Closes the transport. */
	protected abstract void onDisconnect();

	public abstract boolean isConnected();

	/**
	 * The greeting over a freshly opened transport; any other answer than READY is a failure.
	 */
	protected void connect(InputStream in, OutputStream out) throws IOException {
		reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(HELLO + "\n");
		writer.flush();
		String answer = reader.readLine();
		if (answer == null || !answer.trim().startsWith(READY)) {
			throw new IOException("the root daemon did not answer the greeting: " + answer);
		}
	}

	public boolean open() {
		return isConnected() || tryConnect();
	}

	public void close() {
		onDisconnect();
		reader = null;
		writer = null;
	}

	/** Sends one line (the command carries its own line end). */
	public void send(String line) throws IOException {
		Writer w = writer;
		if (w == null) {
			throw new IOException("not connected to the root daemon");
		}
		w.write(line);
		if (!line.endsWith("\n")) {
			w.write("\n");
		}
	}

	public void flush() throws IOException {
		Writer w = writer;
		if (w != null) {
			w.flush();
		}
	}

	/**
	 * One line of the daemon's answer, or null when none came within the read timeout.
	 */
	public String readLine() throws IOException {
		BufferedReader r = reader;
		if (r == null) {
			throw new IOException("not connected to the root daemon");
		}
		try {
			String line = r.readLine();
			if (line == null) {
				throw new IOException("the root daemon closed the connection");
			}
			return line;
		} catch (SocketTimeoutException e) {
			return null;
		}
	}
}
