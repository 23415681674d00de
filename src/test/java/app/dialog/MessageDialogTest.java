/*
 * A message dialog shows its input row and hands the typed text to the button's callback; its
 * buttons dismiss before the callback unless the caller keeps the dialog open for a retry, and an
 * edit clears the warning a refused entry left on the input.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.selrovia.writenow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.ui.dialog.TextInputPanel;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light);

    @Test
    public void inputRowTextReachesPositiveButton() {
        MessageDialog dialog = new MessageDialog(context);
        TextInputPanel input = TextInputPanel.createText("Folder name");
        List<String> entered = new ArrayList<>();
        dialog.setTitle("New folder");
        dialog.addContent(input);
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Create", clicked -> entered.add(input.getInputText()));
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_scroll).getVisibility());
        input.getInputView().setText("Groceries");
        dialog.findViewById(R.id.dialog_positive).performClick();

        assertEquals(List.of("Groceries"), entered);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonsDismissFirstUnlessKeptOpenForRetry() {
        MessageDialog dialog = new MessageDialog(context);
        List<Boolean> showingInCallback = new ArrayList<>();
        dialog.setPositiveButton("Next", clicked -> showingInCallback.add(clicked.isShowing()));
        dialog.show();
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(List.of(false), showingInCallback);

        MessageDialog retry = new MessageDialog(context);
        TextInputPanel password = TextInputPanel.createPassword("Password");
        retry.addContent(password);
        retry.setDismissOnButton(false);
        // A wrong key: the flow marks the input and waits for another try.
        retry.setPositiveButton("Next", clicked -> TextInputPanel.setTrailingDrawable(password,
                context.getDrawable(R.drawable.ic_warning_18dp)));
        retry.show();
        TextInputPanel.watchText(password);
        retry.findViewById(R.id.dialog_positive).performClick();
        assertTrue(retry.isShowing());
        assertNotNull(password.getInputView().getCompoundDrawables()[2]);

        password.getInputView().setText("1234");
        assertNull(password.getInputView().getCompoundDrawables()[2]);
    }
}
