/*
 * Shows the app-lock screen when the app returns to the foreground after the lock timeout, by
 * counting started activities in a registered ActivityLifecycleCallbacks. The first activity
 * started in a foreground session triggers showLockIfNeeded unless it is exempt. If it is
 * returning from a launch made through startTrackedActivity, the check is deferred to
 * onActivityResumed, and it is skipped there if onResultReceived marked the result as handled
 * first. When the last counted activity stops, the background time is recorded and the per-session
 * flags are cleared. pendingResults and bypassPending are static and shared with Companion, while
 * the counters belong to each registered instance.
 */
package app.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.applock.surface.AppLockActivity;
import com.selrovia.writenow.app.exports.importer.CommonImportActivity;
import com.selrovia.writenow.nowpad.delegate.NowPadDelegate;

import java.util.Set;
import java.util.WeakHashMap;

public final class AppLockLifecycle implements Application.ActivityLifecycleCallbacks {
  public static final Companion Companion = new Companion();

  /**
   * Keys are held weakly so an entry cannot keep a finished activity alive. onActivityResumed and
   * onActivityDestroyed also remove entries explicitly.
   */
  private static final WeakHashMap<Activity, Companion.SessionState> pendingResults =
    new WeakHashMap<>();
  private static final Set<Class<?>> exemptActivities = SetsKt.<Class<?>>setOf(CommonImportActivity.class);
  /**
   * Written from Companion and from the lifecycle callbacks. Being volatile, a write on one thread
   * is seen by the next read on any thread.
   */
  private static volatile boolean bypassPending;

  private final WeakHashMap<Activity, Boolean> resumeChecks = new WeakHashMap<>();
  /**
   * Number of started activities, with NowPadDelegate activities excluded; zero means the app is
   * in the background.
   */
  private int startedCount = 0;
  /**
   * Set once the lock screen has started or been launched in this foreground session. It blocks
   * further launches until the count drops back to zero.
   */
  private boolean lockChecked = false;

  public static final class Companion {
    private static final class SessionState {
      private final int requestCode;
      private boolean handled;

      SessionState(int requestCode, boolean handled) {
        this.requestCode = requestCode;
        this.handled = handled;
      }

      int getRequestCode() {
        return requestCode;
      }

      boolean isHandled() {
        return handled;
      }

      void setHandled(boolean handled) {
        this.handled = handled;
      }
    }

    private Companion() {}

    public void markUnlocked() {
      AppLockLifecycle.bypassPending = true;
    }

    public boolean isUnlocked() {
      return AppLockLifecycle.bypassPending;
    }

    /**
     * If the activity is already resumed, the pending entry is just dropped. Otherwise it is
     * marked handled, so the coming onActivityResumed skips the lock check. Untracked activities
     * and other request codes are ignored.
     */
    public void onResultReceived(Activity activity, int requestCode) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      Companion.SessionState state = AppLockLifecycle.pendingResults.get(activity);
      if (state == null || state.getRequestCode() != requestCode) return;
      if (activity instanceof LifecycleOwner) {
        LifecycleOwner owner = (LifecycleOwner) activity;
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
          AppLockLifecycle.pendingResults.remove(activity);
          return;
        }
      }
      state.setHandled(true);
    }

    public void register(android.app.Application application) {
      Intrinsics.checkNotNullParameter(application, "application");
      application.registerActivityLifecycleCallbacks(new AppLockLifecycle());
    }

    public void startTrackedActivity(Activity sender, Intent intent, int requestCode) {
      Intrinsics.checkNotNullParameter(sender, "sender");
      Intrinsics.checkNotNullParameter(intent, "intent");
      boolean continueSession = intent.getBooleanExtra(
        "com.selrovia.writenow.extra.CONTINUE_APP_LOCK_SESSION",
        false);
      intent.removeExtra("com.selrovia.writenow.extra.CONTINUE_APP_LOCK_SESSION");

      // Only launches flagged through withContinueSession, or image captures, are tracked, so
      // returning from them can defer and possibly skip the lock check.
      boolean shouldTrack = continueSession
        || Intrinsics.areEqual(intent.getAction(), "android.media.action.IMAGE_CAPTURE");
      if (shouldTrack) {
        AppLockLifecycle.pendingResults.put(
          sender,
          new Companion.SessionState(requestCode, false));
      }

      try {
        sender.startActivityForResult(intent, requestCode);
      } catch (RuntimeException ex) {
        Companion.SessionState existing = AppLockLifecycle.pendingResults.get(sender);
        if (existing != null && existing.getRequestCode() == requestCode) {
          AppLockLifecycle.pendingResults.remove(sender);
        }
        throw ex;
      }
    }

    public Intent withContinueSession(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      return intent.putExtra("com.selrovia.writenow.extra.CONTINUE_APP_LOCK_SESSION", true);
    }
  }

  public static Intent withContinueSession(Intent intent) {
    return Companion.withContinueSession(intent);
  }

  public static void register(Application application) {
    Companion.register(application);
  }

  public static void markUnlocked() {
    Companion.markUnlocked();
  }

  public static boolean isUnlocked() {
    return Companion.isUnlocked();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(activity, "activity");
  }

  @Override
  public void onActivityStarted(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    // NowPadDelegate activities are ignored here and in onActivityStopped, so they neither count
    // toward the session nor trigger the lock.
    if (activity instanceof NowPadDelegate) return;

    boolean isFirstStart = startedCount == 0;
    startedCount++;

    // Starting the lock screen itself marks the session as checked and drops any pending bypass,
    // whether or not this is the first start.
    if (activity instanceof AppLockActivity) {
      lockChecked = true;
      bypassPending = false;
      return;
    }

    if (!isFirstStart) return;
    if (exemptActivities.contains(activity.getClass())) return;

    // The activity is coming back from a tracked launch, so the check waits for onActivityResumed,
    // where the state of the result decides it.
    if (pendingResults.containsKey(activity)) {
      resumeChecks.put(activity, true);
      return;
    }

    showLockIfNeeded(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Companion.SessionState session = pendingResults.remove(activity);
    // put stores true as Boolean.TRUE, so this reference comparison matches exactly the entries
    // added in onActivityStarted.
    boolean shouldCheck = resumeChecks.remove(activity) == Boolean.TRUE;
    if (!shouldCheck) return;
    if (session != null && session.isHandled()) return;
    showLockIfNeeded(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
  }

  @Override
  public void onActivityStopped(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    if (activity instanceof NowPadDelegate) return;

    startedCount--;
    // Example: with two started activities, the first stop brings the count to 1 and does nothing.
    // The second brings it to 0, which records the background time unless the lock was triggered
    // this session with no bypass pending; both flags then reset for the next session.
    if (startedCount == 0) {
      if (lockChecked && !bypassPending) {
        // Lock screen is active; don't update the background timestamp.
      } else {
        AppLockHelper.recordBackgroundTime(activity);
      }
      lockChecked = false;
      bypassPending = false;
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(outState, "outState");
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    // Explicit removal keeps entries from lingering until the weak keys are collected.
    pendingResults.remove(activity);
    resumeChecks.remove(activity);
  }

  private void showLockIfNeeded(Activity activity) {
    if (lockChecked) return;
    if (!AppLockHelper.isLockExpired(activity)) return;

    lockChecked = true;
    bypassPending = false;
    // The flags are set before this check, so an already visible lock screen still marks the
    // session as checked without a second launch.
    if (AppLockActivity.Companion.launchIfRunning()) return;
    activity.startActivity(AppLockHelper.lockIntent(activity));
  }

}
