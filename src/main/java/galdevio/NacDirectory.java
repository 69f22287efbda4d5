/*
 * Names a galdevio-nac folder on external storage and reports whether it exists.
 */
package galdevio;

import android.os.Environment;

import java.io.File;

public final class NacDirectory {
	public static final File dir = new File(Environment.getExternalStorageDirectory(), "galdevio-nac");

	public static boolean exists() {
		return dir.exists();
	}
}
