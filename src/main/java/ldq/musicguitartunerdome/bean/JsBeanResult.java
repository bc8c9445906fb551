/*
 * Read-only pair of a string name and a double rate, with no setters.
 */
package ldq.musicguitartunerdome.bean;

/**
 * index.html 算出的一根弦 {name, rate}
 */
public class JsBeanResult {
    private String name;
    private double rate;

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }
}
