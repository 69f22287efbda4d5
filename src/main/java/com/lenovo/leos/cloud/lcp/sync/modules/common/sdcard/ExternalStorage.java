/*
 * Finds the device's storage volumes and reports their paths, free and total space, and whether
 * each is removable or emulated. FstabReader.getStorages first refreshes the shared removability
 * map sStorageRemovabe through loadStorageVolumneList. That refresh goes through a reflectively
 * built or system StorageManager, or through the switch-storage property. getStorages then
 * measures each path with StatFs. The public static helpers build a fresh reader per call and pick
 * a root path, an available root, or sum the free space from that list. isExternalStorageDirectory
 * reads the map as last filled, so it depends on some earlier getStorages call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Object: 存储扫描</p>
 */
public final class ExternalStorage {
	/**
	 * Folder name appended under the chosen storage root by getStorageRootPath and
	 * getAvailableStorageInfo.
	 */
	public static final String ROOT_NAME = "LesyncDownload";
	
	/**
	 * Maps each volume root path to its removable flag. It is cleared and refilled on every
	 * getStorages call, and holds no USB paths.
	 */
	private final static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Returns the removable flag of the first cached root that prefixes filePath, in the map's
	 * iteration order. With no match, or an empty cache, it answers whether the path lies under
	 * the primary external storage directory.
	 */
	public static boolean isExternalStorageDirectory(Context context, String filePath)
	{
		if (filePath == null) return false;
		try
		{
			Set<String> setDir = sStorageRemovabe.keySet();
			Iterator<String> setit = setDir.iterator();
			while (setit.hasNext())
			{
				String setdir = setit.next();
				if (filePath.startsWith(setdir))
				{
					return sStorageRemovabe.get(setdir);
				}
				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
			
		
			
		return filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	/**
	 * One volume's root and its sizes. availableSpace and totalSpace are in KB, and diskType is
	 * one of the three constants below.
	 */
	public static class StorageInfo {
		public int diskType = DISK_TYPE_UNKNOWN;
		public final static int DISK_TYPE_UNKNOWN = 0;
		public final static int DISK_TYPE_EMULATED = 1;
		public final static int DISK_TYPE_REMOVABLE = 2;
		public long availableSpace;
		public long totalSpace;
		public int availableBlocks;
		public String rootPath;
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof StorageInfo)) {
				return false;
			}
			StorageInfo other = (StorageInfo) o;
			// Two entries are equal when their root paths are equal, including both null. This
			// lets getStorageInfoList drop duplicate mount points.
			return rootPath == other.rootPath || (rootPath != null && rootPath.equals(other.rootPath));
		}
		
		@Override
		public int hashCode() {
			// Concatenating with "" turns a null root into "null", so hashing never throws and
			// stays consistent with equals.
			return ("" + rootPath).hashCode();
		}
	}
	
