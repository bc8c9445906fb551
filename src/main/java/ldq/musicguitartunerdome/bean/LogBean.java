/*
 * Write-only request body of phone and password strings; with no getters, only reflection reads
 * them.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 手机号密码登录
 */
public class LogBean {
    private String phone;
    private String password;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
