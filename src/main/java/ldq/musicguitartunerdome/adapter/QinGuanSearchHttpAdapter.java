/*
 * Shows search results as rows of the form "name - city". A tap records the name at the front of
 * the stored search history, then opens the hall detail activity with the bean's id. The history
 * lives in five string slots, qg_search_history0 to qg_search_history4, in the "MusicGuitarTuner"
 * preferences; these are the slots the history adapter reads and deletes from.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * 琴馆搜索结果；点一行记入搜索历史并打开琴馆详情
 */
public class QinGuanSearchHttpAdapter extends BaseAdapter<QinGuanDetailResult.DataBean> {

    public QinGuanSearchHttpAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_qg_search_http, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, QinGuanDetailResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A bean with a null name gets neither a title nor a click listener in this bind.
        if (bean.getName() != null) {
            String cityString = "";
            // A null city leaves the text after the dash empty.
            if (bean.getCity() != null) {
                cityString = bean.getCity();
            }
            viewHolder.tv_title.setText(bean.getName() + "    -    " + cityString);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);
                    // Each put reads the stored value, not the editor's pending one, so the order
                    // of the puts does not matter, and the old slot 4 value is dropped. A name
                    // already in the history is not looked up first, so it can end up in two
                    // slots.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // 历史记录后移一位，新记录放在最前
                    editor.putString("qg_search_history4", sharedPreferences.getString("qg_search_history3", ""));
                    editor.putString("qg_search_history3", sharedPreferences.getString("qg_search_history2", ""));
                    editor.putString("qg_search_history2", sharedPreferences.getString("qg_search_history1", ""));
                    editor.putString("qg_search_history1", sharedPreferences.getString("qg_search_history0", ""));
                    editor.putString("qg_search_history0", bean.getName());
                    // apply writes in the background, so the detail activity starts without
                    // waiting for the disk.
                    editor.apply();

                    context.startActivity(new Intent(context, QinGuanDetatilActivity.class)
                            .putExtra("id", bean.getId()));
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }
}
