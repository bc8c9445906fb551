/*
 * Immutable holder of one city name, set once through the constructor.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 城市列表的一项
 */
public class CityBean {
    private String city;

    public CityBean(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }
}
