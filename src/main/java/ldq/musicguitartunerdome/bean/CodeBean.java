/*
 * Request body with a phone number and an int type; setters only, no getters.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 发送短信验证码 (api/sendcode)
 */
public class CodeBean {
    private String phone;
    private int type;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setType(int type) {
        this.type = type;
    }
}
