/*
 * Shows the upsell dialog tagged "app-lock-upsell" through DialogHelper.show, with a size from
 * DimensionHelper.resolve, fixed resource IDs and the caller's callback passed through unchanged.
 */
package app.applock;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.dialog.DialogHelper;
import app.ui.util.DimensionUtils;

public final class AppLockUpsell {
  public static final AppLockUpsell INSTANCE = new AppLockUpsell();

  private AppLockUpsell() {}

  public static void showUpsell(Context context, DialogHelper.DialogCallback callback) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(callback, "callback");
    DialogHelper.show(
      context,
      "app-lock-upsell",
      DimensionUtils.dpToPx(248),
      2131230923,
      2131886142,
      2131886141,
      callback);
  }
}
