/*
 * Shows each music-hall bean as a tag labelled with its name, in the shared item_tag layout.
 * Tapping a tag starts the hall detail activity with the bean's id under "id". Only the name is
 * read for display.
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
import ldq.musicguitartunerdome.activity.QinGuanDetatilActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.QinGuanDetailResult;

/**
 * 推荐琴馆标签；点一个打开琴馆详情
 */
public class QinGuanSearchAdapter extends BaseAdapter<QinGuanDetailResult.DataBean> {

    public QinGuanSearchAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same tag layout as the song tags in SearchAdapter, so the two tag lists look
        // alike.
        return new ViewHolder(layoutInflater.inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, QinGuanDetailResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.tv_title.setText(bean.getName());
        // The listener is set again on every bind, so a recycled tag opens the hall now bound to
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
        private TextView tv_title;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }
}
