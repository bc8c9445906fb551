/*
 * Shows search results as "name - vote" rows. A tap records the song name as the newest search
 * history entry, then opens MainActivity with mode 1 and the tapped DataBean. History is the
 * five-slot list in the SharedPreferences file "MusicGuitarTuner" that SearchHistoryAdapter reads
 * and trims, so both classes must keep using the same keys, search_history0 to search_history4.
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
import ldq.musicguitartunerdome.activity.MainActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.SearchResult;

public class SearchHttpAdapter extends BaseAdapter<SearchResult.DataBean> {

    public SearchHttpAdapter(Context context) {
        super(context);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_search_history_http,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, SearchResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (bean.getName() != null){
            // A missing vote shows as an empty tail, giving "name    -    " rather than the text
            // null.
            String voteString = "";
            if (bean.getVote() != null){
                voteString = bean.getVote();
            }
            viewHolder.tv_title.setText(bean.getName() + "    -    "+voteString);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("MusicGuitarTuner", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // 历史记录后移一位，新记录放在最前
                    editor.putString("search_history4",sharedPreferences.getString("search_history3",""));
                    editor.putString("search_history3",sharedPreferences.getString("search_history2",""));
                    editor.putString("search_history2",sharedPreferences.getString("search_history1",""));
                    editor.putString("search_history1",sharedPreferences.getString("search_history0",""));
                    // Only the song name is kept in history, not its vote.
                    editor.putString("search_history0",bean.getName());

                    editor.apply();

                    // Opens the same screen with the same extras as a tap in SongAdapter.
                    context.startActivity(new Intent(context, MainActivity.class)
                            .putExtra("mode",1)
                            .putExtra("DataBean",bean));

                }
            });
        } else {
            // a reused row keeps nothing of the song it showed before
            viewHolder.tv_title.setText("");
            viewHolder.itemView.setOnClickListener(null);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_title;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }
}
