/*
 * Classes whose instances MessageDialog.addContent places in the scrolling area; items of any
 * other class go to the footer.
 */
package app.dialog;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.ImageItem;
import app.ui.dialog.TextInputPanel;
import app.ui.dialog.TextItem;

public interface DialogExtensions {
    Set<Class<?>> supportedTypes = ImmutableSet.of(
            CheckBoxItem.class,
            ImageItem.class,
            TextItem.class,
            TextInputPanel.class
    );
}
