package ldq.musicguitartunerdome.custom;

import android.content.Context;
import android.content.Intent;

import ldq.musicguitartunerdome.activity.FlutterShareActivity;

/**
 * 分享弹窗: the share sheet is FlutterShareActivity, which fetches the template image for sid/mid
 * and shares or saves it.
 */
public class ShareDialog {

    private Context context;

    public ShareDialog(Context context) {
        this.context = context;
    }

    //sid: 1 节拍器, 2 调音, 4 指法, 5 琴馆 ...; mid: 内容 id (0 = 无)
    public void getShareImage(int sid, int mid) {
        Intent intent = new Intent(context, FlutterShareActivity.class);
        intent.putExtra("sid", sid);
        intent.putExtra("mid", mid);
        context.startActivity(intent);
    }
}
