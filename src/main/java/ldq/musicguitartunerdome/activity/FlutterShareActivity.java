/*
 * Shows a bottom share panel for the sid and mid it is started with. initView posts those ids with
 * the user id to the generatetemplate endpoint, and the parsed reply lands in gsiResult. Each
 * network callback reports back to the main thread through handler: AUTO_DOWNLOAD_IMAGE runs
 * checkImage, which downloads the image into a cache file and then sends SHOW_SHARE_IMAGE so Glide
 * shows it in ivBgPic. Message code 3 shows its text as a toast. The shared field file stays null
 * until that cache copy exists, and the download and share buttons do nothing until then.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.LoadDialog;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.GetShareImgBean;
import ldq.musicguitartunerdome.bean.GetShareImgResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

//分享底部弹窗
public class FlutterShareActivity extends BaseActivity {
    private RelativeLayout rlPay;
    private ImageView ivClose;

    /**
     * Written on the OkHttp callback thread and read on the main thread only after the
     * AUTO_DOWNLOAD_IMAGE message is handled.
     */
    private GetShareImgResult gsiResult;
    private SPUtils sp;

    /**
     * Message codes for handler; code 3, used inline, means "show msg.obj as a toast".
     */
    private final int AUTO_DOWNLOAD_IMAGE = 1;//自动下载图片
    private final int SHOW_SHARE_IMAGE = 2;//显示图片
    private String image;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_flutter_share;
    }

    @Override
    public void initSetting() {
        initImmersionBarForTopBar(findViewById(R.id.rl_pay));
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        int sid = intent.getIntExtra("sid", 0);
        int mid = intent.getIntExtra("mid", 0);
        rlPay = (RelativeLayout) findViewById(R.id.rl_pay);
        ivClose = (ImageView) findViewById(R.id.iv_close_dialog);
        ivBgPic = (ImageView) findViewById(R.id.iv_bgpic);

        tvDw = (TextView) findViewById(R.id.tv_download);
        tvWx = (TextView) findViewById(R.id.tv_wx);
        tvPyq = (TextView) findViewById(R.id.tv_pyq);

        // Store 0 is the one holding the user id read in getShareImage.
        if (sp == null) {
            sp = new SPUtils(this, 0);
        }

        getShareImage(sid, mid);
    }

    @Override
    public void initEvent() {
        ivClose.setOnClickListener(this);

        tvDw.setOnClickListener(this);
        tvWx.setOnClickListener(this);
        tvPyq.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // 180 out of 255 leaves the panel background about 70% opaque.
        rlPay.getBackground().setAlpha(180);//0~255透明度值

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_dialog:
                finish();
                break;
            case R.id.tv_download:
                // file is set only after the automatic download succeeds, so a tap before then is
                // ignored.
                if(file != null){
                    downloadImg();
                }
                break;
            case R.id.tv_wx:
                if (file != null) {
                    UMImage umImage = new UMImage(this, file);
                    // The WEIXIN share uses the image as its own thumbnail; the WEIXIN_CIRCLE
                    // share below sets none.
                    umImage.setThumb(umImage);
                    new ShareAction(FlutterShareActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .withText("")
                            .withMedia(umImage)
                            .share();
                }
                break;
            case R.id.tv_pyq:
                if (file != null) {
                    UMImage umImage = new UMImage(this, file);
                    new ShareAction(FlutterShareActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withText("")
                            .withMedia(umImage)
                            .share();
                }
                break;
        }
    }

    /**
     * Asks the server to generate the share image; the reply drives the rest of the flow through
     * handler.
     */
    public void getShareImage(int sid, int mid) {
        int uid = (int) sp.get("id", 0);
        GetShareImgBean getShareImgBean = new GetShareImgBean();
        getShareImgBean.setSid(sid);
        getShareImgBean.setMid(mid);
        getShareImgBean.setUid(uid);
        Gson gson = new Gson();
        String json = gson.toJson(getShareImgBean);

        // One Message per request; each callback path sends it at most once, since a Message
        // cannot be queued twice.
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://app.example/api/generatetemplate", json, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                // An empty body turns into a toast and the flow stops; a body that fails to parse
                // only logs, so the panel keeps its placeholder.
                if (responseStr.isEmpty()) {
                    message.what = 3;
                    message.obj = "图片获取失败";
                    handler.sendMessage(message);
                    return;
                }
                try {
                    gsiResult = gson.fromJson(responseStr, GetShareImgResult.class);
                    message.what = AUTO_DOWNLOAD_IMAGE;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = 3;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        });
    }

    private void checkImage() {
        // Only error_code 0 together with error_msg "ok" goes on; any other reply ends the flow
        // with no message to the user.
        if (gsiResult.getError_code() == 0 && "ok".equals(gsiResult.getError_msg())) {
            image = gsiResult.getData().getImg();
            if (image != null && !image.isEmpty()) {
                autoDownloadImg();
            }
        }
    }

    /**
     * Saves the generated image to a fixed path, so each run overwrites the previous copy.
     */
    private void autoDownloadImg() {
        String pathcache = Environment.getExternalStorageDirectory() + "/musicCache/shard";
        Message message = new Message();
        HttpUtil.api().asyncGet(image, null, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = response.body().byteStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                File filepath = new File(pathcache);
                // If the folder neither exists nor can be created, nothing is sent and file stays
                // null.
                if (filepath.exists() || filepath.mkdirs()) {
                    try {
                        file = new File(pathcache + "/" + "share" + ".jpg_");
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        message.what = SHOW_SHARE_IMAGE;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        // Reset so a half-written file never enables the share and download
                        // buttons.
                        file = null;
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = 3;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        });
    }

    private void checkDwImage() {
        ShowDialog();
    }

    public void ShowDialog() {
        if (file != null) {
            // Both Glide caches are skipped because the cache file keeps the same path while its
            // content changes, and a cached entry could show the previous image.
            Glide.with(this)
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.fingering_default).into(ivBgPic);
        }
    }

    private File file = null;

    /**
     * Fetches the image again with type 1, saves it under musicCache/share, adds it to the
     * MediaStore and asks the media scanner to index it so it appears in the gallery. The loading
     * dialog is dismissed on success, on a caught error and on failure.
     */
    private void downloadImg() {
        String pathcache = Environment.getExternalStorageDirectory() + "/musicCache/share";
        Message message = new Message();
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        Dialog dialog = LoadDialog.getInstance(this, "正在加载");
        dialog.show();
        HttpUtil.api().asyncGet(image, params, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = response.body().byteStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                File filepath = new File(pathcache);
                if (filepath.exists() || filepath.mkdirs()) {
                    // Stays empty unless image is set; otherwise it is the last path segment, e.g.
                    // ".../img/cover.png" gives "cover.png", which is also used as the MediaStore
                    // title.
                    String picName = "";

                    if (image != "" && image != null) {
                        picName = image.substring(image.lastIndexOf("/") + 1);
                    }

                    try {
                        // The name is picName without its extension. For example, "cover.png"
                        // gives "cover.jpg". file then points at this copy for later shares.
                        file = new File(pathcache + "/" + picName.replaceAll("\\.[^.]*$", "") + ".jpg");
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), picName, null);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                        message.what = 3;
                        message.obj = "成功下载到手机中";
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached even when the folder could not be made or the save threw, so the dialog
                // never stays open after a response.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = 3;
                message.obj = e.getMessage();
                handler.sendMessage(message);
                dialog.dismiss();
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so messages from the OkHttp threads
     * are handled on the main looper.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after destroy, e.g. from a request that finished late.
            if (isDestroyed()) return;
            switch (msg.what) {
                case 3:
                    Toast.makeText(FlutterShareActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case AUTO_DOWNLOAD_IMAGE:
                    checkImage();
                    break;
                case SHOW_SHARE_IMAGE:
                    checkDwImage();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Clears queued messages; callbacks still in flight are caught by the isDestroyed
            // check in handleMessage.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private ImageView ivBgPic;

    private TextView tvDw;
    private TextView tvWx;
    private TextView tvPyq;
}
