/*
 * Keeps app icons at two levels: an in-memory LruCache keyed by package name, and PNG files named
 * "<package>.png" in the app's private "icons" directory. The memory cache is built lazily by
 * whichever get or put runs first, and the directory is resolved once and then reused. asyncLoad
 * serves a memory hit at once and otherwise queues the request with IconDownloadManager, whose
 * tasks call readFile to load from disk and put to fill the memory cache. cleanAppIcon wipes both
 * levels.
 */
package com.lenovo.leos.cloud.sync.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewIconCache {
	public static final int ID_ICON_UPDATE = 256;
	/**
	 * Set from the first Context passed in and reused for all later calls.
	 */
	private static File iconPath;
	private static LruCache<String, Bitmap> lruCache;

	private static void prepare(Context context) {
		if (context == null) {
			throw new NullPointerException("context must not be null!");
		}
		int menClass = getMenClass(context);
		int cacheSize = getDefaultCacheSize(menClass);
		// The limit is counted in bytes because sizeOf returns each bitmap's byte size; for
		// example, a 48×48 ARGB_8888 bitmap has 192 row bytes and costs 192 × 48 = 9216.
		lruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	public static File getIconPath(Context context) {
		if(iconPath == null) {
			iconPath = context.getDir("icons", Context.MODE_PRIVATE);
		}
		return iconPath;
	}

	// One eighth of the app's memory class, in bytes.
	private static int getDefaultCacheSize(int menClass) {
		// For example, a memory class of 64 MB gives 1024 × 1024 × 64 / 8 = 8,388,608 bytes.
		int bytes = 1024 * 1024 * menClass / 8;
		return bytes;
	}

	private static int getMenClass(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The memory class is the per-app heap limit in megabytes.
		return am.getMemoryClass();
	}

	public static Bitmap get(Context context, String key) {
		if (lruCache == null) {
			prepare(context);
		}
		return lruCache.get(key);
	}

	public static void put(Context context, String key, Drawable drawable) {
		if (lruCache == null) {
			prepare(context);
		}
		// Expects a BitmapDrawable, either directly or as the current state of a
		// StateListDrawable; any other drawable type fails the cast.
		if (!(drawable instanceof StateListDrawable)) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			put(context, key, bd.getBitmap());
		} else {
			StateListDrawable sd = (StateListDrawable) drawable;
			Drawable d = sd.getCurrent();
			BitmapDrawable bd = (BitmapDrawable) d;
			put(context, key, bd.getBitmap());
		}
	}

	public static void put(Context context, String key, Bitmap bitmap) {
		if (lruCache == null) {
			prepare(context);
		}
		lruCache.put(key, bitmap);
	}
	
	public static void asyncLoad(CloudAppInfo app, ListView list,
			Handler handler) {
		Context context = list.getContext();
		Bitmap bitmap = get(context, app.getPackageName());
		// A memory hit updates the app right away and posts a message whose what is the app's
		// index and whose obj is the list; a miss hands the list itself to the download manager as
		// the view to notify.
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			app.setIcon(drawable);
			notifyDataChanged(app, list, handler);
		} else {
			IconDownloadManager.addExecutor(context, app, list, handler);
		}
	}
	
	public static void asyncLoad(ListItem item, final Context context, Handler handler) {
		Bitmap bitmap = get(context, item.getPackageName());
		if (bitmap != null) {
			final BitmapDrawable drawable = new BitmapDrawable(bitmap);
		    // Only CloudAppInfo items take the icon; for any other item, a memory hit does
		    // nothing.
		    if(item instanceof CloudAppInfo) {
	    		((CloudAppInfo)item).setIcon(drawable);
				if (handler != null) {
					Message message = handler.obtainMessage(ID_ICON_UPDATE, item);
					if (message != null) {
					    message.sendToTarget();
					}
	    		}
		    }
		} else {
			IconDownloadManager.addExecutor(context, item, handler);
		}
	}
	
	private static void notifyDataChanged(CloudAppInfo app, ListView list,
			Handler handler) {
		try {
			if (handler != null) {
				Message msg = handler.obtainMessage(app.getIndex(), list);
				handler.sendMessage(msg);
			}
		} catch(Exception ex) {
		}
	}
	
	public static void writeFile(final Context context, final String packageName, final Bitmap icon) {
		// Resolves and caches iconPath before it is read directly below.
		getIconPath(context);
		if(icon != null) {
			if(!iconPath.exists()) {
				iconPath.mkdirs();
			}
			FileOutputStream out = null;
			try {
				File file = getIconPath(context, packageName);
				out = new FileOutputStream(file);
				// The PNG format is lossless and ignores the quality value; the stream is closed
				// in finally whether or not compress succeeds.
				icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
			} finally {
				clean(out);
			}
		}
	}

	public static File getIconPath(final Context context, final String packageName) {
		getIconPath(context);
		if(!iconPath.exists()) {
			iconPath.mkdirs();
		}
		return new File(iconPath, packageName + ".png");
	}

    static void clean(Closeable out) {
    	if(out != null) {
    		try {
				out.close();
			} catch (IOException e) {
			}
    	}
    }

    public static Bitmap readFile(final Context context, final String packageName) {
        File icon = getIconPath(context, packageName);
        // Missing, non-regular and empty files all give null without opening a stream.
        if(icon.exists() && icon.isFile() && icon.length() > 0) {
        	FileInputStream inStream = null;
        	try {
				inStream = new FileInputStream(icon);
				// The finally block closes the stream after the scaled bitmap is built.
				return ScalingUtilities.createIconScaledBitmap(inStream, ScalingUtilities.ScalingLogic.FIT);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				clean(inStream);
			}
        }
        return null;
    }

    public static void cleanAppIcon(Context context){
    	try{
    		getIconPath(context);
    		// Files are deleted before the directory, since a non-empty directory cannot be
    		// deleted; getIconPath(context, packageName) recreates the directory later.
    		if(iconPath.exists()){
    			File[] files = iconPath.listFiles();
    			if(files != null){
    				for(File f : files){
    					f.delete();
    				}
    			}
    			iconPath.delete();
    		}
    		// Any exception here, including one from the memory cache, is swallowed.
    		lruCache.evictAll();
    	}catch(Exception e){
    		
    	}
    }
}
