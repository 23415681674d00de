/*
 * Single-method callback that receives the OptionItem reported as selected.
 */
package app.ui.option;

public interface OptionSelectListener {
    void onOptionSelected(OptionItem item);
}
