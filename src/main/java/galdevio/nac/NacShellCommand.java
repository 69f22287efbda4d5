/*
 * Batches shell command lines and runs them through a shared transport, relaying the replies to an
 * optional callback. addCommand joins its arguments into one newline-terminated line in a shared
 * list. asyncExec then, holding the transport lock, either writes the lines to a temp script and
 * sends its path, or sends each line directly, adding an end-marker echo unless a line starts with
 * exit. It then clears the list and closes the transport on a new thread. waitResponse starts a
 * daemon relay that reads replies and maps them to the three callback methods, while the caller
 * joins it.
 */
package galdevio.nac;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import galdevio.FileUtils2;
import galdevio.LeNacTransport;
import galdevio.NacDirectory;
import galdevio.NacTransport;
import galdevio.StoragePaths;

/**
 * 将多条Shell命令集中封装处理,
 * 并支持回调
 */
public final class NacShellCommand {

	// 回调接口,可供使用者实现,用来接收Shell命令的回复,并作相应处理
	public interface ShellCommandResponse {

		void onShellCommandResponseStarted(int exeCmdId);
		
		void onShellCommandResponse(int exeCmdId, String response);
		
		void onShellCommandResponseFinished(int exeCmdId);
	}
	
	/**
	 * Evaluated once at class load; when true, written script lines and relay events are logged.
	 */
	private static final boolean debugLog = NacDirectory.exists();
	private NacTransport transport;
	private ArrayList<String> commands;
	private ShellCommandResponse responseCallback;
	/**
	 * Scripts still on disk; writeScriptAndRun deletes older ones so only the newest stays here
	 * until finalize.
	 */
	private ArrayList<File> tempFiles;

	private static NacShellCommand instance = null;

	private NacShellCommand(NacTransport transport) {
		this.transport = transport;
		commands = new ArrayList<String>();
		responseCallback = null;
		tempFiles = new ArrayList<File>();
	}
	
	/**
	 * Lazily creates the single instance under the class lock; while the transport client is
	 * unavailable it returns null, and a later call tries again.
	 */
	public static NacShellCommand getNacShellCommandInstance(Context context) {
		synchronized (NacShellCommand.class) {
			if (instance == null) {
				LeNacTransport transport = new LeNacTransport(context);
				if (transport.isClientAvailable()) {
					instance = new NacShellCommand(transport);
				}
			}
		}
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		releaseTransport();
		for (File file : tempFiles) {
			if (!file.delete()) {
				Log.w("ShellCommand", "Remove File Failed [" + file.getAbsolutePath() + "]");
			}
		}
		tempFiles.clear();
		super.finalize();
	}

	/**
	 * Arguments are joined with a trailing space each, so addCommand("ls", "-l") stores "ls -l
	 * \n"; no arguments store just "\n".
	 */
	public NacShellCommand addCommand(String... cmd) {
		ArrayList<String> commands = new ArrayList<String>(Arrays.asList(cmd));
		Iterator<String> it = commands.iterator();
		StringBuffer sBuffer = new StringBuffer();
		while (it.hasNext()) {
			sBuffer.append(it.next());
			sBuffer.append(' ');
		}
		sBuffer.append('\n');
		// Locked because sendCommands and writeScriptAndRun iterate this same list under this
		// lock.
		synchronized (this.commands) {
			this.commands.add(sBuffer.toString());
		}
		commands.clear();
		return this;
	}

	public void setResponseCallBack(ShellCommandResponse rc) {
		this.responseCallback = rc;
	}
	
	private void releaseTransport() {
		if (transport != null) {
			synchronized (transport) {
				transport.close();
			}
		}
	}
	
	/**
	 * Passes 0L, which reaches waitResponse(-1, 0) and joins the relay with no time limit when a
	 * callback is set; without a callback it returns at once.
	 */
	public NacShellCommand syncExec() throws IOException {
		asyncExec();
		waitResponse(0L);
		return this;
	}

	public NacShellCommand asyncExec() throws IOException {
		// Uses -1 as the id passed to every callback.
		return asyncExec(-1);
	}
	
