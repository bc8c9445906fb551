package ldq.musicguitartunerdome.bean;

/**
 * 网页 needShare 传来的 {sid, mid}
 */
public class GetJsShareBean {
    private int sid;
    private int mid;

    public int getSid() {
        return sid;
    }

    public int getMid() {
        return mid;
    }
}
