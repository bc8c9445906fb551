/*
 * Carousel response: an error code, a message and a list of slides, each with an id, an image URL,
 * an action type, a title and a link URL. There are only getters, so values arrive by reflection,
 * and getData returns null when the list is absent.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 轮播图
 */
public class CarouselsResult {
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
        private int action_type;
        private String title;
        private String url;

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public int getAction_type() {
            return action_type;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
