/*
 * Loads and shows the detail page for one entry chosen by the integer "id" intent extra. getDetail
 * posts that id as JSON, and the response callback parses the reply with Gson into the shared
 * result field. It then sends a Message to the handler, which calls updateUI to fill the avatar,
 * VIP badges, star level, tag icons, contact lines, description and up to two video and ten photo
 * thumbnails. updateUI also fills the video and photo lists that play indexes when a thumbnail is
 * tapped, and dial reads result for the phone number after recording an action through a second
 * JSON POST. initEvent must run before initData, because it reads the id that initData checks.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActionBean;
import ldq.musicguitartunerdome.bean.CommonDetailBean;
import ldq.musicguitartunerdome.bean.QinGuanDetailResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 琴馆
 */
public class QinGuanDetatilActivity extends BaseActivity {

    private ImageView iv_back; //返回
    private ImageView iv_avatar;//头像
    /**
     * certified_v and certified are only ever switched to visible together, when the first data
     * entry has vip == 1.
     */
    private ImageView certified_v;
    private ImageView certified;
    /**
     * The five star images are filled from the left, one per level point, by updateUI.
     */
    private ImageView iv_level1;
    private ImageView iv_level2;
    private ImageView iv_level3;
    private ImageView iv_level4;
    private ImageView iv_level5;
    private TextView tv_title;//标题
    private TextView tv_time;//时间
    private TextView tv_mobile;//电话
    private TextView tv_address;//地址
    private TextView tv_content;//内容详情
    private LinearLayout ll_video; //视频展示布局
    private RelativeLayout ll_video1; //视频1
    private RelativeLayout ll_video2; //视频2
    private LinearLayout ll_photo; //图片展示布局
    private LinearLayout ll_photo2; //图片展示布局
    private LinearLayout ll_photo3; //图片展示布局
    private LinearLayout ll_photo4; //图片展示布局
    private LinearLayout ll_photo5; //图片展示布局
    private ImageView iv_video1,iv_video2;
    private ImageView iv_image1,iv_image2,iv_image3;
    private ImageView iv_image4,iv_image5,iv_image6;
    private ImageView iv_image7,iv_image8,iv_image9,iv_image10;
    /**
     * Null until updateUI runs, then holds at most two type-2 attachments in response order;
     * play(1, n) reads index n.
     */
    private List<QinGuanDetailResult.DataBean.AttachmentBean> video;
    /**
     * Null until updateUI runs, then holds at most ten attachments with type 1 and special_type 4
     * in response order; play(2, n) reads index n.
     */
    private List<QinGuanDetailResult.DataBean.AttachmentBean> photo;
    private ImageView iv_dial; //打电话按钮
    /**
     * Tag icons in ViolinShopTag order: entry 0 goes to iv_rz, 1 to iv_ds, 2 to iv_jy, 3 to iv_aj
     * and 4 to iv_sc.
     */
    private ImageView iv_rz,iv_ds,iv_jy;
    private ImageView iv_aj,iv_sc;
    /**
     * Set from the intent extra in initEvent, 0 when absent; it must be positive before the detail
     * request or the action record is sent.
     */
    private int id;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_qinguan_detail;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(QinGuanDetatilActivity.this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        // Every field bound here is dereferenced later without a null check, so this must run
        // before initEvent and updateUI.
        iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        certified_v = (ImageView)findViewById(R.id.certified_v);
        certified = (ImageView)findViewById(R.id.certified);
        iv_level1 = (ImageView)findViewById(R.id.iv_level1);
        iv_level2 = (ImageView)findViewById(R.id.iv_level2);
        iv_level3 = (ImageView)findViewById(R.id.iv_level3);
        iv_level4 = (ImageView)findViewById(R.id.iv_level4);
        iv_level5 = (ImageView)findViewById(R.id.iv_level5);
        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_time = (TextView)findViewById(R.id.tv_time);
        tv_mobile = (TextView)findViewById(R.id.tv_mobile);
        tv_address = (TextView)findViewById(R.id.tv_address);
        tv_content = (TextView)findViewById(R.id.tv_content);
        ll_video = (LinearLayout)findViewById(R.id.ll_video);
        ll_video1 = (RelativeLayout)findViewById(R.id.ll_video1);
        ll_video2 = (RelativeLayout)findViewById(R.id.ll_video2);
        ll_photo = (LinearLayout)findViewById(R.id.ll_photo);
        ll_photo2 = (LinearLayout)findViewById(R.id.ll_photo_2);
        ll_photo3 = (LinearLayout)findViewById(R.id.ll_photo_3);
        ll_photo4 = (LinearLayout)findViewById(R.id.ll_photo_4);
        ll_photo5 = (LinearLayout)findViewById(R.id.ll_photo_5);
        iv_video1 = (ImageView)findViewById(R.id.iv_video_1);
        iv_video2 = (ImageView)findViewById(R.id.iv_video_2);
        iv_image1 = (ImageView)findViewById(R.id.iv_photo_1);
        iv_image2 = (ImageView)findViewById(R.id.iv_photo_2);
        iv_image3 = (ImageView)findViewById(R.id.iv_photo_3);
        iv_image4 = (ImageView)findViewById(R.id.iv_photo_4);
        iv_image5 = (ImageView)findViewById(R.id.iv_photo_5);
        iv_image6 = (ImageView)findViewById(R.id.iv_photo_6);
        iv_image7 = (ImageView)findViewById(R.id.iv_photo_7);
        iv_image8 = (ImageView)findViewById(R.id.iv_photo_8);
        iv_image9 = (ImageView)findViewById(R.id.iv_photo_9);
        iv_image10 = (ImageView)findViewById(R.id.iv_photo_10);
        iv_dial = (ImageView)findViewById(R.id.iv_dial);
        iv_rz = (ImageView)findViewById(R.id.iv_rz);
        iv_ds = (ImageView)findViewById(R.id.iv_ds);
        iv_jy = (ImageView)findViewById(R.id.iv_jy);
        iv_aj = (ImageView)findViewById(R.id.iv_aj);
        iv_sc = (ImageView)findViewById(R.id.iv_sc);
    }

