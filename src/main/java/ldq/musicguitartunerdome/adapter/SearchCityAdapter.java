/*
 * Shows a list of cities in a RecyclerView, one row per CityBean with its city name and a divider
 * line. The adapter itself is the click listener for every row. Each holder registers it on its
 * ll_item, onBindViewHolder stores the row position in that view's tag, and onClick reads the tag
 * back and passes the view and position to the listener given to setOnItemClickListener. setList
 * swaps the backing list and redraws every row.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.CityBean;

/**
 * 选择城市列表
 */
public class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.MyViewHolder> implements View.OnClickListener{

    private Context context;
    private List<CityBean> data;

    public SearchCityAdapter(Context context, List<CityBean> data){
        this.context = context;
        // A null list becomes an empty one, so getItemCount and binding work before setList is
        // ever called.
        if (data == null){
            this.data = new ArrayList<>();
        }else {
            this.data = data;
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_city,parent,false);
         return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        CityBean bean = data.get(position);
        if (bean.getCity() != null){
            holder.tv_title.setText(bean.getCity());
        }
        // The divider is hidden only on the first row, so only rows from position 1 on show it.
        if (position == 0) {
            holder.v_line.setVisibility(View.INVISIBLE);
        } else holder.v_line.setVisibility(View.VISIBLE);
        // The tag is rewritten on every bind because holders are recycled, and onClick relies on
        // it to know which row was tapped.
        holder.ll_item.setTag(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer position written by onBindViewHolder.
        final int position = (int) v.getTag();
        // Taps are dropped while no listener is set, and only the ll_item id is passed on.
        if (mOnItemClickListener != null) {
            switch (v.getId()) {
                case R.id.ll_item:
                    mOnItemClickListener.onItemClick(v, position);
                    break;
            }
        }
    }

    public void setList(List<CityBean> data){
        this.data = data;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);//点击事件
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout ll_item;
        private TextView tv_title;
        private View v_line;

        public MyViewHolder(View itemView) {
            super(itemView);

            ll_item  = itemView.findViewById(R.id.ll_item);
            tv_title = itemView.findViewById(R.id.tv_title);
            v_line = itemView.findViewById(R.id.v_line);

            // Registering the outer adapter, rather than one listener per row, means every row
            // goes through the single onClick above.
            ll_item.setOnClickListener(SearchCityAdapter.this);
        }
    }
}
