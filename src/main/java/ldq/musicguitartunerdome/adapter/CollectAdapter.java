/*
 * Binds favourite items to rows that show an image, name, description and a collection icon, and
 * passes taps to the page through OnItemClickListener. A tap on the row and a tap on the icon both
 * call onItemClick with the bound position. The tapped view is passed on, so the page can tell the
 * two apart by its id. A long press calls onItemLongClick instead. Every row shows the collected
 * icon, because the list holds only favourites.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.CollectResult;

/**
 * 我的收藏列表；点击交给页面处理：点整行传行视图，点收藏图标传图标 (R.id.iv_collection)
 */
public class CollectAdapter extends BaseAdapter<CollectResult.DataBean> {

    private OnItemClickListener onItemClickListener;

    public CollectAdapter(Context context, List<CollectResult.DataBean> list) {
        super(context);
        // Keeps the caller's list itself rather than a copy.
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_collect, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, CollectResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.tv_title.setText(bean.getName());
        viewHolder.tv_describe.setText(bean.getDescribe());
        // Picasso rejects an empty path, so a null or empty image address goes straight to the
        // default picture; otherwise the default shows until the download finishes.
        if (bean.getImage() != null && !"".equals(bean.getImage())) {
            Picasso.get().load(bean.getImage()).placeholder(R.mipmap.activity_default_pic).into(viewHolder.iv_image);
        } else {
            viewHolder.iv_image.setImageResource(R.mipmap.activity_default_pic);
        }
        // 列表里都是已收藏的
        viewHolder.iv_collection.setImageResource(R.mipmap.icon_collection);

        // One listener serves the row and the icon; the view passed on is the one tapped, itemView
        // or iv_collection.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
        viewHolder.itemView.setOnClickListener(clickListener);
        viewHolder.iv_collection.setOnClickListener(clickListener);
        // Returning true consumes the long press, so no click follows it.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemLongClick(v);
                }
                return true;
            }
        });
    }

    /**
     * Implemented by the page; with no listener set, taps and long presses do nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_image;
        private TextView tv_title;
        private TextView tv_describe;
        private ImageView iv_collection;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_describe = itemView.findViewById(R.id.tv_describe);
            iv_collection = itemView.findViewById(R.id.iv_collection);
        }
    }
}
