/*
 * Lists stored search-history strings; tapping a row passes its text to the search activity, and
 * tapping its clear view removes it. Removal moves the later stored entries up one slot, empties
 * the last slot, and drops the same index from the adapter's list, so stored order and list order
 * stay matched.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.QinGuanSearchActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;

/**
 * 琴馆搜索历史列表 (prefs "MusicGuitarTuner" 的 qg_search_history0~4)
 */
public class QinGuanSearchHistoryAdapter extends BaseAdapter<String> {

    /**
     * Callback from the search activity that receives the tapped history text.
     */
    private QinGuanSearchActivity.InputListener inputListener;

    public QinGuanSearchHistoryAdapter(Context context, QinGuanSearchActivity.InputListener inputListener) {
        super(context);
        this.inputListener = inputListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_qg_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, String bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null entry skips setText and leaves whatever text the view already holds.
        if (bean != null) {
            viewHolder.tv_title.setText(bean);
        }

        // 列表下标就是存储的位置
        viewHolder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // 将后面的记录依次前移一位
                for (int i = position; i < 4; i++) {
                    // Each read comes from the stored preferences, not from the pending editor, so
                    // every slot gets the original next value. For position 1, slots 1, 2 and 3
                    // take the old values of 2, 3 and 4, and slot 4 is emptied; position 4 runs no
                    // loop step.
                    editor.putString("qg_search_history" + i, sharedPreferences.getString("qg_search_history" + (i + 1), ""));
                }
                editor.putString("qg_search_history4", "");
                editor.apply();
                // position is the index captured at bind time; notifyDataSetChanged rebinds every
                // row, so each clear listener then holds its new index.
                list.remove(position);
                notifyDataSetChanged();
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 把历史文字填回搜索框
                inputListener.input(bean);
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_clear;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_clear = itemView.findViewById(R.id.tv_clear);
        }
    }
}