	public static String getInternalSDDirectory(){
		return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);		
	}
	/**
	 * Returns the first volume of the requested type, even if its directory is missing. Failing
	 * that, it returns the first listed root that exists as a directory, or else the primary
	 * external storage path.
	 */
	private static String findSDDirectory(int type){
		FstabReader fb=new FstabReader();
		List<StorageInfo> s=fb.getStorages();
		String rl=null;
		for(StorageInfo items:s){
			String root=items.rootPath;		    	
			File f=new File(root);
			if(rl==null&&f.exists()&&f.isDirectory())
				rl=root;
			if(items.diskType==type){
		     	return root;		     	
		    }
		}	
		if(rl==null){
			rl=Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return rl;		
	}
	public static String getExternalSDDirectory(){
		return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
		
	}
	
	private ExternalStorage() {
	}
	
	/**
	 * Reports true whenever primary storage is mounted. Otherwise it reports true only if
	 * getStorages finds at least one volume with free blocks.
	 */
	public static boolean isStorageExist(Context context) {
		boolean isExist = true;

		String storageState = Environment.getExternalStorageState();
		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, this returns false unless another volume is found.
			FstabReader fsReader = new FstabReader();
			int providersCount = fsReader.getStorages().size();
			if (providersCount <= 0) {
				isExist = false;
			}
		}
		return isExist;
	}

	
	public static String getStorageRootPath(Context context) {
		String availableRootPath = getAvailableStorage(context);
		StringBuilder sb = new StringBuilder();
		sb.append(availableRootPath);
		sb.append(File.separator);
		sb.append(ROOT_NAME);
		return sb.toString();
	}
	
	/**
	 * Picks the first volume, in the snapshot map's iteration order, with more than 10 MB free. If
	 * none qualifies it takes the first volume, and if none was found it takes the primary
	 * external directory.
	 */
	public static String getAvailableStorage(Context context) {
		// 获取存储路径
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> list = fsReader.getStorages();
		if (list == null || list.size() == 0) {
			return (Environment.getExternalStorageDirectory() == null ? null : Environment
					.getExternalStorageDirectory().getAbsolutePath());
		}

		String availableRootPath = null;
		for (StorageInfo info : list) {
			// availableSpace is in KB, so the integer division yields MB. For example, 10240 KB
			// gives 10 and is rejected, while 11264 KB gives 11 and is accepted.
			if (info.availableSpace / 1024 > (10)) {
				availableRootPath = info.rootPath;
				break;
			}
		}
		if (availableRootPath != null)
			return availableRootPath;
		else
			return list.get(0).rootPath;
	}		
	/**
	 * Returns a new StorageInfo for the first volume with more than 10 MB free. Its root has
	 * ROOT_NAME appended and only the free space is copied. It returns null when no volume
	 * qualifies.
	 */
	public static StorageInfo getAvailableStorageInfo(Context context) {
		// 获取存储路径
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> list = fsReader.getStorages();
		if (list.size() > 0) {
			for(StorageInfo storageInfo : list)
			{
				if (storageInfo.availableSpace / 1024 > (10))
				{
					StorageInfo info = new StorageInfo();
					info.rootPath = storageInfo.rootPath + File.separator + ROOT_NAME;
					info.availableSpace = storageInfo.availableSpace;
					return info;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sums free space in KB over all found volumes. With none, it falls back to the primary
	 * external storage measured in KB.
	 */
	public static long getStorageAvailableSpace(Context context)
	{
		// 获取存储路径
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> list = fsReader.getStorages();
		long availableSize = 0;
		if (list == null || list.size() == 0) {
			availableSize = getSystemAvailableSize();
		}
		else
		{
			for(StorageInfo storage : list)
			{
				availableSize += storage.availableSpace;
			}
		}
		
		return availableSize;
	}
	
	
    /**
     * Free space of the primary external directory in KB (block size × available blocks / 1024).
     * It yields 0 when the directory is null or StatFs throws.
     */
    public static long getSystemAvailableSize()  
    {  
        try {  
            File file = Environment.getExternalStorageDirectory(); 
            if (file != null)
            {
	            StatFs stat = new StatFs(file.getPath());  
	            long blockSize = stat.getBlockSize();  
	            long availableBlocks = stat.getAvailableBlocks();
	            return (blockSize * availableBlocks)/1024;  
            }
		} catch (Exception e) {
		}
        return 0;
    }  	
	
	
    /**
     * Builds the storage list for one call: storages starts empty in init and getStorages appends
     * to it. The fstab-scanning methods instead feed an OnFsFoundListener.
     */
    public static final class FstabReader {
    	public static interface OnFsFoundListener {
    		void onFsFound(StorageInfo storageInfo);
    	}
    	
    	
    	private String etcDirectoryPath = "/system/etc/";
    	private String fstabFileSubfix = ".fstab";
    	
    	List<StorageInfo> storages;
    	
    	public FstabReader() {
    		init();
    	}
    	
    	public int size() {
    		return storages == null ? 0 : storages.size();
    	}
    	
    	public List<StorageInfo> getStorages() {
      		
    		// Refreshes the shared map first, then iterates a HashMap copy so a concurrent refresh
    		// cannot change the keys being walked.
    		loadStorageVolumneList(sStorageRemovabe);
    		HashMap<String, Boolean> set = new HashMap<String, Boolean>(sStorageRemovabe);
    		Set<String> paths=set.keySet();
    		Iterator<String> iter=paths.iterator();
    		while(iter.hasNext()){
    			String path=iter.next();
    			StatFs stat;
				try {
					stat = new StatFs(path);
					StorageInfo st=new StorageInfo();
					st.availableBlocks=stat.getAvailableBlocks();
					// Volumes with no available blocks, such as unmounted ones, are left out of
					// the list entirely.
					if(st.availableBlocks==0)
						continue;
					// Multiplying as long before dividing by 1024 avoids int overflow. For
					// example, 1,000,000 blocks × 4096 bytes / 1024 = 4,000,000 KB.
					st.availableSpace = Long.parseLong("" + stat.getAvailableBlocks())
							* Long.parseLong("" + stat.getBlockSize())
							/ Long.parseLong("1024");

					st.totalSpace = Long.parseLong("" + stat.getBlockCount())
							* Long.parseLong("" + stat.getBlockSize())
							/ Long.parseLong("1024");
					st.rootPath=path;
					storages.add(st);
				} catch (Exception e) {

					e.printStackTrace();
				}	
    		}
    		      		
    		
    		
    		for (StorageInfo storageInfo : storages) {
    			Boolean isRemovable = sStorageRemovabe.get(storageInfo.rootPath);
    			if (isRemovable == null) {
    				// A lookup without a value gives UNKNOWN if the map is empty or contains the
    				// key, and EMULATED otherwise. Present values map true to REMOVABLE and false
    				// to EMULATED.
    				storageInfo.diskType = sStorageRemovabe.containsKey(storageInfo.rootPath) || sStorageRemovabe.isEmpty()  ? StorageInfo.DISK_TYPE_UNKNOWN : StorageInfo.DISK_TYPE_EMULATED;
    			} else if (isRemovable) {
    				storageInfo.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
    			} else {
    				storageInfo.diskType = StorageInfo.DISK_TYPE_EMULATED;
    			}
			}
    		
	    	return storages;
    	}
    	
    	private void init() {
    		storages = new ArrayList<StorageInfo>();
    	}
    	
    	/**
    	 * Collects volumes from the fstab files, or from the default storage when there are none,
    	 * and skips any root path already collected.
    	 */
    	private List<StorageInfo> getStorageInfoList() {
    		final List<StorageInfo> storageList = new ArrayList<StorageInfo>();
    		OnFsFoundListener listener = new OnFsFoundListener() {
				@Override
				public void onFsFound(StorageInfo storage) {
					if (!storageList.contains(storage)) {
						storageList.add(storage);
					}
				}
				
			};
    		iterateFileSystem(listener);
    		return storageList;
    	}
    	
    	private File[] findFstabFiles() {
    		File etcDirectory = new File(etcDirectoryPath);
    		if (!etcDirectory.exists() || etcDirectory.isFile()) {
    			return null;
    		}
    		return etcDirectory.listFiles(new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String filename) {
    				return filename != null && filename.endsWith(fstabFileSubfix);
    			}
			});
    	}
    	
    	/**
    	 * Uses the default external directory only when /system/etc has no *.fstab files or cannot
    	 * be listed.
    	 */
    	protected void iterateFileSystem(OnFsFoundListener listener) {
    		
			File[] rc = findFstabFiles();
       		if (rc == null || rc.length == 0) {
       			browseDefaultStorage(listener);
       		} else {
    			for (File file : rc) {
    				browseFstabFile(listener, file);
    			}
    		}
    	}

    	/**
    	 * Reports the primary external directory as a single volume. It does nothing when that
    	 * directory is null or missing.
    	 */
    	public void browseDefaultStorage(OnFsFoundListener listener) {
    		File file = Environment.getExternalStorageDirectory();
    		if (file == null || !file.exists()) {
    			return;
    		}
    		String absolutePath = file.getAbsolutePath();
    		StatFs stat = new StatFs(absolutePath);
    		
			StorageInfo st=new StorageInfo();

    		st.availableBlocks=stat.getAvailableBlocks();
    		st.availableSpace = 1L* stat.getAvailableBlocks()
					* stat.getBlockSize() / 1024L;
    		
			st.totalSpace = 1L * stat.getBlockCount()
					* stat.getBlockSize() / 1024L;
			st.rootPath=absolutePath;
			listener.onFsFound(st);
    	}
    	
    	/**
    	 * Reads the file as UTF-8 line by line and reports one volume per usable dev_mount line.
    	 * Any exception ends the scan of that file.
    	 */
    	private void browseFstabFile(OnFsFoundListener listener, File file) {
    		if (!file.exists()) return;
			InputStreamReader inputStreamReader = null;
			BufferedReader br = null;
			try {
				inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				if (inputStreamReader != null) {
					br = new BufferedReader(inputStreamReader);
					String line = br.readLine();
					while (line != null) {
						if (!line.startsWith("dev_mount")) {
							line = br.readLine();
							continue;
						}

						// Splits on single whitespace characters. For example, "dev_mount sdcard
						// /mnt/sdcard auto" gives "/mnt/sdcard" as the third token, the mount
						// point.
						String[] fsParts = line.split("\\s");
						if (fsParts == null || fsParts.length < 3) {
							line = br.readLine();
							continue;
						}
						String path = fsParts[2];
						StatFs stat = new StatFs(path);
						// 判断外部存储是否可读写
						File tmpFile = new File(path);
						// Mount points the app cannot both read and write are skipped.
						if (!tmpFile.canRead() || !tmpFile.canWrite()) {
							line = br.readLine();
							continue;
						}

						StorageInfo st = new StorageInfo();

						st.availableBlocks = stat.getAvailableBlocks();
						st.availableSpace = 1L * stat.getAvailableBlocks()
								* stat.getBlockSize() / 1024L;

						st.totalSpace = 1L * stat.getBlockCount()
								* stat.getBlockSize() / 1024L;
						st.rootPath = path;

						listener.onFsFound(st);
						line = br.readLine();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtil.close(inputStreamReader);
				IOUtil.close(br);
			}
    	}
    }

	/**
	 * Fills cache with root path → removable. If the switch-storage property names "sdcard", only
	 * the primary external directory is stored, as removable. Otherwise it calls
	 * StorageManager.getVolumeList reflectively. If no such method is found, the cache stays
	 * empty.
	 */
	private static void loadStorageVolumneList(Map<String, Boolean> cache) {
		cache.clear();
		if ("sdcard".equalsIgnoreCase(getSwitchStorage())){
			cache.put(Environment.getExternalStorageDirectory().getAbsolutePath(),true);
			return;
		}
		Method method = null;
		Object storageManager = getStorageManager();
		if (storageManager != null) {
			for (Method m : storageManager.getClass().getDeclaredMethods()) {
				if ("getVolumeList".equals(m.getName()) && m.getParameterTypes().length == 0) {
					method = m;
					break;
				}
			}
		}
		if (method == null) {
			return;
		}
		try {
			method.setAccessible(true);
			// Each volume's mPath may be a String or a File. A field of any other type leaves that
			// volume without a path, so it is not cached.
			Object[] volumeArray = (Object[]) method.invoke(storageManager);
			for (Object volume : volumeArray) {
				String mPath = null;
				Boolean isRemovable = null;
				
				Field[] fields = volume.getClass().getDeclaredFields();
				for (Field field : fields) {
					String name = field.getName();
					if ("mPath".equals(name)) {
						field.setAccessible(true);
						Object obj = field.get(volume);
						if (obj == null) {
							continue;
						}
						if (obj instanceof String) {
							mPath = (String) obj;
						} else if (obj instanceof File) {
							File file = (File) obj;
							mPath = file.getAbsolutePath();
						} else {
							Log.d("DEBUG","Unsupport this type: " + obj.getClass());
						}
					}
					if ("mRemovable".equals(name)) {
						field.setAccessible(true);
						isRemovable = (Boolean) field.get(volume);						
					}
				}
				// USB 存储不计入
				if (mPath != null && isRemovable != null && !mPath.contains("usb")) {
					// A volume is stored only when both its path and its removable flag were read.
					// Volumes whose path contains "usb" are excluded.
					cache.put(mPath, isRemovable);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Tries the StorageManager(Looper) constructor with the main looper. If any reflective step
	 * fails, it falls back to the system storage service from the application context, and returns
	 * null when that context is unavailable.
	 */
	private static Object getStorageManager() {
		try {
			Class<?> clazz = Class.forName("android.os.storage.StorageManager");
			Constructor<?> cons = clazz.getConstructor(Looper.class);
			return cons.newInstance(Looper.getMainLooper());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		Context context = Devices.getsApplicationContext();
		if (context != null) {
			return (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		}
		return null;
	}

	/**
	 * Reads the system property persist.sys.switch_storage through Build's getString method. For
	 * example, "sdcard,1" gives "sdcard". Values such as "sdcard,0", values with other than two
	 * comma parts, or any failure give null.
	 */
	private static String getSwitchStorage(){
		String ret  = null;
		try {
			String methodname = "getString";
			Method getStringMethod = Build.class.getDeclaredMethod(methodname, String.class);
			if (getStringMethod != null) {
				getStringMethod.setAccessible(true);
				String switchStorage = (String) getStringMethod.invoke(null, "persist.sys.switch_storage");
				if (switchStorage != null) {
					String[] sp = switchStorage.split(",");
					if (sp.length == 2) {
						if (!("0".equals(sp[1]))) {
							ret = sp[0];

						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return ret;
	}

	/**
	 * 获取可用存储的剩余空间（字节）
	 */
	public static long getAvailableSize(Context context){
		// Unlike the KB-based helpers, this returns bytes.
		String path=getAvailableStorage(context);
		if(path==null||"".equals(path))
			path=Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(path);
		
		return (long)stat.getAvailableBlocks() * stat.getBlockSize();

	}
}
