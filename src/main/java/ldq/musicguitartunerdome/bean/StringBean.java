package ldq.musicguitartunerdome.bean;

import java.io.Serializable;

/**
 * 页面链接里的一根弦 {base, name, power}
 */
public class StringBean implements Serializable {
    private int base;
    private String name;
    private int power;

    public int getBase() {
        return base;
    }

    public String getName() {
        return name;
    }

    public int getPower() {
        return power;
    }
}
