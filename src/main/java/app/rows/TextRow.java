/*
 * Immutable row pairing a text with an int value, created only through the static of factory.
 */
package app.rows;

public class TextRow implements Row {

    private final int value;
    private final String text;

    private TextRow(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public static TextRow of(String text, int value) {
        return new TextRow(text, value);
    }

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
