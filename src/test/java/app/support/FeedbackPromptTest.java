package app.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

/** The "enjoying the app?" prompt: the first check only starts the clock; it is due one configured delay later. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPromptTest {
    @Test
    public void promptIsDueOneDelayAfterTheFirstCheck() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(FeedbackPrompt.shouldShowFeedbackPrompt(app));
        assertFalse(FeedbackPrompt.shouldShowFeedbackPrompt(app));

        // The app reads the real clock, so the clock's start is moved back by the configured delay.
        long delay = RemoteConfig.getLong("app_feedback_prompt_show_after_days") * 86_400_000L;
        PrefsStore.edit(app).putLong(PreferenceKeys.reviewReminderTimestamp, System.currentTimeMillis() - delay).apply();
        assertTrue(FeedbackPrompt.shouldShowFeedbackPrompt(app));
    }
}
