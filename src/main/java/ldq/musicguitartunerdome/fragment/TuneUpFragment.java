/*
 * Runs the tuner's home screen. On data load it posts a JSON carousel query to a remote list
 * endpoint, parses the reply into `result` on the network callback thread, and passes a message to
 * `handler`, which either shows an error toast or loads one randomly picked image into the top
 * background. Taps open sharing, settings or help. Either button, after a one-second delay,
 * requests audio and storage permissions. PermissionGen then calls the annotated method that
 * matches the request code, and that method starts `MainActivity` with mode 0 or with mode 2 and a
 * prebuilt tuning. Pending handler messages are dropped in `onDestroy`.
 */
package ldq.musicguitartunerdome.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.EqualTemperamentActivity;
import ldq.musicguitartunerdome.activity.MainActivity;
import ldq.musicguitartunerdome.activity.RuleActivity;
import ldq.musicguitartunerdome.activity.SettingActivity;
import ldq.musicguitartunerdome.base.BaseFragment;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.CarouselsResult;
import ldq.musicguitartunerdome.bean.CommonBean;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.custom.ShareDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class TuneUpFragment extends BaseFragment {
    private ImageView button1, button2, iv_share, iv_top_bg, iv_help, iv_setting;
    /**
     * Written on the network callback thread in `onResponse` and read on the handler's thread in
     * `updatePicture`. The read only happens after the `UPDATE_CAROUSELS` message sent after the
     * assignment. It stays null until a reply parses, and a failed parse keeps the earlier value.
     */
    private CarouselsResult result;

    /**
     * The Bundle is empty, and nothing in this class reads arguments back.
     */
    public static TuneUpFragment newInstance() {
        Bundle args = new Bundle();
        TuneUpFragment fragment = new TuneUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initView() {
        // `initEvent` dereferences these fields, so these lookups have to run before it.
        iv_share = (ImageView) findViewById(R.id.iv_share);
        button1 = (ImageView) findViewById(R.id.btn1);
        button2 = (ImageView) findViewById(R.id.btn2);
        iv_top_bg = (ImageView) findViewById(R.id.iv_top_bg);
        iv_help = (ImageView) findViewById(R.id.iv_help);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
    }

    @Override
    public void initEvent() {
        // Every listener is the fragment itself, so each tap is routed by view id in `onClick`.
        // `iv_top_bg` is display-only and gets no listener.
        iv_share.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        iv_help.setOnClickListener(this);
        iv_setting.setOnClickListener(this);
    }

    @Override
    public void initData() {
        //获取背景图片
        initPicture();
    }

    /**
     * Builds the request body as one filter, keyword "type = ?" with value "1", plus one ordering
     * key, "index". Gson serialises it with whatever field names `CommonBean` maps them to.
     */
    private void initPicture() {
        CommonBean commonBean = new CommonBean();
        List<CommonBean.KeyArrBean> key_arr = new ArrayList<>();
        CommonBean.KeyArrBean keyArrBean = new CommonBean.KeyArrBean();
        keyArrBean.setKeyword("type = ?");
        keyArrBean.setValue("1");
        key_arr.add(keyArrBean);
        commonBean.setKey_arr(key_arr);
        List<String> order_arr = new ArrayList<>();
        order_arr.add("index");
        commonBean.setOrder_arr(order_arr);
        Gson gson = new Gson();
        String json = gson.toJson(commonBean);
        // Declared final so both anonymous callback methods can fill in `what` and `obj` on this
        // same message before sending it to the handler.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(context, "https://carousel.example/api/list/carousels", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads and consumes the whole body on the callback thread. No view is touched
                // here; all UI work is left to `handler`.
                String string = response.body().string();
                try {
                    // Malformed JSON or a type mismatch is caught below and reported through the
                    // same `ERROR_INFO` path as a network failure, with the exception message as
                    // the toast text.
                    result = gson.fromJson(string, CarouselsResult.class);
                    message.what = Url.UPDATE_CAROUSELS;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the fragment. Toasts and Picasso calls therefore run there, not on the network thread. Any
     * `what` value other than the two handled ones is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                case Url.UPDATE_CAROUSELS:
                    updatePicture();
                    break;
            }
        }
    };

    private void updatePicture() {
        // The background changes only for error code 0 with the message exactly "ok". Any other
        // reply fails silently and leaves the current image in place.
        if (result != null && result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
            if (result.getData().size() > 0) {
                // `Math.random()` lies in [0,1), so the product truncates to a valid index. For
                // example, 3 items with a random value of 0.7 give 2.1, which becomes 2. The index
                // never reaches `size`.
                int i = (int) (result.getData().size() * Math.random());
                String image = result.getData().get(i).getImage();
                // `"".equals(null)` is false, so a null URL reaches the second check and is
                // skipped there, just as an empty one is.
                if (!"".equals(image) && image != null) {
                    Picasso.get().load(image).into(iv_top_bg);
                }
            }
        }
    }

    @Override
    public int getLayoutFile() {
        return R.layout.fragment_rune_up;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                new ShareDialog(getContext()).getShareImage(2, 0);
                break;
            case R.id.btn1:
                // Requests the permissions after 1000 ms on the main looper. Request code 105 has
                // to match the `@PermissionSuccess` and `@PermissionFail` annotations below, or no
                // callback runs.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionGen.with(TuneUpFragment.this)
                                .addRequestCode(105)
                                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request();
                    }
                }, 1000);
                break;
            case R.id.btn2:
                //降B调
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionGen.with(TuneUpFragment.this)
                                .addRequestCode(106)
                                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request();
                    }
                }, 1000);
                break;
            case R.id.iv_setting:
                startActivity(SettingActivity.class);
                break;
            case R.id.iv_help:
                //帮助
                startActivity(new Intent(context, RuleActivity.class).putExtra("flag", 3));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to PermissionGen, which calls the annotated method whose
        // `requestCode` matches. Without this forwarding, none of the success or fail methods
        // would ever run.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 105)
    public void doSomething105() {
        //跳转至校音界面
        startActivity(new Intent(context, MainActivity.class)
                .putExtra("mode", 0)
                .putExtra("reload", 1));
    }

    @PermissionFail(requestCode = 105)
    public void doFailSomething105() {
        showToast("权限打开失败！");
    }

    @PermissionSuccess(requestCode = 106)
    public void doSomething106() {
        // Builds a seven-string tuning by hand. The strings are named C, D, F, G, bB, c, d.
        // Strings one to five get base 8 and strings six and seven get base 4. It is then sent to
        // `MainActivity` with mode 2 under the extra key "DataBean".
        SearchResult.DataBean dataBean = new SearchResult.DataBean();
        SearchResult.DataBean.OneStringBean one = new SearchResult.DataBean.OneStringBean();
        SearchResult.DataBean.TwoStringBean two = new SearchResult.DataBean.TwoStringBean();
        SearchResult.DataBean.ThreeStringBean three = new SearchResult.DataBean.ThreeStringBean();
        SearchResult.DataBean.FourStringBean four = new SearchResult.DataBean.FourStringBean();
        SearchResult.DataBean.FiveStringBean five = new SearchResult.DataBean.FiveStringBean();
        SearchResult.DataBean.SixStringBean six = new SearchResult.DataBean.SixStringBean();
        SearchResult.DataBean.SevenStringBean seven = new SearchResult.DataBean.SevenStringBean();
        one.setBase(8);
        two.setBase(8);
        three.setBase(8);
        four.setBase(8);
        five.setBase(8);
        six.setBase(4);
        seven.setBase(4);
        one.setName("C");
        two.setName("D");
        three.setName("F");
        four.setName("G");
        five.setName("bB");
        six.setName("c");
        seven.setName("d");
        dataBean.setName("紧五弦/降B调");
        dataBean.setTune("调音模式：紧五弦");
        dataBean.setVote("适用于《阳关三叠》《欸乃》《春风》等曲目");
        dataBean.setOneString(one);
        dataBean.setTwoString(two);
        dataBean.setThreeString(three);
        dataBean.setFourString(four);
        dataBean.setFiveString(five);
        dataBean.setSixString(six);
        dataBean.setSevenString(seven);
        context.startActivity(new Intent(context, MainActivity.class).putExtra("mode", 2).putExtra("DataBean", dataBean));
    }

    @PermissionFail(requestCode = 106)
    public void doFailSomething106() {
        showToast("权限打开失败！");
    }

    @PermissionSuccess(requestCode = 107)
    public void doSomething107() {
        startActivity(new Intent(context, EqualTemperamentActivity.class));
    }

    @PermissionFail(requestCode = 107)
    public void doFailSomething107() {
        showToast("权限打开失败！");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, so a network reply that arrives late cannot
        // toast or load an image after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
