/*
 * Holds an error code, an error message and one nested object with two lists of shop entries,
 * current and nearby. Both lists reuse the entry type from QinGuanDetailResult, so a change to
 * that type changes both lists here.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 附近琴馆：当前城市 current 和附近 nearby
 */
public class QinResult {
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
        private List<QinGuanDetailResult.DataBean> current;
        private List<QinGuanDetailResult.DataBean> nearby;

        public List<QinGuanDetailResult.DataBean> getCurrent() {
            return current;
        }

        public List<QinGuanDetailResult.DataBean> getNearby() {
            return nearby;
        }
    }
}
