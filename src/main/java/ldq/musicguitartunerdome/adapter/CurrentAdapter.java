/*
 * Binds each music-hall bean into an item_qinguan row: the name, a VIP tag, a star string built
 * from the level, the city joined to the address, and an avatar loaded by Picasso. Every bound row
 * also gets a click listener that starts the hall detail activity with the bean's id under "id".
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.QinGuanDetatilActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.QinGuanDetailResult;

/**
 * 当前城市的琴馆列表；点一行打开琴馆详情
 */
public class CurrentAdapter extends BaseAdapter<QinGuanDetailResult.DataBean> {

    public CurrentAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false keeps the inflater from attaching the row itself; RecyclerView attaches it
        // when the holder is shown.
        return new ViewHolder(layoutInflater.inflate(R.layout.item_qinguan, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, QinGuanDetailResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.tv_name.setText(bean.getName());
        // GONE rather than INVISIBLE, so a row without the tag takes no space for it; any vip
        // value other than 1 hides the tag.
        viewHolder.tv_vip.setVisibility(bean.getVip() == 1 ? View.VISIBLE : View.GONE);
        // 等级 1~5 显示成星星
        StringBuilder stars = new StringBuilder();
        // The second bound caps the string at five stars: level 3 gives "★★★", level 8 gives five
        // stars, and a level of 0 or below gives an empty string.
        for (int i = 0; i < bean.getLevel() && i < 5; i++) {
            stars.append("★");
        }
        viewHolder.tv_level.setText(stars.toString());
        // Null parts become empty text so that "null" is never printed; with city null and address
        // "X", the row shows "X".
        viewHolder.tv_address.setText((bean.getCity() == null ? "" : bean.getCity())
                + (bean.getAddress() == null ? "" : bean.getAddress()));
        // A null or empty URL skips Picasso and shows the default head image at once; otherwise
        // the same image stays as the placeholder until the download ends.
        if (bean.getAvatar() != null && !"".equals(bean.getAvatar())) {
            Picasso.get().load(bean.getAvatar()).placeholder(R.mipmap.qg_head).into(viewHolder.iv_avatar);
        } else {
            viewHolder.iv_avatar.setImageResource(R.mipmap.qg_head);
        }
        // The listener is set again on every bind, so a recycled row opens the bean now bound to
        // it.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, QinGuanDetatilActivity.class)
                        .putExtra("id", bean.getId()));
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_avatar;
        private TextView tv_name;
        private TextView tv_vip;
        private TextView tv_level;
        private TextView tv_address;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_vip = itemView.findViewById(R.id.tv_vip);
            tv_level = itemView.findViewById(R.id.tv_level);
            tv_address = itemView.findViewById(R.id.tv_address);
        }
    }
}