    @Override
    public void initEvent() {
        // The activity itself is the listener for all fourteen views; onClick tells them apart by
        // view id.
        iv_back.setOnClickListener(this);
        iv_dial.setOnClickListener(this);
        iv_video1.setOnClickListener(this);
        iv_video2.setOnClickListener(this);
        iv_image1.setOnClickListener(this);
        iv_image2.setOnClickListener(this);
        iv_image3.setOnClickListener(this);
        iv_image4.setOnClickListener(this);
        iv_image5.setOnClickListener(this);
        iv_image6.setOnClickListener(this);
        iv_image7.setOnClickListener(this);
        iv_image8.setOnClickListener(this);
        iv_image9.setOnClickListener(this);
        iv_image10.setOnClickListener(this);

        // A missing extra yields 0, which initData rejects with a toast instead of sending a
        // request.
        id = getIntent().getIntExtra("id",0);
    }

    @Override
    public void initData() {
        // Only a positive id starts the request; otherwise the page keeps its layout defaults.
        if(id > 0){
            getDetail();
        }else{
            showToast("参数错误");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_dial:
                dial();
                break;
            // Thumbnail ids map to play(type, index) in the same order updateUI filled the lists;
            // for example iv_photo_3 gives play(2,2), which opens photo.get(2), the third
            // qualifying attachment.
            case R.id.iv_video_1:
                play(1,0);
                break;
            case R.id.iv_video_2:
                play(1,1);
                break;
            case R.id.iv_photo_1:
                play(2,0);
                break;
            case R.id.iv_photo_2:
                play(2,1);
                break;
            case R.id.iv_photo_3:
                play(2,2);
                break;
            case R.id.iv_photo_4:
                play(2,3);
                break;
            case R.id.iv_photo_5:
                play(2,4);
                break;
            case R.id.iv_photo_6:
                play(2,5);
                break;
            case R.id.iv_photo_7:
                play(2,6);
                break;
            case R.id.iv_photo_8:
                play(2,7);
                break;
            case R.id.iv_photo_9:
                play(2,8);
                break;
            case R.id.iv_photo_10:
                play(2,9);
                break;
        }
    }

