/*
 * A row that only shows a text value, such as a status summary; its group updates the value in
 * bindRow(SettingsRow).
 */
package rows;

public class ValueRow extends SettingsRow {
    private String value;

    private ValueRow(int id, String value) {
        super(id);
        this.value = value;
    }

    public static ValueRow create(int id, String value) {
        return new ValueRow(id, value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
