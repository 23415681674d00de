/*
 * Shows the options menu for one note app widget and runs the chosen action. showOptions builds a
 * dialog from the ComposerEvents dialog host with three choices. A tap creates a
 * NoteWidgetConfigurator for the widget, starts changing its note or color scheme or unlinking it,
 * and dismisses the dialog. When the configurator reports success, message() confirms it either
 * with a banner or with a toast plus a data-changed callback.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.selrovia.writenow.widget.note.NoteWidgetConfigurator;

import host.Bindings;
import host.ComposerEvents;

import java.util.List;

import java.util.Arrays;

import app.dialog.ModalDialog;

public final class ComposerWidgetConfig {
    /**
     * Shared instance; the private constructor makes this the only Factory.
     */
    public static final Factory FACTORY = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public ComposerWidgetConfig create(final Context context,
                                           final Bindings bindings,
                                           final ComposerEvents taskManagerBindings) {
            return new ComposerWidgetConfig(context, bindings, taskManagerBindings);
        }
    }

    @SuppressWarnings("unused")
    public static ComposerWidgetConfig of(final Context context,
                                          final Bindings bindings,
                                          final ComposerEvents taskManagerBindings) {
        return FACTORY.create(context, bindings, taskManagerBindings);
    }

    private final Context context;
    private final Bindings bindings;
    /**
     * Supplies the dialog host and task queue used by the menu actions.
     */
    private final ComposerEvents taskManagerBindings;

    private ComposerWidgetConfig(final Context context,
                                 final Bindings bindings,
                                 final ComposerEvents taskManagerBindings) {
        this.context = context;
        this.bindings = bindings;
        this.taskManagerBindings = taskManagerBindings;
    }

    @SuppressWarnings("WeakerAccess")
    public void showOptions(final int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        final ModalDialog dialog = taskManagerBindings.getDialogHost().create();
        // Menu order is fixed: change note, change color scheme, unlink. Each item's id is an
        // Action constant matched in the tap handler.
        final List<ListOption> options = Arrays.asList(new ListOption[]{
                ListOption.builder()
                        .setItemId(Action.CHANGE_NOTE)
                        .setIcon(Icon.menu(Icon.FOLDER_OUTLINE))
                        .setTitle(context.getString(R.string.composer_widget_config_change_note_label))
                        .build(),
                ListOption.builder()
                        .setItemId(Action.CHANGE_COLOR_SCHEME)
                        .setIcon(Icon.menu(Icon.PALETTE))
                        .setTitle(context.getString(R.string.composer_widget_config_change_color_scheme_label))
                        .build(),
                ListOption.builder()
                        .setItemId(Action.UNLINK)
                        .setIcon(Icon.menu(Icon.REMOVE_OUTLINE))
                        .setTitle(context.getString(R.string.composer_widget_config_unlink_label))
                        .build()
        });
        dialog.setTitle(R.string.menu_widget);
        dialog.addContent(
                ListOptionsSection.create(options, (item, section) -> {
                    // A new configurator is made on each tap and given the same dialog host as its
                    // provider.
                    final NoteWidgetConfigurator configurator = NoteWidgetConfigurator.create(context, appWidgetId);
                    configurator.setProvider(taskManagerBindings.getDialogHost());
                    // The listener is set before each action starts, so its success callback is in
                    // place whenever the action finishes. An id outside the three cases starts
                    // nothing.
                    switch (item.getItemId()) {
                        case Action.CHANGE_NOTE:
                            configurator.setListener(
                                    onSuccess -> message(R.string.composer_widget_config_note_updated));
                            configurator.showPromptForEdit(taskManagerBindings.getTaskQueue());
                            break;
                        case Action.CHANGE_COLOR_SCHEME:
                            configurator.setListener(
                                    onSuccess -> message(R.string.composer_widget_config_color_scheme_updated));
                            configurator.showColorPicker();
                            break;
                        case Action.UNLINK:
                            configurator.setListener(
                                    onSuccess -> message(R.string.composer_widget_config_unlink_updated));
                            configurator.removeWidget();
                            break;
                    }
                    // The dialog is dismissed right after the action starts, not after it
                    // succeeds; the result is reported only through the listener.
                    dialog.dismiss();
                })
        );
        dialog.show();
    }

    /**
     * The choice depends on the string resource. The color-scheme message becomes a success
     * banner. The note and unlink messages first call onDataChanged and then show a short toast.
     */
    private void message(@StringRes final int text) {
        if (text == R.string.composer_widget_config_color_scheme_updated) {
            // Color scheme changes are confirmed with a banner instead of a toast
            final PopoverBannerConfig popoverSpec = PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.SUCCESS))
                    .setMessage(context.getString(text))
                    .build();
            bindings.showBanner(popoverSpec);
        } else {
            bindings.onDataChanged();
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * IntDef limits item ids to these three values for lint checks.
     */
    @IntDef({Action.CHANGE_NOTE, Action.CHANGE_COLOR_SCHEME, Action.UNLINK})
    private @interface Action {
        int CHANGE_NOTE = 0x01;
        int CHANGE_COLOR_SCHEME = 0x02;
        int UNLINK = 0x03;
    }
}
