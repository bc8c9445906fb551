/*
 * Generic paged list request: the page and row count, a sort string, a list of order strings and a
 * list of keyword filters. Only setters exist, so every field keeps its default (0 or null) unless
 * the caller sets it.
 */
package ldq.musicguitartunerdome.bean;

import java.util.List;

/**
 * 通用列表请求 (page, row, sort, order_arr, key_arr)
 */
public class CommonBean {
    private int page;
    private int row;
    private String sort;
    private List<String> order_arr;
    private List<KeyArrBean> key_arr;

    public void setPage(int page) {
        this.page = page;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setOrder_arr(List<String> order_arr) {
        this.order_arr = order_arr;
    }

    public void setKey_arr(List<KeyArrBean> key_arr) {
        this.key_arr = key_arr;
    }

    /**
     * One keyword and value pair; unlike the advertisement filter, it has no or flag.
     */
    public static class KeyArrBean {
        private String keyword;
        private String value;

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
