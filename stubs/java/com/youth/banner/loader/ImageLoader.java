// Stands in for com.youth.banner.loader.ImageLoader of the banner library 1.4 (not served): makes the image view
// of one page and puts a picture into it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
