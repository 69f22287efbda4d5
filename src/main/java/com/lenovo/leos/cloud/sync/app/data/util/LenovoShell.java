/*
 * Runs root shell commands through a NacShellCommand obtained lazily with the stored context. Each
 * run redirects stdout to a per-thread file under external storage and appends echo $? into a
 * sibling .exit file, then polls that file until it holds text, the run is aborted, or the poll
 * limit is reached. Output is read only when the recorded status is 0, and both files are deleted
 * before returning.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import galdevio.nac.NacShellCommand;

public class LenovoShell extends ShellInterface{
    public static final String TAG = "LenovoShell";
    private NacShellCommand nacShellCommand;
    /**
     * Null until shellUsable first runs; afterwards true once an instance was obtained, false
     * otherwise.
     */
    private Boolean isRooted;
    /**
     * Volatile so abort from another thread stops the polling loop; each run resets it first.
     */
    private volatile boolean abortFlag = false;
    private Context context;

    @Override
    public CommandResult runWaitFor(String command) throws IOException {
        CommandResult result = null;
        if (getShellCommand() != null) {
            abortFlag = false;
            // For thread id 42 this gives result42.txt and result42.txt.exit, keeping concurrent
            // threads apart.
            String outputFilePath = ExternalStorage.getStorageRootPath(context)
                + "/result" + Thread.currentThread().getId() + ".txt";
            File resultFile = new File(outputFilePath);
            File resultCodeFile = new File(outputFilePath + ".exit");
            resultCodeFile.getParentFile().mkdirs();
            String newCommand = command + " > " + outputFilePath;
            String exitFile = outputFilePath + ".exit";
            // Recreating the exit file empty means only the new echo can fill it; if createNewFile
            // returns false, no wait happens and exit 0 with empty output is returned.
            resultCodeFile.delete();
            boolean isMkdir = resultCodeFile.createNewFile();
            String finishCommand = "echo $? > " + exitFile;
            String commandSuccess = "0";

            getShellCommand().addCommand(newCommand).addCommand(finishCommand).asyncExec().waitResponse(1000);
            if (!isMkdir) {
                result = new CommandResult(0, "", null);
            } else {
                waitUtilCommandComplete(resultCodeFile, 100);
                String output = null;
                // Timeout or abort leaves the file empty, which does not match 0, so those runs
                // end as exit 1 with null output, like failed commands.
                if (resultCodeFile.exists()
                    && StreamUtil.read(new FileInputStream(resultCodeFile)).trim().equals(commandSuccess)) {
                    output = StreamUtil.read(new FileInputStream(resultFile));
                }
                resultCodeFile.delete();
                resultFile.delete();
                if(output == null){
                    result = new CommandResult(1, null, null);
                }else{
                    result = new CommandResult(0, output, null);
                }
            }
        }
        return result;
    }

    @Override
    public CommandResult runWaitFor(List<String> commands) throws IOException {
        if (getShellCommand() == null) {
            return null;
        }
        abortFlag = false;
        CommandResult result = null;
        String outputFilePath = ExternalStorage.getStorageRootPath(context)
            + "/result" + Thread.currentThread().getId() + ".txt";
        File resultFile = new File(outputFilePath);
        File resultCodeFile = new File(outputFilePath + ".exit");
        resultCodeFile.getParentFile().mkdirs();
        String exitFile = outputFilePath + ".exit";
        resultCodeFile.delete();
        boolean isMkdir = resultCodeFile.createNewFile();
        // Each command truncates the same output file, so the output read back is the last
        // command's, and $? is the last command's status.
        for (String command : commands) {
            String newCommand = command + " > " + outputFilePath;
            getShellCommand().addCommand(newCommand);
        }
        String finishCommand = "echo $? > " + exitFile;
        String commandSuccess = "0";
        getShellCommand().addCommand(finishCommand).asyncExec().waitResponse(1000);
        if (!isMkdir) {
            result = new CommandResult(0, "", null);
        } else {
            waitUtilCommandComplete(resultCodeFile, 100);
            String output = null;
            if (resultCodeFile.exists()
                && StreamUtil.read(new FileInputStream(resultCodeFile)).trim().equals(commandSuccess)) {
                output = StreamUtil.read(new FileInputStream(resultFile));
            }
            resultCodeFile.delete();
            resultFile.delete();
            if (output == null) {
                result = new CommandResult(1, null, null);
            } else {
                result = new CommandResult(0, output, null);
            }
        }
        return result;
    }

    @Override
    public boolean shellUsable() {
        boolean result;
        // The first call settles isRooted: it is set false, and tryRoot inside getShellCommand
        // sets it true when an instance exists; later calls return the cached value without
        // retrying.
        if(isRooted==null){
            isRooted = false;
            if (getShellCommand() != null) {
                result = true;
            } else {
                result = false;
            }
        }else{
            result = isRooted;
        }
        return result;
    }

    @Override
    public void abort() {
        abortFlag = true;
    }

    public NacShellCommand getShellCommand() {
        if (nacShellCommand == null) {
            tryRoot();
        }
        return nacShellCommand;
    }

    private void tryRoot() {
        NacShellCommand nac = NacShellCommand.getNacShellCommandInstance(this.context);
        LogUtil.i("NacShellCommand is " + nac);
        if (nac != null) {
            nacShellCommand = nac;
            isRooted = true;
        }
    }

    /**
     * tryRoot and the result paths use this context, so it is set before the first run.
     */
    public void setGaldevioContext(Context context) {
        this.context = context;
    }

    private void waitUtilCommandComplete(File outputFile, long millisecond) throws IOException {
        // With the 100 ms sleep callers pass, 3000 checks bound the wait to about 300 seconds plus
        // read time.
        int maxCount = 3000;
        int currentCount = 0;
        while (!abortFlag) {
            // Any exit status ends the wait; the caller reads whether it is 0.
            if (outputFile.exists()
                && StreamUtil.read(new FileInputStream(outputFile)).trim().length() > 0) {
                break;
            }
            currentCount++;
            if (currentCount == maxCount) {
                break;
            }
            try {
                Thread.sleep(millisecond);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status for callers, then stops waiting.
                Thread.currentThread().interrupt();
                break;
            }

        }
    }
}
