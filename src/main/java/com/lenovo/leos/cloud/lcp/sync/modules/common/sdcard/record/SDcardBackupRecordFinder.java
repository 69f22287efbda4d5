/*
 * Finds backup packages on every storage the fstab reader lists, turns each readable one into a
 * BackupRecord, and hands them to a visitor grouped by task kind. A new thread does the work:
 * queryAllBackupRecordFiles collects paths, and getAllBackupRecords parses each one through
 * filterBackupRecordFile and readDataFromFile, filters the results and sorts each group. The
 * visitor is called from a finally block, so it gets an empty map when no file exists or listing
 * fails.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SDcardBackupRecordFinder {

	private SDcardBackupRecordFinder() {
	}

	/**
	 * Returns at once; the visitor runs later on the new worker thread, not the caller's, so UI
	 * work there must be posted. A null backupTaskID keeps records of every kind.
	 */
	public static void findBackupRecord(final Context context, final TaskID.BackupTaskID backupTaskID, final SDcardBackupRecordVisitor visitor) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Starts as an empty map so the visitor never receives null when listing throws
				// before the assignment.
				Map<TaskID.BackupTaskID, List<BackupRecord>> records = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();
				try {
					List<String> fileList = queryAllBackupRecordFiles();
					records = getAllBackupRecords(context, fileList, backupTaskID);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					visitor.onVisit(records);
					
				}
			}
		});

		thread.start();
	}

	/**
	 * 查询所有可恢复的文件列表
	 * @return
	 * @throws FileNotFoundException
	 */
	private static List<String> queryAllBackupRecordFiles() throws FileNotFoundException {

		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				// Accepts names ending in .zip or in backup; that suffix later picks the reader in
				// readDataFromFile.
				return filename.endsWith(".zip") || (dir.isDirectory() && filename.endsWith("backup"));
			}
		};
		
		List<String> fileList = new ArrayList<String>();
		
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		
		List<ExternalStorage.StorageInfo> infos = reader.getStorages();
		
		//外接SD卡
		for (ExternalStorage.StorageInfo info : infos) {
			File file = new File(info.rootPath);
        	// File(parent, child) joins the leading slash onto the storage root, giving the same
        	// backup folder under each root.
        	file = new File(file, "/data/com.lenovo.leos.cloud.sync/backup");
    		
    		if (file != null && file.exists()  && file.isDirectory()) {
    			
    			File[] files = file.listFiles(filter);
    			
    			if (files != null && files.length > 0){
    				
    				for (File eachBackupFile : files) {
    					fileList.add(eachBackupFile.getAbsolutePath());
    				}
    			}
    		}
		}
		
		// Throwing here makes the worker skip parsing and pass the empty map to the visitor.
		if (fileList.isEmpty()) {
			throw new FileNotFoundException("import file is null");
		}
		
		return fileList;
	}
	
	/**
	 * 获得备份记录列表
	 * @param context
	 * @param fileList 可恢复的文件列表
	 * @param backupTaskID
	 * @return
	 */
	private static Map<TaskID.BackupTaskID, List<BackupRecord>> getAllBackupRecords(Context context, List<String> fileList, TaskID.BackupTaskID backupTaskID) {

		String[] flist = new String[fileList.size()];
		flist = fileList.toArray(flist);

		Map<TaskID.BackupTaskID, List<BackupRecord>> records = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();

		final int length = flist.length;
		for (int i = 0; i < length; i++) {
			
			BackupRecord eachRecord = filterBackupRecordFile(context, flist[i]);
			
			if (eachRecord == null) {
				continue;
			}
			
			// BackupTaskID values are compared by identity. With a filter, records of another kind
			// or of no recognized kind are dropped; without one, unrecognized records are kept
			// under the null key, which HashMap allows.
			if (backupTaskID != null && (eachRecord.taskID == null || backupTaskID != eachRecord.taskID)) {
				continue;
			}
			
			List<BackupRecord> recordList = records.get(eachRecord.taskID);
			
			if (recordList == null) {
				recordList = new ArrayList<BackupRecord>();
				records.put(eachRecord.taskID, recordList);
			}
			recordList.add(eachRecord);
		}

		for (List<BackupRecord> recordList : records.values()) {

			// Sorts each group oldest first; comparing instead of subtracting keeps large long
			// values from overflowing, e.g. times 5 and 9 give -1.
			Collections.sort(recordList, new Comparator<BackupRecord>() {

				@Override
				public int compare(BackupRecord obj1, BackupRecord obj2) {

					if (obj1.backupDatetime == obj2.backupDatetime) {
						return 0;
					}
					return obj1.backupDatetime < obj2.backupDatetime ? -1 : 1;
				}
			});
		}

		return records;
	}

	/**
	 * 文件格式判断，不是本系统能识别的备份文件，则返回null<br/>
	 * 过滤条件：<br/>
	 * 1. 备份条数和备份时间格式，有一项异常，则认为不是系统可恢复的文件<br/>
	 * 2. 从备份文件中，找不到有效的任务id，则认为文件非法
	 * @param file
	 * @param context
	 * @return
	 */
	private static BackupRecord filterBackupRecordFile(Context context, String file) {

		// Any failure, such as a non-numeric count or time or a meta field without a colon, is
		// caught and the file is skipped by returning null.
		try {
			File checkFile = new File(file);
			if (!checkFile.exists()) {
				return null;
			}

			String[] source = readDataFromFile(file);

			if (source == null) {
				return null;
			}

			BackupRecord record = new BackupRecord();
			record.backupPackagePath = file;
			record.backupNumber = Integer.valueOf(source[0]);
			record.backupDatetime = Long.valueOf(source[1]);
			// An unrecognized kind string leaves taskID null but the record is still returned.
			if (source[2].equalsIgnoreCase("sms")) {
				record.taskID = TaskID.BackupTaskID.SMS;
			} else if (source[2].equalsIgnoreCase("Calllog")) {
				record.taskID = TaskID.BackupTaskID.CALLLOG;
			} else if (source[2].equalsIgnoreCase("contact")) {
				record.taskID = TaskID.BackupTaskID.CONTACT;
			} else if (source[2].equalsIgnoreCase("mms")) {
				record.taskID = TaskID.BackupTaskID.MMS;
			} else if (source[2].equalsIgnoreCase("app")) {
				record.taskID = TaskID.BackupTaskID.APP;
				// App packages also get their app list read into extensibleData; if that read
				// throws, the whole record is dropped.
				AppPackageFileReaderV2 appPackageFileReader = new AppPackageFileReaderV2(file);
				record.extensibleData = appPackageFileReader.readAppList(context);

			}

			return record;
		} catch (Exception e) {

			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Needs exactly three ;-separated key:value fields, else returns null, and gives their values
	 * reversed as {count, time, kind}: a:sms;b:1400;c:12 yields {12, 1400, sms}. Keys are ignored,
	 * and only the text between the first and second colon is kept.
	 */
	private static String[] readDataFromFile(String file) throws IOException {

		PackageFileReader packageFileReader;
		// Names ending in .zip use PackageFileReader; the backup-suffixed entries use
		// AppPackageFileReaderV2, which this assignment shows is a PackageFileReader subtype.
		if (file.endsWith(".zip")) {
			packageFileReader = new PackageFileReader(file);
		} else {
			packageFileReader = new AppPackageFileReaderV2(file);
		}

		String[] contents = packageFileReader.readMetaInfo().split(";");

		return contents == null || contents.length != 3 ? null : new String[] { contents[2].split(":")[1], contents[1].split(":")[1], contents[0].split(":")[1] };
	}

	/**
	 * Receives the results keyed by task kind, each list oldest first, on the worker thread.
	 */
	public interface SDcardBackupRecordVisitor {

		public void onVisit(Map<TaskID.BackupTaskID, List<BackupRecord>> records);
	}
}
