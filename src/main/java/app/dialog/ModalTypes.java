package app.dialog;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import app.ui.picker.CheckBoxItem;
import app.ui.picker.InputField;
import app.ui.picker.ImageExtension;
import app.ui.picker.TextExtension;

/**
 * Membership is by exact class, so subclasses of these types are not treated as body content.
 */
public interface ModalTypes {
    // Extension types that are placed in the scrollable dialog body
    static final Set modalTypes = ImmutableSet.of(
            CheckBoxItem.class,
            ImageExtension.class,
            TextExtension.class,
            InputField.class);
}
