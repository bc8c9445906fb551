/*
 * Feeds a grid of fingering tutorials from a list that setList can later replace. getView reuses
 * convertView and keeps its views in a holder stored in the view's tag. It fills in the name and a
 * Picasso image, then sets a click that opens the detail activity with flag 4, the id and the
 * name.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.bean.FingeringResult;

/**
 * 指法教程网格；列表可为 null (还没有数据)。点一格打开指法示范页
 */
public class FingeringAdapter extends BaseAdapter {

    private Context context;
    private List<FingeringResult.DataBean> list;

    public FingeringAdapter(Context context, List<FingeringResult.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Swaps the list reference, which may be null, and asks the grid to redraw; getCount then
     * reports the new size.
     */
    public void setList(List<FingeringResult.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, so the grid requests no views before data arrives.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it does not stay tied to a bean across a setList call.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView is a new cell: it is inflated and given a holder in its tag. A
        // recycled cell returns its holder from the tag, with no further findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fingering, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iv_image = convertView.findViewById(R.id.iv_image);
            viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        FingeringResult.DataBean bean = list.get(position);
        viewHolder.tv_name.setText(bean.getName());
        if (bean.getImage() != null && !"".equals(bean.getImage())) {
            Picasso.get().load(bean.getImage()).placeholder(R.mipmap.fingering_default).into(viewHolder.iv_image);
        } else {
            viewHolder.iv_image.setImageResource(R.mipmap.fingering_default);
        }
        // The listener is replaced on every call, so a reused cell opens the bean at its current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 详情页 flag 4 = 指法示范
                context.startActivity(new Intent(context, CommonDetailaActivity.class)
                        .putExtra("flag", 4)
                        .putExtra("id", bean.getId())
                        .putExtra("title", bean.getName()));
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        private ImageView iv_image;
        private TextView tv_name;
    }
}
