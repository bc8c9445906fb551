/*
 * Write-only request body with open_id, image, city, nick_name and version strings plus int
 * gender, reg_type and device. It shares reg_type, device and version with RegBean. Unset fields
 * stay null or 0, and with no getters only reflection reads them.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 微信登录 (api/login)
 */
public class WeChatBean2 {
    private String open_id;
    private String image;
    private String city;
    private int gender;
    private String nick_name;
    private int reg_type;
    private int device;
    private String version;

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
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
