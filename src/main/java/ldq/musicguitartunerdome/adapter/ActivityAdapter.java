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
 * 近期活动列表
 */
public class ActivityAdapter extends BaseAdapter<FindResult.DataBean> {

    public ActivityAdapter(Context context) {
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
        viewHolder.tv_title.setText(bean.getName());
        viewHolder.tv_describe.setText(bean.getDescribe());
        if (bean.getImage() != null && !"".equals(bean.getImage())) {
            Picasso.get().load(bean.getImage()).placeholder(R.mipmap.activity_default_pic).into(viewHolder.iv_image);
        } else {
            viewHolder.iv_image.setImageResource(R.mipmap.activity_default_pic);
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 详情页 flag 1 = 近期活动
                context.startActivity(new Intent(context, CommonDetailaActivity.class)
                        .putExtra("flag", 1)
                        .putExtra("id", bean.getId())
                        .putExtra("title", bean.getName())
                        .putExtra("description", bean.getDescribe())
                        .putExtra("thumbnail", bean.getImage()));
            }
        });
    }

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