	public NacShellCommand asyncExec(final int exeCmdId) throws IOException {
		// Returns null instead of this when the list or the transport is null.
		if (commands != null && transport != null) {
			synchronized (transport) {
				transport.onBeforeExec();
				// When the transport reports available, the lines go through a temp script;
				// otherwise each line is sent directly.
				if (transport.isAvailable()) {
					writeScriptAndRun(exeCmdId);
				}
				else {
					sendCommands(exeCmdId);
				}
				transport.prepare();
				transport.onAfterExec();
			}

			// Clearing after the run makes each batch execute once; the next exec starts from an
			// empty list.
			synchronized (this.commands) {
				this.commands.clear();
			}
			
			// Release the transport in a new Thread
			new Thread() {
				public void run() {
					releaseTransport();
				}

			}.start();
		} else {
			return null;
		}
		return this;
	}

	private void sendCommands(final int exeCmdId) throws IOException {
		boolean containsExit = false;
		
		synchronized (commands) {
			Iterator<String> it = commands.iterator();
			synchronized (transport) {
				while (it.hasNext()) {
					final String cmd = it.next();
					// A line starting with exit, such as "exit \n", suppresses the end marker
					// added below.
					if (cmd.startsWith("exit")) {
						containsExit = true;
					}
					transport.sendCommand(cmd);
				}
				// 最后添加一个Echo END命令,通知对方Shell命令执行结束
				if (!containsExit) {
					transport.sendCommand("echo \"SHELL COMMAND END\" \n");
				}
			} // for transport's process
		} // for command's process
	}
	
	/**
	 * Returns null after logging when the file cannot be created.
	 */
	private File createTempScript(String prefix, String suffix, File directory) {
		File file = null;
		try {
			file = File.createTempFile(prefix, suffix, directory);
			FileUtils2.setFilePermissions(file, true, true, false);
		} catch (IOException e) {
			Log.e("ShellCommand", "Create a temp file failed", e);
		}
		return file;
	}

