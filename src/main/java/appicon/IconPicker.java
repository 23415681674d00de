/*
 * Chooses the launcher icon. Each launcher entry the app declares (its launcher activity and any
 * activity-alias of it) is one choice; choosing one enables that entry and disables the others
 * through the PackageManager, so the launcher shows the chosen icon and label.
 */
package appicon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.dialog.MessageDialog;
import app.ui.dialog.OptionListPanel;

import com.google.common.collect.ImmutableList;
import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.modal.extension.ListOption;

import java.util.List;

public final class IconPicker {
    private IconPicker() {
    }

    /** The label of the enabled launcher entry, or the app's label when none is found. */
    public static String getIconLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : queryLaunchers(context)) {
            if (isEnabled(pm, info.activityInfo)) {
                return info.loadLabel(pm).toString();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /** Shows the choice of launcher entries; the positive button applies the selected one. */
    public static MessageDialog createIconDialog(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchers = queryLaunchers(context);
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        for (int i = 0; i < launchers.size(); i++) {
            ResolveInfo info = launchers.get(i);
            options.add(ListOption.builder()
                    .id(i)
                    .icon(info.getIconResource())
                    .title(info.loadLabel(pm).toString())
                    .selected(isEnabled(pm, info.activityInfo))
                    .setTag(info.activityInfo)
                    .build());
        }
        OptionListPanel panel = OptionListPanel.create(options.build());
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.settings_general_icon);
        dialog.addContent(panel);
        dialog.setPositiveButton(R.string.action_apply, d -> {
            if (panel.getSelectedOption() != null) {
                select(context, launchers, (ActivityInfo) panel.getSelectedOption().getTag());
            }
        });
        dialog.show();
        return dialog;
    }

    private static void select(Context context, List<ResolveInfo> launchers, ActivityInfo chosen) {
        PackageManager pm = context.getPackageManager();
        // The chosen entry is enabled first, so the app never has no launcher entry.
        pm.setComponentEnabledSetting(new ComponentName(chosen.packageName, chosen.name),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        for (ResolveInfo info : launchers) {
            if (!info.activityInfo.name.equals(chosen.name)) {
                pm.setComponentEnabledSetting(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    private static List<ResolveInfo> queryLaunchers(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    private static boolean isEnabled(PackageManager pm, ActivityInfo info) {
        int state = pm.getComponentEnabledSetting(new ComponentName(info.packageName, info.name));
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? info.enabled : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
