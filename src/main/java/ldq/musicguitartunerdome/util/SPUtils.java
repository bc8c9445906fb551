package ldq.musicguitartunerdome.util;

import android.content.Context;
import android.content.SharedPreferences;

import ldq.musicguitartunerdome.bean.UserResult;

/**
 * SharedPreferences by file number: 0 holds the logged-in user, 1 location and advertising, 2 the
 * daily tuning reward, 5 the agreement. put() collects changes until commit().
 */
public class SPUtils {
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public SPUtils(Context context, int file) {
        sp = context.getSharedPreferences("sp_" + file, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * Returns the stored value with the type of the default.
     */
    public Object get(String key, Object defaultObject) {
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getAll().get(key);
    }

    public void put(String key, Object object) {
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object == null ? "" : object.toString());
        }
    }

    public void commit() {
        editor.commit();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * Stores the user of a reply. Mode 1 (login, registration) also stores the session: token and
     * id. Mode 2 (profile refresh) keeps the session and updates the profile only.
     */
    public void updateUser(UserResult result, int mode) {
        UserResult.DataBean user = result.getData();
        if (user == null) {
            return;
        }
        if (mode == 1) {
            put("token", user.getToken());
            put("id", user.getId());
        }
        put("phone", user.getPhone());
        put("nick_name", user.getNick_name());
        put("image", user.getImage());
        put("open_id", user.getOpen_id());
        put("city", user.getCity());
        put("address", user.getAddress());
        put("from_code", user.getFrom_code());
        put("gender", user.getGender());
        put("qinage", user.getQinage());
        put("age", user.getAge());
        put("gold", user.getGold());
        put("integral", user.getIntegral());
        put("level", user.getLevel());
        put("min", user.getMin());
        put("max", user.getMax());
        put("sign", user.isSign());
        commit();
    }
}