    /**
     * 打开视频或图片
     * @param type 1 视频，其他为图片
     * @param position 列表中的位置
     */
    private void play(int type,int position){
        // Any type other than 1 reads from the photo list.
        String url = "";
        if(type == 1){
            url = video.get(position).getFile();
        }else{
            url = photo.get(position).getFile();
        }

        // Only a non-empty file URL opens the viewer.
        if(!"".equals(url)){
            // Both the URL and the same type value are passed on, so VideoActivity receives videos
            // and photos alike.
            Intent intent = new Intent(this,VideoActivity.class).putExtra("url",url).putExtra("type",type);
            startActivity(intent);
        }
    }

    private void dial(){
        // Nothing to dial until the detail has loaded. An empty phone number returns before any
        // behaviour is recorded.
        if(null == result || result.getError_code() != 0 || "".equals(result.getData().get(0).getTel())){
            return;
        }
        //记录行为
        if(id>0){
            appaction(id);
        }
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        // The number comes from the first data entry, the same one updateUI shows in tv_mobile.
        phoneIntent.setData(Uri.parse("tel:" + result.getData().get(0).getTel()));
        startActivity(phoneIntent);
    }

    /**
     * Written in the network response callback and read by updateUI and dial; it stays null until
     * a reply has been parsed.
     */
    private QinGuanDetailResult result;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.ERROR_INFO:
                    // For ERROR_INFO, obj carries the IOException message set in getDetail's
                    // failure callback.
                    showToast((String)msg.obj);
                    break;
                case Url.UPDATE_UI:
                    //更新UI
                    updateUI();
                    break;
            }
        }
    };

    /**
     * 记录用户行为
     * @param id
     */
    private void appaction(int id){
        // The user id is read from preferences and defaults to 0 when nothing is stored.
        SPUtils spUtils = new SPUtils(this,0);
        //当前登陆的用户
        int uid = (int)spUtils.get("id", 0);
        // The body carries the entry id, fixed action and type codes, and the stored user id,
        // serialized by Gson.
        ActionBean actionBean = new ActionBean();
        actionBean.setId(id);
        actionBean.setAction(5);
        actionBean.setType(3);
        actionBean.setUid(uid);
        Gson gs = new Gson();
        final String actionJson = gs.toJson(actionBean);
        // The call is fire-and-forget: failures are ignored and the response body is only logged,
        // so nothing on screen changes.
        HttpUtil.api().asyncJSONPost(QinGuanDetatilActivity.this, "https://tuner.example/api/appaction", actionJson, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("QinGuanDetatilActivity:", response.body().string());
            }
        });
    }

    /**
     * 获取详情
     */
    private void getDetail(){
        // The request body holds only the id.
        CommonDetailBean commonDetailBean = new CommonDetailBean();
        commonDetailBean.setId(id);
        Gson gs = new Gson();
        final String BodyJson = gs.toJson(commonDetailBean);
        // One Message per request, filled and sent by whichever callback fires.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(QinGuanDetatilActivity.this, "https://tuner.example/api/details", BodyJson, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure path turns into a toast of the exception message on the handler
                // thread.
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string once before parsing.
                final String msg = response.body().string();
                try {
                    // result is assigned before UPDATE_UI is sent, so updateUI sees the parsed
                    // reply.
                    result = gs.fromJson(msg,QinGuanDetailResult.class);
                    message.what = Url.UPDATE_UI;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // A parse failure is only printed: no message is sent, so there is no toast
                    // and the page stays unfilled.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 刷新UI
     */
    private void updateUI(){
        // updateUI proceeds only when result exists, error_code is 0 and error_msg is exactly
        // "ok", which is stricter than dial's check. Everything below reads data entry 0.
        if(null == result || result.getError_code() != 0 || !"ok".equals(result.getError_msg())){
            return;
        }

        // The qg_head image is used both while loading and on error.
        Picasso.get().load(result.getData().get(0).getAvatar())
                .placeholder(R.mipmap.qg_head).error(R.mipmap.qg_head).into(iv_avatar);

        // Badges are never hidden here, so any other vip value keeps the layout's visibility.
        if(result.getData().get(0).getVip() == 1){
            certified_v.setVisibility(View.VISIBLE);
            certified.setVisibility(View.VISIBLE);
        }

        // A level of 5 or more fills all five stars, and levels 1 to 4 fill that many from the
        // left. For example, level 3 sets iv_level1 to iv_level3. A level of 0 or less leaves the
        // layout images.
        if(result.getData().get(0).getLevel() >= 5){
            iv_level1.setImageResource(R.mipmap.stars);
            iv_level2.setImageResource(R.mipmap.stars);
            iv_level3.setImageResource(R.mipmap.stars);
            iv_level4.setImageResource(R.mipmap.stars);
            iv_level5.setImageResource(R.mipmap.stars);
        }else if(result.getData().get(0).getLevel() == 4){
            iv_level1.setImageResource(R.mipmap.stars);
            iv_level2.setImageResource(R.mipmap.stars);
            iv_level3.setImageResource(R.mipmap.stars);
            iv_level4.setImageResource(R.mipmap.stars);
        }else if(result.getData().get(0).getLevel() == 3){
            iv_level1.setImageResource(R.mipmap.stars);
            iv_level2.setImageResource(R.mipmap.stars);
            iv_level3.setImageResource(R.mipmap.stars);
        }else if(result.getData().get(0).getLevel() == 2){
            iv_level1.setImageResource(R.mipmap.stars);
            iv_level2.setImageResource(R.mipmap.stars);
        }else if(result.getData().get(0).getLevel() == 1){
            iv_level1.setImageResource(R.mipmap.stars);
        }

        // Tag slot i is shown only when the list has more than i entries and entry i's image is
        // neither empty nor null. For example, two tags with the second image empty show only
        // iv_rz. Entries past the fifth are ignored.
        if(result.getData().get(0).getViolinShopTag().size()>0 && !"".equals(result.getData().get(0).getViolinShopTag().get(0).getImage()) && result.getData().get(0).getViolinShopTag().get(0).getImage() != null){
            iv_rz.setVisibility(View.VISIBLE);
            Glide.with(QinGuanDetatilActivity.this).load(result.getData().get(0).getViolinShopTag().get(0).getImage()).into(iv_rz);
        }
        if(result.getData().get(0).getViolinShopTag().size()>1 && !"".equals(result.getData().get(0).getViolinShopTag().get(1).getImage()) && result.getData().get(0).getViolinShopTag().get(1).getImage() != null){
            iv_ds.setVisibility(View.VISIBLE);
            Glide.with(QinGuanDetatilActivity.this).load(result.getData().get(0).getViolinShopTag().get(1).getImage()).into(iv_ds);
        }
        if(result.getData().get(0).getViolinShopTag().size()>2 && !"".equals(result.getData().get(0).getViolinShopTag().get(2).getImage()) && result.getData().get(0).getViolinShopTag().get(2).getImage() != null){
            iv_jy.setVisibility(View.VISIBLE);
            Glide.with(QinGuanDetatilActivity.this).load(result.getData().get(0).getViolinShopTag().get(2).getImage()).into(iv_jy);
        }
        if(result.getData().get(0).getViolinShopTag().size()>3 && !"".equals(result.getData().get(0).getViolinShopTag().get(3).getImage()) && result.getData().get(0).getViolinShopTag().get(3).getImage() != null){
            iv_aj.setVisibility(View.VISIBLE);
            Glide.with(QinGuanDetatilActivity.this).load(result.getData().get(0).getViolinShopTag().get(3).getImage()).into(iv_aj);
        }
        if(result.getData().get(0).getViolinShopTag().size()>4 && !"".equals(result.getData().get(0).getViolinShopTag().get(4).getImage()) && result.getData().get(0).getViolinShopTag().get(4).getImage() != null){
            iv_sc.setVisibility(View.VISIBLE);
            Glide.with(QinGuanDetatilActivity.this).load(result.getData().get(0).getViolinShopTag().get(4).getImage()).into(iv_sc);
        }

        tv_title.setText(result.getData().get(0).getName());

        // The value is appended to the text already in the view, so the layout's label stays as a
        // prefix; each further call appends again.
        tv_time.setText(tv_time.getText().toString() + result.getData().get(0).getOperation_hours());
        tv_mobile.setText(tv_mobile.getText().toString() + result.getData().get(0).getTel());
        // Province, city and address are joined with no separator.
        tv_address.setText(tv_address.getText().toString() + result.getData().get(0).getProvince() + result.getData().get(0).getCity() + result.getData().get(0).getAddress());


        // A non-empty description gets the two-character prefix drawn in transparent color, so it
        // takes up space without showing and acts as a first-line indent.
        if(!"".equals(result.getData().get(0).getDescribe())){
            SpannableStringBuilder ssb = new SpannableStringBuilder("缩进"+result.getData().get(0).getDescribe());
            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),0, "缩进".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv_content.setText(ssb);
        }

        // The lists are rebuilt on each call so play sees only the latest reply; with no
        // attachments the method returns with both lists empty.
        video = new ArrayList<>();
        photo = new ArrayList<>();
        if(result.getData().get(0).getAttachment().size() <= 0){
            return;
        }
        for (int i = 0; i < result.getData().get(0).getAttachment().size(); i++) {
            // Photos are attachments with type 1 and special_type 4, kept in order; the break
            // stops at ten, matching the ten photo views.
            if(result.getData().get(0).getAttachment().get(i).getType() == 1 && result.getData().get(0).getAttachment().get(i).getSpecial_type() == 4){
                if(photo.size()>=10){
                    break;
                }
                photo.add(result.getData().get(0).getAttachment().get(i));
            }
        }
        for (int i = 0; i < result.getData().get(0).getAttachment().size(); i++) {
            // Videos are type-2 attachments; the break stops at two, matching the two video slots.
            if(result.getData().get(0).getAttachment().get(i).getType() == 2){
                if(video.size()>=2){
                    break;
                }
                video.add(result.getData().get(0).getAttachment().get(i));
            }
        }

        if(video.size() > 0){
            ll_video.setVisibility(View.VISIBLE);
            for (int i=0;i<video.size();i++){
                if(i == 0){
                    ll_video1.setVisibility(View.VISIBLE);
                    // The thumbnail URL is built from the data entry's id, which is the same for
                    // both slots, with detail_video_bg as placeholder and error image.
                    Picasso.get().load("https://tuner.example/attachThumb/"+result.getData().get(0).getId()).placeholder(R.mipmap.detail_video_bg).error(R.mipmap.detail_video_bg).into(iv_video1);
                }else  if(i == 1){
                    ll_video2.setVisibility(View.VISIBLE);
                    Picasso.get().load("https://tuner.example/attachThumb/"+result.getData().get(0).getId()).placeholder(R.mipmap.detail_video_bg).error(R.mipmap.detail_video_bg).into(iv_video2);
                }
            }
        }

        // Photos sit two per row: row 1 shows for at least one photo, and rows 2 to 5 once the
        // count exceeds 2, 4, 6 and 8. For example, five photos show rows 1 to 3 and images 1 to
        // 5.
        if(photo.size() > 0){
            ll_photo.setVisibility(View.VISIBLE);
            if(photo.size()>2){
                ll_photo2.setVisibility(View.VISIBLE);
            }
            if(photo.size()>4){
                ll_photo3.setVisibility(View.VISIBLE);
            }
            if(photo.size()>6){
                ll_photo4.setVisibility(View.VISIBLE);
            }
            if(photo.size()>8){
                ll_photo5.setVisibility(View.VISIBLE);
            }
            // Photo i goes to iv_image(i+1), made visible and then loaded with no placeholder.
            for (int i=0;i<photo.size();i++){
                if(i==0){
                    iv_image1.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image1);
                }else if(i == 1){
                    iv_image2.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image2);
                }else if(i == 2){
                    iv_image3.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image3);
                }else if(i == 3){
                    iv_image4.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image4);
                }else if(i == 4){
                    iv_image5.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image5);
                }else  if(i == 5){
                    iv_image6.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image6);
                }else if(i == 6){
                    iv_image7.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image7);
                }else if(i == 7){
                    iv_image8.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image8);
                }else if(i == 8){
                    iv_image9.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image9);
                }else if(i == 9){
                    iv_image10.setVisibility(View.VISIBLE);
                    Picasso.get().load(photo.get(i).getFile()).into(iv_image10);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued on this handler, so an UPDATE_UI or ERROR_INFO already
        // waiting does not run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
