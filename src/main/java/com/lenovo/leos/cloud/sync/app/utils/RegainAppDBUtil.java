/*
 * Keeps one shared in-memory RegainAppDB that records restored apps and restore start and end
 * times, and stores it as a serialized object file named after the user under the external app
 * data directory. Callers add entries and timestamps, then call save. Save writes to a temp file,
 * puts it in place of the old file and, if the rename succeeds, starts an empty in-memory record.
 * getLastestRestoredAppInfos reloads from the file only while memory holds no data, so reads after
 * a save come from disk.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.RegainAppDB;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

public final class RegainAppDBUtil
{
	/**
	 * Created lazily; the Context given on the first getInstance call fixes the file path for
	 * every later caller.
	 */
	private static RegainAppDBUtil util = null;
	private RegainAppDB regainAppDB;
	private String path = ".obj";

	private RegainAppDBUtil(Context context)
	{
		// Path is directory plus user name plus the ".obj" suffix held by the field initializer.
		path = Devices.getExternalAppDataDirectory()
				+ Utility.getUserName(context) + this.path;
		if (this.regainAppDB == null)
			this.regainAppDB = new RegainAppDB();
	}

	public static RegainAppDBUtil getInstance(Context context)
	{
		if (util == null)
		{
			synchronized (RegainAppDBUtil.class)
			{
				// Second check inside the lock stops two threads that both saw null from each
				// building an instance.
				if (util == null)
				{
					util = new RegainAppDBUtil(context);
				}
			}
		}
		return util;
	}

	public void addRestoredAppInfo(RestoredAppInfo restoredAppInfo)
	{
		this.regainAppDB.addRestoredAppInfo(restoredAppInfo);
	}

	public void clearRestoredAppInfo()
	{
		this.regainAppDB.clearRestoredAppInfo();
	}

	public List<RestoredAppInfo> getLastestRestoredAppInfos()
	{
		// On any read or cast failure the exception is only printed, and the list comes from the
		// current empty record.
		if (!this.regainAppDB.hasData())
		{
			ObjectInputStream ois = null;
			try
			{
				ois = new ObjectInputStream(new FileInputStream(this.path));
				this.regainAppDB = (RegainAppDB) ois.readObject();
				ois.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				IOUtils.cleanup(ois);
			}
		}
		return this.regainAppDB.getLastestRestoredAppInfos();
	}

	/**
	 * 设置应用恢复的总时间
	 * 
	 * @param startTime
	 */
	public void setRestoredTime(long startTime)
	{
		// Start time comes from the argument and end time is the current clock time.
		setRestoredStartTime(startTime);
		setRestoredEndTime();
	}

	public void setRestoredStartTime()
	{
		this.regainAppDB.setRestoreStartTime(new Date().getTime());
	}

	public void setRestoredEndTime()
	{
		this.regainAppDB.setRestoreEndTime(new Date().getTime());
	}

	public void setRestoredStartTime(long restoredStartTime)
	{
		this.regainAppDB.setRestoreStartTime(restoredStartTime);
	}

	/**
	 * 将内存中的状态存入到磁盘文件中
	 */
	public void save()
	{
		// Nothing is written while memory is empty, so an existing file is left untouched.
		if (this.regainAppDB.hasData())
		{
			File f = new File(this.path);
			File tmp = new File(this.path + ".tmp");
			ObjectOutputStream oos = null;
			try
			{
				oos = new ObjectOutputStream(new FileOutputStream(tmp,
						false));
				oos.writeObject(this.regainAppDB);
				oos.flush();
				oos.close();
				// If the rename fails, the data stays in memory and in the .tmp file.
				f.delete();
				// Memory is reset only after a successful rename, so a failed save keeps its
				// entries for the next attempt.
				if (tmp.renameTo(f))
					this.regainAppDB = new RegainAppDB();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				IOUtils.cleanup(oos);
			}
		}
	}
}
