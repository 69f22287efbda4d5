package galdevio.utils;

import java.io.Closeable;
import java.io.IOException;

public final class FileUtils {

	private FileUtils() {
	}

	/** Closes quietly; null is allowed. */
	public static void closeIOCloseable(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
