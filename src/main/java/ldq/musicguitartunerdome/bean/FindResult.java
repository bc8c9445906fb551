/*
 * Carries a list of entries, each with an id, a numeric type, a name, a description and an image
 * string. Only the id has a setter, so the other fields of an entry get values from outside the
 * class only by reflection.
 */
package ldq.musicguitartunerdome.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动 (type 1) 和推荐文章 (type 2) 列表
 */
public class FindResult {
    /**
     * Starts as an empty list rather than null.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private int type;
        private String name;
        private String describe;
        private String image;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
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
