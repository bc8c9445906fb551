// Stands in for com.umeng.socialize.media.UMImage of the Umeng share SDK (not served): an image to share, from
// a file or a URL, with an optional thumbnail.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UMImage {
    private final File file;
    private final String url;
    private UMImage thumb;

    public UMImage(Context context, File file) {
        this.file = file;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.file = null;
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public UMImage getThumb() {
        return thumb;
    }

    /** Reads the picture (a URL is downloaded: call off the main thread); null when it cannot be read. */
    public Bitmap toBitmap() {
        if (file == null && (url == null || url.isEmpty())) {
            return null;
        }
        try (InputStream in = file != null ? new FileInputStream(file) : new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
