/*
 * Write-only request body gathering many user fields, from id and nickName through phone, code and
 * the two password strings. It has no getters, so each field is read only by reflection. A call
 * sets just the fields it needs, while unset ints stay 0 and unset strings stay null.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 用户资料请求 (modifyuser、getuser、recommendcode、setpassword、resetpassword 等)
 */
public class UserBean {
    private int id;
    /**
     * Spelled nickName here, unlike nick_name in UserResult and WeChatBean2, so name-based mapping
     * treats them as different keys.
     */
    private String nickName;
    private String image;
    private int gender;
    private int qinage;
    private int age;
    private String address;
    private String city;
    private String open_id;
    private String from_code;
    private String phone;
    private String code;
    private String password;
    private String password2;

    public void setId(int id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setQinage(int qinage) {
        this.qinage = qinage;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public void setFrom_code(String from_code) {
        this.from_code = from_code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }
}
