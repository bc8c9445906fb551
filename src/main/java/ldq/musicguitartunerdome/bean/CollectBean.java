/*
 * Request body naming the item by act_id together with its type; setters only.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 收藏/取消收藏
 */
public class CollectBean {
    private int act_id;
    private int type;

    public void setAct_id(int act_id) {
        this.act_id = act_id;
    }

    public void setType(int type) {
        this.type = type;
    }
}
