/*
 * Shows each recommended song as a tag with its name; tapping one starts the main activity with
 * mode 1 and the whole bean under the extra "DataBean". The bean object itself goes into the
 * intent, so its class must be Serializable or Parcelable for putExtra to accept it.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.MainActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.SearchResult;

/**
 * 推荐曲目标签；点一个按这首曲目的定弦打开调音页
 */
public class SearchAdapter extends BaseAdapter<SearchResult.DataBean> {

    public SearchAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, SearchResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.tv_title.setText(bean.getName());
        // Set on every bind, so a recycled tag always carries the song now bound to it.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 和曲目列表一样：mode 1 带上这首曲目
                context.startActivity(new Intent(context, MainActivity.class)
                        .putExtra("mode", 1)
                        .putExtra("DataBean", bean));
            }
        });
    }

    /**
     * Holds the single title view of the shared item_tag layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }
}
