/*
 * Lists saved search strings, each with a clear button. Tapping a row passes its text to the
 * SearchActivity input listener. Tapping the clear button removes that entry from the adapter list
 * and from the SharedPreferences file "MusicGuitarTuner", where history lives in the keys
 * search_history0 to search_history4. The list order must match those slot numbers, because the
 * delete uses the row position as the slot index.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.SearchActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;

/**
 * 搜索历史列表
 */
public class SearchHistoryAdapter extends BaseAdapter<String> {

    private SearchActivity.InputListener inputListener;

    public SearchHistoryAdapter(Context context, SearchActivity.InputListener inputListener) {
        super(context);
        this.inputListener = inputListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_search_history,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, String bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (bean != null){
            viewHolder.tv_title.setText(bean);
        }

        viewHolder.iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // 将后面的记录依次前移一位
                for (int i = position; i < 4; i++) {
                    editor.putString("search_history" + i,sharedPreferences.getString("search_history"+ (i+1),""));
                }
                editor.putString("search_history4","");
                editor.apply();
                // The in-memory list is shortened to match, and the full redraw rebinds every row
                // so each click handler captures its new position.
                list.remove(position);
                notifyDataSetChanged();
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the row's history text, unchanged, to the search screen's input listener.
                inputListener.input(bean);
            }
        });


    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_title;
        private ImageView iv_clear;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_clear = itemView.findViewById(R.id.iv_clear);
        }
    }
}
