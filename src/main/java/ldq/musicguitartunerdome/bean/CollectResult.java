/*
 * Favourites list: each entry holds its own id, the favourited item's act_id and type, a name, a
 * description and an image URL.
 */
package ldq.musicguitartunerdome.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class CollectResult {
    /**
     * Starts as an empty list, so getData does not return null unless a reflective parser writes
     * null into the field.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private int act_id;
        private int type;
        private String name;
        private String describe;
        private String image;

        public int getId() {
            return id;
        }

        public int getAct_id() {
            return act_id;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDescribe() {
            return describe;
        }

        public String getImage() {
            return image;
        }
    }
}
