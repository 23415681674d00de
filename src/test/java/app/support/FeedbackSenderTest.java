package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

/** Feedback goes to the feedback callable (stored by the Functions stand-in), reports success and remembers the e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSenderTest {
    @Test
    public void feedbackIsSentAndTheEmailRemembered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] outcome = {null};
        FeedbackSender.sendFeedback(app, "reader@example.org", "Lovely checklists", "General",
                new FeedbackSender.SendResultCallback() {
                    @Override
                    public void onSuccess() {
                        outcome[0] = "success";
                    }

                    @Override
                    public void onFailure() {
                        outcome[0] = "failure";
                    }
                });
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("success", outcome[0]);
        // FirebaseApp is process-wide: the stand-in stores under the context of the first app it was started with.
        File stored = new File(FirebaseApp.getInstance().getApplicationContext().getNoBackupFilesDir(), "functions/sendFeedbackCallable.jsonl");
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("Lovely checklists"));
        assertEquals("reader@example.org", PrefsStore.getString(app, PreferenceKeys.feedbackEmail));
    }
}
