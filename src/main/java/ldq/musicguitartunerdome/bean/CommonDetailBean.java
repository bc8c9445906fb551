/*
 * Detail request carrying the item id and the user id; setters only.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 详情请求
 */
public class CommonDetailBean {
    private int id;
    private int uid;

    public void setId(int id) {
        this.id = id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
