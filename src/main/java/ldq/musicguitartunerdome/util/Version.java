/*
 * Downloads an update APK and hands it to the package installer. downLoadFile shows a progress
 * dialog and starts an asynchronous GET. On OkHttp's thread, saveFile streams the body into the
 * file and posts progress to the main-thread handler. Success dismisses the dialog and calls
 * installApk; a bad status or an IO error goes through downloadFailed.
 */
package ldq.musicguitartunerdome.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 版本更新: downloads the new APK into the app's external files folder
 * (musicCache/apk/<versionName>.apk) behind a progress dialog, then opens the package installer.
 */
public class Version {

    //与 res/xml/file_paths.xml 及 manifest 中的 provider 一致
    private static final String AUTHORITY = "ldq.musicguitartunerdome.fileprovider";

    private Context context;
    private String versionName;
    private String apkUrl;
    private ProgressDialog progressDialog;
    //下载回调在 OkHttp 线程, 界面操作切回主线程
    private Handler handler = new Handler(Looper.getMainLooper());

    public Version(Context context, String versionName, String apkUrl) {
        this.context = context;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
    }

    public void downLoadFile() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("版本更新");
        progressDialog.setMessage("正在下载新版本");
        progressDialog.setMax(100);
        // The user cannot close the dialog while the download runs; only success or downloadFailed
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final File file = new File(context.getExternalFilesDir(null), "musicCache/apk/" + versionName + ".apk");
        HttpUtil.api().asyncGet(apkUrl, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed here and reported as a failure without writing any
                // file.
                if (!response.isSuccessful()) {
                    response.close();
                    downloadFailed();
                    return;
                }
                // saveFile reads the whole body on this callback thread, so the install below
                // starts only once the file is complete.
                try {
                    saveFile(response.body(), file);
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadFailed();
                    return;
                }
                // Dismissing the dialog and starting the installer touch the UI, so they run on
                // the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        installApk(file);
                    }
                });
            }
        });
    }

    private void saveFile(ResponseBody body, File file) throws IOException {
        // Creates musicCache/apk if it is missing; the new FileOutputStream overwrites an earlier
        // file of the same name.
        file.getParentFile().mkdirs();
        long total = body.contentLength();
        long sum = 0;
        InputStream is = body.byteStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                //长度未知时进度条停在 0
                if (total > 0) {
                    // The multiplication is done in long before dividing: 4,194,304 of 8,388,608
                    // bytes gives 50. One post goes out per chunk read.
                    final int progress = (int) (sum * 100 / total);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(progress);
                        }
                    });
                }
            }
            fos.flush();
        } finally {
            // The finally block closes both streams even when a read or write throws; the
            // IOException still reaches the catch in onResponse.
            fos.close();
            is.close();
        }
    }

    /**
     * This is called from OkHttp's thread, so the dismiss and the toast are posted to the main
     * thread.
     */
    private void downloadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer opens in its own task, and this flag also lets a non-Activity context
        // start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0 起 file:// 不能交给别的应用
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
