/*
 * Generic RecyclerView adapter base over a List<T> that may be null. getItemCount treats a null
 * list as empty, and the framework's two-argument onBindViewHolder looks up the item and hands it
 * to the subclass's three-argument version. setList replaces the list with a full redraw, while
 * addList appends in place with a range insert. The class also carries context helpers for toasts,
 * logging, keyboard control, resource lookup and starting or finishing an activity. finish and the
 * keyboard helpers cast the context to Activity.
 */
package ldq.musicguitartunerdome.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

/**
 * 基类
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter {

    public LayoutInflater layoutInflater;
    public Context context;

    /**
     * Null until setList or addList supplies a list. The adapter keeps the caller's list object
     * and addList mutates it, so that list must allow addAll.
     */
    public List<T> list;

    public BaseAdapter(Context context){
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    private Toast toast = null;

    @NonNull
    @Override
    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, T bean);

    public void setList(List<T> list){
        this.list = list;
        notifyDataSetChanged();
    }

    public void addList(List<T> addlist){
        if (addlist == null || addlist.size() == 0) return;
        // Example: with 3 items, adding 2 makes the list 5 long and notifies an insert of 2 at
        // index 3, so existing rows are not rebound.
        if (list != null && list.size() != 0){
            int lastIndex = list.size();
            list.addAll(addlist);
            notifyItemRangeInserted(lastIndex,addlist.size());
        }else {
            // An empty or null current list is replaced by the added list object itself, with a
            // full refresh.
            setList(addlist);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(list != null){
            onBindViewHolder(holder,position,list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    public void startActivity(Class<?> clazz) {
        context.startActivity(new Intent(context, clazz));
    }

    /**
     * The context must be an Activity for this cast to work.
     */
    public void finish(){
        ((Activity)context).finish();
    }

    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Unlike the BaseActivity toast, this one keeps the default position.
        toast.show();
    }

    public void showLog(String text) {
        Log.d("ClassName:" + this.getClass().getName(), text);
    }

    /**
     * 隐藏键盘
     */
    public void hideSoftKeyBoard() {
        Activity activity = (Activity) context;
        //获取当前的Activity
        if (activity == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    public void showSoftKeyBoard() {
        Activity activity = (Activity) context;
        //获取当前的Activity
        if (activity == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @NonNull
    public String getStringForR(@StringRes int resId, Object... formatArgs) throws Resources.NotFoundException{
        return context.getResources().getString(resId, formatArgs);
    }

    @NonNull
    public float getDimensForR(@DimenRes int resId) throws Resources.NotFoundException{
        return context.getResources().getDimension(resId);
    }

    @NonNull
    public float getColorForR(@ColorRes int resId) throws Resources.NotFoundException{
        return context.getResources().getColor(resId);
    }
}