	private NacShellCommand writeScriptAndRun(final int exeCmdId) throws IOException {
		if (commands == null || transport == null) {
			return null;
		}
		// Yields a file like galdevio<random>.cmds in the data cache directory.
		File shellScriptFile = createTempScript("galdevio", ".cmds", new StoragePaths(transport.getContext()).getDataCacheDir());
		BufferedWriter shellBW = null;
		try {
			// 将所有的命令写入到Shell脚本文件中
			shellBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(shellScriptFile), "UTF-8"));
			boolean containsExit = false;
			synchronized (commands) {
				Iterator<String> it = commands.iterator();
				while (it.hasNext()) {
					final String cmd = it.next();
					if (cmd.startsWith("exit")) {
						containsExit = true;
					}
					shellBW.write(cmd);
					if (debugLog) {
						Log.i("ShellCommand","=> " + cmd);
					}
				}
			}
			// 最后添加一个Echo END命令,通知对方Shell命令执行结束
			if (!containsExit) {
				shellBW.write("echo \"SHELL COMMAND END\" \n");
			}
		} finally {
			// The writer is flushed and closed before the path is sent, so the script is complete
			// on disk when the shell runs it.
			if (shellBW != null) {
				shellBW.flush();
				shellBW.close();
			}
		}
		
		synchronized (transport) {
			// The trailing & runs the script in the background.
			transport.sendCommand(shellScriptFile.getAbsolutePath() + " & \n");
		}
		// Scripts from earlier runs are deleted here; the latest one is deleted in finalize.
		for (File file : tempFiles) {
			if (!file.delete()) {
				Log.w("ShellCommand", "Remove File Failed [" + file.getAbsolutePath() + "]");
			}
		}
		tempFiles.clear();
		tempFiles.add(shellScriptFile);
		return this;
	}
	
	public void waitResponse() {
		// The int literal -1 selects waitResponse(int), so this waits with id -1 and a 500 ms
		// timeout.
		waitResponse(-1);
	}
	
	public void waitResponse(long timeout) {
		// Uses -1 as the id for the relay's callbacks.
		waitResponse(-1, timeout);
	}
	
	public void waitResponse(final int exeCmdId) {
		waitResponse(exeCmdId, 500);
	}
	
	// 线程阻塞等待,以便等待此次命令所有反馈执行完毕
	public void waitResponse(final int exeCmdId, long timeout) {
		// The relay only runs when a callback is set; otherwise the branch below just waits on
		// this object's monitor.
		if (responseCallback != null) {
			Thread t = new Thread(new ResponseRelay(NacShellCommand.this, exeCmdId));
			// Daemon, so a relay stuck polling does not keep the process alive.
			t.setDaemon(true);
			t.setName(responseCallback.getClass().getName() + "_Relay");
			t.start();
			Thread.yield();
			final long beginTimeMillis = System.currentTimeMillis();
			while (true) {
				try {
					// Zero means join with no limit; a positive value bounds the join to that many
					// milliseconds.
					if (timeout == 0) {
						// 使当前线程处于等待状态,直到t线程返回
						t.join();
					} else {
						t.join(timeout);
					}
					if (debugLog) {
						Log.i("ShellCommand", "===> ShellCommand returned from Wait Response.");
					}
				} catch (InterruptedException e) {
					// An interrupt restarts the join, so interrupts never end the wait early;
					// elapsed time is still measured from the first start.
					continue;
				} // try

				if (timeout > 0) {
					final long escapeTimeMillis = System.currentTimeMillis() - beginTimeMillis;
					if (debugLog && escapeTimeMillis >= timeout) {
						Log.i("ShellCommand", "Waiting for " + timeout + " MilliSeconds"
								+ " => Wait Response Time out! escapeTimeMillis = "
								+ escapeTimeMillis + " MilliSeconds");
						break;
					}
				} // if
				// The loop always leaves after one completed join, timed out or not.
				break;
			} // while
		} else if (timeout > 0) {
			// Waits up to timeout ms on this object's monitor, restarting the full wait after an
			// interrupt.
			synchronized (this) {
				while (true) {
					try {
						this.wait(timeout);
						break;
					} catch (InterruptedException e) {
						continue;
					} // try
				} // while
			} // synchronized
		} // elseif
	} // waitResponse
	
	private void dispatchReply(int exeCmdId, String response) {
		if (responseCallback != null) {
			responseCallback.onShellCommandResponse(exeCmdId, response);
		}
	}
	
	private void notifyResponseStarted(int exeCmdId) {
		if (responseCallback != null) {
			responseCallback.onShellCommandResponseStarted(exeCmdId);
			
		}
	}
	
	private void notifyResponseFinished(int exeCmdId) {
		if (responseCallback != null) {
			responseCallback.onShellCommandResponseFinished(exeCmdId);
		}
	}
	
	private class ResponseRelay implements Runnable {
		private NacShellCommand shellCmd;
		private int exeCmdId;

		public ResponseRelay(NacShellCommand sc, int exeCmdId) {
			shellCmd = sc;
			this.exeCmdId = exeCmdId;
		}

		@Override
		public void run() {
			// Returns at once when the callback, the transport or the owning command is null.
			if (responseCallback != null && transport != null && shellCmd != null) {
				try {
					while (true) {
						// A null reply yields and polls again, so the loop ends only on a reply
						// ending in Finished or on an IOException.
						String response = transport.readResponse();
						if (response != null) {
							// Suffixes are matched, so "Relay Started" triggers the started
							// callback and is not passed to onShellCommandResponse.
							if (response.endsWith("Started")) {
								if (debugLog) {
									Log.i("ShellCommand","====> Response Reply Started");
								}
								shellCmd.notifyResponseStarted(exeCmdId);
								continue;
							} else if (response.endsWith("Finished")) {
								if (debugLog) {
									Log.i("ShellCommand","====> Response Reply Finished");
								}
								shellCmd.notifyResponseFinished(exeCmdId);
								break;
							}

							// 处理Response信息(对执行中或结束时的结果处理都在此回调中执行)
							shellCmd.dispatchReply(exeCmdId, response);
						} else {
							Thread.yield();
						}
					} // while
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Drops the reference to the owning command once the relay ends, normally or
					// after an error.
					shellCmd = null;
					if (debugLog) {
						Log.i("ShellCommand","====> ResponseCallback > End");
					}
				}
			}
		}
	}
}
