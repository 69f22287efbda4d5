/*
 * Returns the app's files and cache directories, rewriting them to sit under the data directory's
 * "/data/" prefix when the context reports them somewhere else. Both getters share remapToDataDir.
 */
package galdevio;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {
    private Context context;
    private static final String dataPrefix = Environment.getDataDirectory().getAbsolutePath() + "/data/";

    public StoragePaths(Context context) {
        this.context = context;
        this.context.getCacheDir();
        this.context.getFilesDir();
    }

    public File getDataFilesDir() {
        File getFilesDir = context.getFilesDir();
        String path = getFilesDir.getAbsolutePath();
        // Paths already under the prefix are returned unchanged.
        if(!path.startsWith(dataPrefix)) {
            getFilesDir = remapToDataDir(path);
        }
        return getFilesDir;
    }

    private File remapToDataDir(String currentDataPath) {
        // Everything before the package name is swapped for the prefix. For example,
        // "/data/user/0/com.example.app/files" with the prefix "/data/data/" becomes
        // "/data/data/com.example.app/files". The path must contain the package name; otherwise
        // indexOf gives -1 and substring throws.
        final String regularPath = currentDataPath.substring(0, currentDataPath.indexOf(context.getPackageName()));
        String newOne = currentDataPath.replaceFirst(regularPath, dataPrefix);
        return new File(newOne);
    }


    public File getDataCacheDir() {
        File getCacheDir = context.getCacheDir();
        String path = getCacheDir.getAbsolutePath();
        if(!path.startsWith(dataPrefix)) {
            getCacheDir = remapToDataDir(path);
        }
        return getCacheDir;
    }

}
