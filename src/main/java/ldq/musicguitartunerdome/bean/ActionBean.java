/*
 * Holds four ints for one tracked action; with setters only, the fields can be read back only by
 * reflection, such as a JSON serializer.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 行为统计 (api/appaction)
 */
public class ActionBean {
    private int id;
    private int action;
    private int type;
    private int uid;

    public void setId(int id) {
        this.id = id;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
