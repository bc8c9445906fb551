/*
 * Write-only request body carrying a single int type, which is 0 until set.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 使用次数统计 (user/operationcounts)
 */
public class TypeBean {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
