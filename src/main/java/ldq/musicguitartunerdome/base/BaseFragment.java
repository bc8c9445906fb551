/*
 * Base for tab fragments: it keeps the attached context, inflates the subclass's layout, and
 * routes view lookups to that root view. findViewById works only from initView onward, because
 * rootView is assigned just before that call. It also implements View.OnClickListener, so
 * subclasses can register themselves as listeners, and it adds helpers for starting activities and
 * showing toasts.
 */
package ldq.musicguitartunerdome.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Base tab page: onCreateView inflates getLayoutFile(), then runs initView, initEvent and
 * initData in that order.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    public Context context;
    private View rootView;
    private Toast toast;

    public abstract int getLayoutFile();

    public abstract void initView();

    public abstract void initEvent();

    public abstract void initData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here so that subclasses and the helpers have a context before onCreateView runs.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutFile(), container, false);
        initView();
        initEvent();
        initData();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return (T) rootView.findViewById(id);
    }

    public void startActivity(Class<?> clazz) {
        startActivity(new Intent(context, clazz));
    }

    public void showToast(String msg) {
        // One Toast is created and kept; later calls change its text and show it again, so quick
        // messages replace one another rather than queue.
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
