/*
 * Writes a string to a file as UTF-8 and sets a file's read and execute permissions by calling
 * File methods by name through Reflector, ignoring any reflection failure.
 */
package galdevio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

public final class FileUtils2 {
	
	public static void writeFile(String path, String data)
			throws IOException{
		// FileOutputStream creates the file or truncates an existing one, so the old contents are
		// replaced rather than appended to.
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			writer.write(data);
		} finally {
			// Closing in finally releases the file even when write throws.
			writer.close();
		}
	}
	
	public static void setFilePermissions(File f, boolean read, boolean executable, boolean ownerOnly) {
		try {
			Reflector r = new Reflector(File.class, f);
			// Execute is set before read; if either call fails the exception is swallowed, so the
			// caller gets no signal.
			r.invoke("setExecutable", new Class[]{boolean.class, boolean.class}, executable, ownerOnly);
			r.invoke("setReadable", new Class[]{boolean.class, boolean.class}, read, ownerOnly);
		} catch (IllegalAccessException ex) {
			
		} catch (InvocationTargetException ex) {
		}
	}


}
