/*
 * Write-only request body with three int ids (sid, mid, uid). It has no getters, so its fields are
 * read only through reflection.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 分享图片请求 (api/generatetemplate)
 */
public class GetShareImgBean {
    private int sid;
    private int mid;
    private int uid;

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
