/*
 * Base screen for a multi-page wizard whose pages share one fixed set of views: graphic, header,
 * description, extension container, info text and three buttons. A subclass calls goTo or
 * transitionTo, and the content fades out. Every view is then hidden and reset, populatePage fills
 * the new page and shows the views it needs, and the content fades back in after 300 ms.
 * Subclasses only implement populatePage.
 */
package app.wizard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextView;

import app.ui.util.DimensionUtils;
import app.ui.util.ViewAnimator;
import app.ui.util.WindowColors;

public abstract class WizardActivity extends AppCompatActivity {

    /**
     * Pending data (set by {@link #transitionTo(Object, Object)}) that
     * will be passed to {@link #populatePage(Object, Object)} when
     * the transition animation completes.
     */
    private Object pendingData;
    private ViewGroup contentContainer;

    protected ImageView graphicView;
    protected UiTextView headerView;
    protected UiTextView descriptionView;
    protected FrameLayout extensionContainer;
    protected UiTextView infoView;
    protected Button primaryButton;
    protected Button secondaryButton;
    protected Button tertiaryButton;

    /**
     * Runs when the fade-out ends, so the page swap is never seen; resetting before populatePage
     * gives the subclass a blank page.
     */
    private void fadeInPage(final Object data, final Object previous) {
        resetViews();
        populatePage(data, previous);
        ViewAnimator.fadeTo(contentContainer, 1)
                .withStartDelay(300)
                .start();
    }

    private void resetViews() {
        // Hide all views before populating content
        final int containerSize = contentContainer.getChildCount();
        for (int i = 0; i < containerSize; i++) {
            View child = contentContainer.getChildAt(i);
            child.setVisibility(View.GONE);
            child.setEnabled(true);
        }

        // Remove any extensions added to the container
        extensionContainer.removeAllViews();

        // Reset graphic view dimensions
        graphicView.getLayoutParams().width = DimensionUtils
                .getDimenPixelSize(getApplicationContext(), R.dimen.wizard_graphic_default_width);
    }

    /**
     * populatePage then receives null as previous.
     */
    protected final void goTo(Object data) {
        transitionTo(data, null);
    }

    protected final void transitionTo(final Object data, final Object previous) {
        // Stored before the fade-out starts, so getPendingData already returns the new page's data
        // while the old page is still fading.
        pendingData = data;
        //noinspection Convert2MethodRef
        ViewAnimator.fadeTo(contentContainer, 0)
                .onEnd(() -> fadeInPage(data, previous))
                .start();
    }

    /**
     * Called while the container is fully transparent and all its children are hidden; previous is
     * whatever the caller passed to transitionTo.
     */
    public abstract void populatePage(Object data, Object previous);

    protected void showViews(View... views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowColors.animateStatusBarColor(this, UiColor.ACCENT.value());
        setContentView(R.layout.activity_wizard);
        contentContainer = findViewById(R.id.wizard_container);
        graphicView = findViewById(R.id.wizard_graphic);
        headerView = findViewById(R.id.wizard_header);
        descriptionView = findViewById(R.id.wizard_description);
        extensionContainer = findViewById(R.id.wizard_extension_container);
        infoView = findViewById(R.id.wizard_info);
        primaryButton = findViewById(R.id.wizard_primary_action);
        secondaryButton = findViewById(R.id.wizard_secondary_action);
        tertiaryButton = findViewById(R.id.wizard_tertiary_action);
        // Hide until the first page is populated.
        contentContainer.setAlpha(0);
    }

    public Object getPendingData() {
        return pendingData;
    }

}
