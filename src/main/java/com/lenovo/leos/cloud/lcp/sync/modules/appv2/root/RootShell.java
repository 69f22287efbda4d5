package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands with root rights through the phone's su binary: the commands go to one su shell
 * on its input, one a line, and its output and exit code make the result. Usable only when the
 * phone has su in one of the system places a rooted phone keeps it.
 */
public class RootShell extends ShellInterface {

	private static final String[] SU_PLACES = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

	private volatile Process process;

	/** The su binary, or null when the phone has none. */
	private static String findSu() {
		for (String place : SU_PLACES) {
			File su = new File(place);
			if (su.isFile() && su.canExecute()) {
				return place;
			}
		}
		return null;
	}

	@Override
	public CommandResult runWaitFor(String command) throws IOException {
		return runWaitFor(Collections.singletonList(command));
	}

	@Override
	public CommandResult runWaitFor(List<String> commands) throws IOException {
		String su = findSu();
		if (su == null) {
			throw new IOException("no su on this phone");
		}
		Process p = Runtime.getRuntime().exec(su);
		process = p;
		try {
			OutputStream in = p.getOutputStream();
			for (String command : commands) {
				in.write((command + "\n").getBytes("UTF-8"));
			}
			in.write("exit\n".getBytes("UTF-8"));
			in.close();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			final InputStream errStream = p.getErrorStream();
			Thread errReader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						IOUtil.fromTo(errStream, err);
					} catch (IOException e) {
					}
				}
			});
			errReader.start();
			String out = new String(IOUtil.readBytes(p.getInputStream()), "UTF-8");
			int exit = p.waitFor();
			errReader.join();
			return new CommandResult(exit, out, new String(err.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			p.destroy();
			throw e;
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("interrupted while su ran", e);
		} finally {
			process = null;
		}
	}

	@Override
	public boolean shellUsable() {
		return findSu() != null;
	}

	@Override
	public void abort() {
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}
}
