/*
 * Extends CommonBean with a preloads string array, which is null until set.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 曲目/琴馆列表请求；preloads 是要一起带回的关联 (如七根弦)
 */
public class SongBean extends CommonBean {
    private String[] preloads;

    public void setPreloads(String[] preloads) {
        this.preloads = preloads;
    }
}
