package ca.pelvirex.pkg.dist;

/**
 * A nested Ant element carrying one value, e.g. &lt;arg value="-v"/&gt;.
 */
public class Argument {

    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
