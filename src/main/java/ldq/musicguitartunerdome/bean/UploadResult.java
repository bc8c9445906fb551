/*
 * Holds an error code, an error message and a nested object with one url string. Data is null
 * unless filled by reflection, as there are no setters.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 上传文件返回
 */
public class UploadResult {
    private int error_code;
    private String error_msg;
    private DataBean data;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
