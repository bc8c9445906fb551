/*
 * Binds discover-page beans into item_article rows with a title, a description and an image loaded
 * by Picasso. A click opens the shared detail activity and passes the flag, id, title, description
 * and image URL as extras.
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
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.FindResult;

/**
 * 发现页的推荐文章 (type 2) 和活动 (type 1) 列表。id 为 0 的是加载前的占位项：只显示默认图，不能点
 */
public class FindAdapter extends BaseAdapter<FindResult.DataBean> {

    public FindAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_article, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, FindResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Placeholder rows clear both texts and drop the click listener, because a recycled holder
        // still carries the previous bean's text and listener.
        if (bean.getId() == 0) {
            viewHolder.tv_title.setText("");
            viewHolder.tv_describe.setText("");
            viewHolder.iv_image.setImageResource(R.mipmap.activity_default_pic);
            viewHolder.itemView.setOnClickListener(null);
            return;
        }
        viewHolder.tv_title.setText(bean.getName());
        viewHolder.tv_describe.setText(bean.getDescribe());
        // A null or empty image URL shows the default picture directly, without a Picasso request.
        if (bean.getImage() != null && !"".equals(bean.getImage())) {
            Picasso.get().load(bean.getImage()).placeholder(R.mipmap.activity_default_pic).into(viewHolder.iv_image);
        } else {
            viewHolder.iv_image.setImageResource(R.mipmap.activity_default_pic);
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            // Every type other than 1 maps to flag 2, so an unknown type opens as an article; the
            // image URL is passed as it is and may be null.
            @Override
            public void onClick(View v) {
                // 详情页 flag 1 = 近期活动，flag 2 = 推荐文章
                context.startActivity(new Intent(context, CommonDetailaActivity.class)
                        .putExtra("flag", bean.getType() == 1 ? 1 : 2)
                        .putExtra("id", bean.getId())
                        .putExtra("title", bean.getName())
                        .putExtra("description", bean.getDescribe())
                        .putExtra("thumbnail", bean.getImage()));
            }
        });
    }

    /**
     * Looks up the three views once per inflated row, so binding never searches the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_image;
        private TextView tv_title;
        private TextView tv_describe;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_describe = itemView.findViewById(R.id.tv_describe);
        }
    }
}
