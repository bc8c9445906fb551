/*
 * Serializable holder of an int base, a string name and an int power, with getters and setters.
 * The subclasses in SearchResult add no fields, so this is the shape of every string there.
 */
package ldq.musicguitartunerdome.bean;

import java.io.Serializable;

/**
 * 一根弦 {base, name, power}：页面链接里的，也是曲目七根弦的
 */
public class StringBean implements Serializable {
    private int base;
    private String name;
    private int power;

    public int getBase() {
        return base;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }
}
