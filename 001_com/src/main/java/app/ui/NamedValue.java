/*
 * Mutable holder for one string value, which may stay null.
 */
package app.ui;

public class NamedValue {
    String value;

    public NamedValue() {
    }

    public NamedValue(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
