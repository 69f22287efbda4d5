/*
 * Runs root commands through a NacShellCommand obtained from the galdevio library, which is
 * started asynchronously. Each command's output is redirected to a per-thread file under the
 * external storage root, and an appended echo $? writes the exit status to a companion .exit file.
 * The caller then polls that file until it has content, the wait is aborted or a time limit
 * passes, and reads the output only when the status is 0. setGaldevioContext must be called before
 * any command, since the file paths and the shell lookup use that context.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import galdevio.nac.NacShellCommand;

public class LenovoShell extends ShellInterface {
	public static final String TAG = "LenovoShell";

	/**
	 * Null until the first shellUsable call; true once the library returns a shell.
	 */
	private Boolean isRooted;

	private NacShellCommand nacShellCommand;
	private Context mContext;
	/**
	 * Volatile so an abort from another thread is seen by the polling loop.
	 */
	private volatile boolean abortFlag = false;

	public LenovoShell() {
	}

	@Override
	public CommandResult runWaitFor(String command) throws IOException {
		CommandResult result = null;
		if (getShellCommand() != null) {
			this.abortFlag = false;
			// The thread id keeps concurrent callers apart, for example thread 12 uses
			// result12.txt and result12.txt.exit.
			String outputFilePath = ExternalStorage.getStorageRootPath(mContext)
					+ "/result" + Thread.currentThread().getId() + ".txt";
			File resultFile = new File(outputFilePath);
			File resultCodeFile = new File(outputFilePath + ".exit");
			resultCodeFile.getParentFile().mkdirs();
			String newCommand = command + " > " + outputFilePath;
			String exitFile = outputFilePath + ".exit";
			resultCodeFile.delete();
			// The exit file is recreated empty, so the wait below ends only once the echo writes a
			// status into it.
			boolean isMkdir = resultCodeFile.createNewFile();
			String finishCommand = "echo $? > " + exitFile; // the exit status of the command before it
			getShellCommand().addCommand(newCommand).addCommand(finishCommand)
					.asyncExec().waitResponse(1000L);
			// If the exit file could not be created, success with empty output is reported without
			// waiting.
			if (!isMkdir) {
				result = new CommandResult(Integer.valueOf(0), "", null);
			} else {
				waitUtilCommandComplete(resultCodeFile, 100L);
				String stdout = null;
				// Output is read only for status 0; any other status or a missing file gives exit
				// value 1 and null output.
				if (resultCodeFile.exists()
						&& StreamUtil.read(new FileInputStream(resultCodeFile))
								.trim().equals("0")) {
					stdout = StreamUtil.read(new FileInputStream(resultFile));
				}
				// Both files are removed so the next call on this thread starts clean.
				resultCodeFile.delete();
				resultFile.delete();
				result = new CommandResult(Integer.valueOf(stdout == null ? 1 : 0), stdout, null);
			}
		}
		return result;
	}

	@Override
	public CommandResult runWaitFor(List<String> commands) throws IOException {
		this.abortFlag = false;
		String outputFilePath = ExternalStorage.getStorageRootPath(mContext)
				+ "/result" + Thread.currentThread().getId() + ".txt";
		File resultFile = new File(outputFilePath);
		File resultCodeFile = new File(outputFilePath + ".exit");
		resultCodeFile.getParentFile().mkdirs();
		String exitFile = outputFilePath + ".exit";
		resultCodeFile.delete();
		boolean isMkdir = resultCodeFile.createNewFile();
		for (String command : commands) {
			// Each redirect with ">" truncates the file, so it ends up holding only the last
			// command's output.
			String newCommand = command + " > " + outputFilePath;
			getShellCommand().addCommand(newCommand);
		}
		String finishCommand = "echo $? > " + exitFile; // the exit status of the last command
		getShellCommand().addCommand(finishCommand).asyncExec()
				.waitResponse(1000L);

		CommandResult result;
		if (!isMkdir) {
			result = new CommandResult(0, "", null);
		} else {
			waitUtilCommandComplete(resultCodeFile, 100L);
			String stdout = null;
			if (resultCodeFile.exists()
					&& StreamUtil.read(new FileInputStream(resultCodeFile))
							.trim().equals("0")) {
				stdout = StreamUtil.read(new FileInputStream(resultFile));
			}
			resultCodeFile.delete();
			resultFile.delete();
			if (stdout == null) {
				result = new CommandResult(Integer.valueOf(1), null, null);
			} else {
				result = new CommandResult(Integer.valueOf(0), stdout, null);
			}
		}
		return result;
	}

	@Override
	public boolean shellUsable() {
		// The first call sets the flag false, then getShellCommand may set it true through
		// tryRoot; later calls just return the flag.
		if (isRooted == null) {
			isRooted = false;
			return getShellCommand() != null;
		}
		return isRooted;
	}

	@Override
	public void abort() {
		this.abortFlag = true;
	}

	public NacShellCommand getShellCommand() {
		// The library is asked again on every call while no shell has been obtained.
		if (nacShellCommand == null) {
			tryRoot();
		}
		return nacShellCommand;
	}

	private void tryRoot() {
		final NacShellCommand nac = NacShellCommand
				.getNacShellCommandInstance(mContext);
		if (nac != null) {
			nacShellCommand = nac;
			isRooted = true;
		}
	}

	public void setGaldevioContext(Context context) {
		mContext = context;
	}

	/**
	 * Checks every 100 ms as passed by both callers; reaching the 3000th check ends the wait,
	 * about 300 seconds in all.
	 */
	private void waitUtilCommandComplete(File outputFile, long millisecond)
			throws IOException {
		int maxCount = 3000;
		int currentCount = 0;
		// Any exit status ends the wait; the caller reads whether it is 0.
		while (!abortFlag && !(outputFile.exists()
				&& StreamUtil.read(new FileInputStream(outputFile))
						.trim().length() > 0)) {
			if ((++currentCount) == maxCount) {
				break;
			}
			try {
				Thread.sleep(millisecond);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status for callers and stops waiting.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
