/*
 * Advertisement list response: an error code and message plus a list of ads, each with two ids, an
 * image URL, a link URL, an action number, a title and a description. There are no setters or
 * constructors, so the fields are filled by reflection; a key the response lacks leaves 0 or null.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 广告列表
 */
public class AdvertisementResult {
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
        private int pid;
        private String image;
        private String url;
        private int action;
        private String title;
        private String describe;

        public int getId() {
            return id;
        }

        public int getPid() {
            return pid;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public int getAction() {
            return action;
        }

        public String getTitle() {
            return title;
        }

        public String getDescribe() {
            return describe;
        }
    }
}
