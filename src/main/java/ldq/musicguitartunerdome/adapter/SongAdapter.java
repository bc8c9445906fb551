/*
 * Lists songs from a search result, showing each one's name and tune text. A tap opens
 * MainActivity with mode 1 and the whole DataBean as an extra, the same launch SearchHttpAdapter
 * performs but without recording search history. It then logs the vote, name, tune and the base of
 * each of the seven string entries.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.MainActivity;
import ldq.musicguitartunerdome.base.BaseAdapter;
import ldq.musicguitartunerdome.bean.SearchResult;

public class SongAdapter extends BaseAdapter<SearchResult.DataBean> {

    public SongAdapter(Context context) {
        super(context);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.item_song,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, SearchResult.DataBean bean) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null name or tune leaves that TextView untouched for this bind.
        if (bean.getName() != null){
            viewHolder.tv_title.setText(bean.getName());
        }
        if (bean.getTune() != null){
            viewHolder.tv_vote.setText(bean.getTune());
        }
        // A new listener is made on every bind, so the captured bean matches the row now shown.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .putExtra("mode",1)
                        .putExtra("DataBean",bean));
                // The log line dereferences all seven string objects, so it expects each of them
                // to be present on the bean.
                Log.e("bean::",bean.getVote()+"--"+bean.getName()+"--"+bean.getTune() + "--"
                        +bean.getOneString().getBase() + "--" +bean.getTwoString().getBase() + "--" +
                        bean.getThreeString().getBase() + "--" +bean.getFourString().getBase() + "--" +
                        bean.getFiveString().getBase() + "--" +bean.getSixString().getBase() + "--" +
                        bean.getSevenString().getBase());
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_title;
        private TextView tv_vote;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_vote = itemView.findViewById(R.id.tv_vote);
        }
    }
}
