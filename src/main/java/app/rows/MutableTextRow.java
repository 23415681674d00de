/*
 * Row pairing a fixed int key with a label that can be replaced after creation; of is shorthand
 * for the constructor.
 */
package app.rows;

public class MutableTextRow implements Row {
    private final int key;
    private String label;

    public MutableTextRow(int key, String label) {
        this.key = key;
        this.label = label;
    }

    public static MutableTextRow of(int key, String label) {
        return new MutableTextRow(key, label);
    }

    public int getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
