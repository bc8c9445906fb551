/*
 * Reports and empties the app's internal and external cache folders. getCacheSize adds up both
 * trees through the recursive getFolderSize and turns the bytes into MB. clearAllCache runs the
 * recursive deleteContents on each folder and leaves the folders themselves in place.
 */
package ldq.musicguitartunerdome.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存: the app's internal and external cache folders, sized in MB and cleared together.
 */
public class CacheData {

    private Context context;

    public CacheData(Context context) {
        this.context = context;
    }

    /**
     * 缓存大小, MB, two decimals.
     */
    public double getCacheSize() {
        long size = getFolderSize(context.getCacheDir());
        size += getFolderSize(context.getExternalCacheDir());
        // Bytes become MB, rounded half-up to two places; for example, 1,500,000 bytes is 1.4305
        // MB and gives 1.43.
        return new BigDecimal(size / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 清空缓存: deletes everything inside both folders (the folders stay); true when all of it went.
     */
    public boolean clearAllCache(Context context) {
        boolean cleared = deleteContents(context.getCacheDir());
        // The call sits to the left of &&, so the external folder is still emptied when the
        // internal one failed.
        return deleteContents(context.getExternalCacheDir()) && cleared;
    }

    private long getFolderSize(File file) {
        // A folder that is null (external storage absent) or missing counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private boolean deleteContents(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        boolean deleted = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // File.delete removes only empty directories, so a directory's children go first.
                // Each call sits left of &&, so one failure does not skip the rest.
                if (child.isDirectory()) {
                    deleted = deleteContents(child) && deleted;
                }
                deleted = child.delete() && deleted;
            }
        }
        return deleted;
    }
}
