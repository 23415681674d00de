/*
 * A modal extension that shows one labelled checkbox. It remembers the initial checked state until
 * createView builds the widget, and reads the widget's state after that.
 */
package app.ui.picker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.control.UiCheckBox;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.google.common.base.Preconditions;

public class CheckBoxItem implements ModalExtension {
    private UiCheckBox checkBox;
    private final CharSequence label;
    private final boolean checked;

    private CheckBoxItem(CharSequence label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public static CheckBoxItem of(CharSequence label) {
        return ofChecked(label, false);
    }

    /**
     * Rejects a null label with NullPointerException at creation rather than when the view is
     * built.
     */
    public static CheckBoxItem ofChecked(CharSequence label, boolean checked) {
        return new CheckBoxItem(Preconditions.checkNotNull(label), checked);
    }

    @Override
    public int getSpacing() {
        return R.dimen.u3;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        Context context = inflater.getContext();

        // Each call makes a fresh checkbox starting from the initial checked value and replaces
        // any earlier one, so a state toggled on a previous view is not carried over.
        checkBox = new UiCheckBox(context);
        checkBox.setStyle(UiTextStyle.SUBHEAD);
        checkBox.setText(label);
        checkBox.setChecked(checked);
        // Start padding comes from the u1 dimension in pixels; the other sides are zero.
        checkBox.setPadding(context.getResources().getDimensionPixelSize(R.dimen.u1), 0, 0, 0);
        checkBox.setButtonTintList(ColorStateList.valueOf(UiColor.BODY_PRIMARY.value()));

        return checkBox;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeBinder.applyColorScheme(this, scheme);
    }

    public UiCheckBox getCheckBox() {
        // Throws NullPointerException if called before createView.
        return Preconditions.checkNotNull(checkBox);
    }

    public boolean isChecked() {
        return checkBox == null ? checked : checkBox.isChecked();
    }
}
