/*
 * Same shape as the payment response: an error code, a message and string data, all read-only,
 * left at 0 or null when a key is missing.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 通用返回；data 是字符串 (如收藏接口的 "true"/"false")
 */
public class BaseResult {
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
