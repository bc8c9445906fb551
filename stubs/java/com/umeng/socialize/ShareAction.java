// Stands in for com.umeng.socialize.ShareAction of the Umeng share SDK (not served). The share itself is handed
// to the WeChat SDK (com.tencent.mm.opensdk, served): a web page or a picture, to a chat (WEIXIN) or to Moments
// (WEIXIN_CIRCLE). WeChat's answer comes back to the app's wxapi.WXEntryActivity as usual.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.ByteArrayOutputStream;

import ldq.musicguitartunerdome.base.Url;

public class ShareAction {
    private static final String TAG = "ShareAction";
    private static final int THUMB_SIZE = 150; // px, longer side of the thumbnail WeChat shows

    private final Activity activity;
    private SHARE_MEDIA[] displayList;
    private SHARE_MEDIA platform;
    private String text;
    private UMImage image;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    /** Lets the user choose one of the display list (微信 / 朋友圈), then shares to it. */
    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) {
            names[i] = displayList[i] == SHARE_MEDIA.WEIXIN ? "微信" : "朋友圈";
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, (dialog, which) -> {
                    platform = displayList[which];
                    share();
                })
                .show();
    }

    /** Shares to the platform: the pictures are read on a worker thread, then WeChat is asked on the main one. */
    public void share() {
        final SHARE_MEDIA target = platform;
        final Context context = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final WXMediaMessage message = buildMessage();
            if (message == null) {
                Log.w(TAG, "nothing to share: the picture cannot be read");
                return;
            }
            main.post(() -> {
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "share" + System.currentTimeMillis();
                req.message = message;
                req.scene = target == SHARE_MEDIA.WEIXIN
                        ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                IWXAPI api = WXAPIFactory.createWXAPI(context, Url.APP_ID, true);
                api.registerApp(Url.APP_ID);
                api.sendReq(req);
            });
        }).start();
    }

    private WXMediaMessage buildMessage() {
        WXMediaMessage message;
        UMImage thumb;
        if (web != null) {
            message = new WXMediaMessage(new WXWebpageObject(web.toUrl()));
            message.title = web.getTitle();
            message.description = web.getDescription();
            thumb = web.getThumb();
        } else {
            Bitmap bitmap = image.toBitmap();
            if (bitmap == null) {
                return null;
            }
            message = new WXMediaMessage(new WXImageObject(bitmap));
            message.description = text;
            thumb = image.getThumb();
        }
        Bitmap thumbBitmap = thumb == null ? null : thumb.toBitmap();
        if (thumbBitmap != null) {
            message.thumbData = thumbData(thumbBitmap);
        }
        return message;
    }

    // WeChat takes a small JPEG thumbnail (at most 32 KB)
    private static byte[] thumbData(Bitmap bitmap) {
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            small.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > WXMediaMessage.THUMB_LENGTH_LIMIT && quality > 0);
        return out.toByteArray();
    }
}
