/*
 * Waits one second after showing its layout, then asks for audio recording and external storage
 * read/write under request code 105. PermissionGen maps the platform result to the annotated
 * success or fail method by that code. On success, the "type" extra picks the next screen: 1 opens
 * GenlianActivity with the received DataBean, standardValue and videoURL, and 2 opens
 * SongListActivity. Every path, including failure after its toast, finishes this activity.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.SearchResult;

public class PermissionActivity extends Activity {
    /**
     * Bound to the main looper and cleared in onDestroy, so the delayed request never runs after
     * the activity is gone.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_genlian_permission);

         handler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 PermissionGen.with(PermissionActivity.this)
                         .addRequestCode(105)
                         .permissions("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                                 "android.permission.WRITE_EXTERNAL_STORAGE")
                         .request();
             }
         },1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forwarding, PermissionGen never calls the annotated success or fail
        // methods.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 105)
    public void doSomething105() {
        int type = getIntent().getIntExtra("type", 0);
        // A missing extra reads as 0, so it and any other type just finish without opening a
        // screen.
        if (type == 1) {
            SearchResult.DataBean dataBean =
                    (SearchResult.DataBean) getIntent().getSerializableExtra("DataBean");
            String videoUrl = getIntent().getStringExtra("videoURL");
            String standardValue = getIntent().getStringExtra("standardValue");
            startActivity(new Intent(PermissionActivity.this, GenlianActivity.class)
                    .putExtra("DataBean", dataBean)
                    .putExtra("standardValue", standardValue)
                    .putExtra("videoURL", videoUrl));

        } else if (type == 2) {
            startActivity(new Intent(PermissionActivity.this, SongListActivity.class));
        }
        finish();
    }

    @PermissionFail(requestCode = 105)
    public void doFailSomething105() {
        Toast.makeText(this, "权限打开失败！", Toast.LENGTH_SHORT).show();
        // Nothing is forwarded on failure; the user returns to the previous screen.
        finish();
    }
}
