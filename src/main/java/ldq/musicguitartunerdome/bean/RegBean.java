/*
 * Write-only request body: phone, code and version strings plus int reg_type and device. It has no
 * getters, and any field that is never set stays null or 0.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 注册 / 绑定手机号
 */
public class RegBean {
    private String phone;
    private String code;
    private int reg_type;
    private int device;
    private String version;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReg_type(int reg_type) {
        this.reg_type = reg_type;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
