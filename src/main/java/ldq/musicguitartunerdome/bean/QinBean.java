/*
 * Write-only paging request: a page number, rows per page and a city string. Ints that are never
 * set stay 0.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 附近琴馆请求 (api/searchviolinshops)
 */
public class QinBean {
    private int page;
    private int row;
    private String city;

    public void setPage(int page) {
        this.page = page;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
