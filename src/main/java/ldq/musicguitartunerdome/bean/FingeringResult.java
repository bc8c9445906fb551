/*
 * Holds an error code, an error message and a list of entries, each an id, a name and an image
 * string. No setters exist, so every field is filled only by reflection, and data stays null until
 * then.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 指法教程
 */
public class FingeringResult {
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
        private String name;
        private String image;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }
    }
}
