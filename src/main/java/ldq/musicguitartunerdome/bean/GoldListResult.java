/*
 * Holds an error code, an error message and a list of entries that pair an int gold count with a
 * balance string. Fields have no setters, and data is null until filled by reflection.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 金币套餐
 */
public class GoldListResult {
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
        private int gold;
        private String balance;

        public int getGold() {
            return gold;
        }

        public String getBalance() {
            return balance;
        }
    }
}
