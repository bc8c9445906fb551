// Stands in for com.jph.takephoto.app.TakePhoto of TakePhoto (not served): takes a picture with the camera or
// picks one from the gallery, optionally compressed, and reports to a TakeResultListener.
package com.jph.takephoto.app;

import android.net.Uri;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;

public interface TakePhoto {

    /** The camera writes the picture to outPutUri. */
    void onPickFromCapture(Uri outPutUri);

    void onPickFromGallery();

    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
