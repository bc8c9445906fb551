/*
 * Fields have only getters, so they are filled by reflection; data stays null when the response
 * has no data key.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 支付宝下单返回，data 是订单串
 */
public class AliResult {
    private int error_code;
    private String error_msg;
    private String data;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public String getData() {
        return data;
    }
}
