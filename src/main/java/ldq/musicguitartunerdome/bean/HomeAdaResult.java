/*
 * Holds an error code, an error message and a list of entries, each with an id, an image, an int
 * action, a title, a url and a thumbnail. Fields have no setters, so data stays null unless it is
 * filled by reflection; check it before iterating.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 首页弹窗广告
 */
public class HomeAdaResult {
    private int error_code;
    private String error_msg;
    private List<DataBean> data;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String image;
        private int action;
        private String title;
        private String url;
        private String thumbnail;

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public int getAction() {
            return action;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }
}
