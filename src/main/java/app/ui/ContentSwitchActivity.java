/*
 * Base activity for a single screen layout whose title, subtitle, header image, content frame,
 * message and three buttons are reused across steps. A subclass calls switchTo or
 * switchToWithData; the container fades out, every direct child of it is hidden and re-enabled,
 * the content frame is emptied, onSwapped lets the subclass fill and show views, and the container
 * fades back in over 300 ms.
 */
package app.ui;

import app.ui.util.ViewAnimator;
import app.ui.util.DimensionUtils;
import app.ui.util.WindowColors;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.ui.text.UiTextView;

public abstract class ContentSwitchActivity extends AppCompatActivity {
  private Object currentData;

  protected FrameLayout contentFrame;
  private ViewGroup container;
  protected Button primaryButton;
  protected Button secondaryButton;
  protected Button tertiaryButton;

  protected ImageView headerImage;

  protected UiTextView messageView;

  protected UiTextView subtitleView;

  protected UiTextView titleView;

  private void swapContent(Object data, Object extra) {
    this.resetViews();
    this.onSwapped(data, extra);
    ViewAnimator.fadeTo(this.container, 1.0F).withDuration(300L).start();
  }

  private void resetViews() {
    int index = 0;

    while(true) {
      if (index >= this.container.getChildCount()) {
        this.contentFrame.removeAllViews();
        // Header width goes back to a fixed dimension, undoing any change an earlier onSwapped
        // made.
        this.headerImage.getLayoutParams().width = DimensionUtils.getDimenPixelSize(this.getApplicationContext(), 2131166030);
        return;
      }

      View child = this.container.getChildAt(index);
      // Every child starts hidden, so onSwapped must show each view it needs, for example through
      // showViews.
      child.setVisibility(View.GONE);
      child.setEnabled(true);
      ++index;
    }
  }

  public Object getCurrentData() {
    return this.currentData;
  }

  protected final void switchTo(Object data) {
    switchToWithData(data, null);
  }

  // Fades the container out, then swaps in the new content and fades it back in.
  protected final void switchToWithData(Object data, Object extra) {
    // Stored before the fade-out starts, so getCurrentData already returns the new value while the
    // old content is still fading.
    this.currentData = data;
    ViewAnimator.fadeTo(this.container, 0.0F).onEnd(() -> {
        this.swapContent(data, extra);
    }).start();
  }

  public abstract void onSwapped(Object data, Object extra);

  protected void showViews(View... views) {
    int count = views.length;

    for(int i = 0; i < count; ++i) {
      views[i].setVisibility(View.VISIBLE);
    }

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WindowColors.configureWindow(this);
    this.setContentView(2131492900);
    this.container = this.findViewById(2131297013);
    this.headerImage = this.findViewById(2131297016);
    this.titleView = this.findViewById(2131297017);
    this.subtitleView = this.findViewById(2131297014);
    this.contentFrame = this.findViewById(2131297015);
    this.messageView = this.findViewById(2131297018);
    this.primaryButton = this.findViewById(2131297019);
    this.secondaryButton = this.findViewById(2131297020);
    this.tertiaryButton = this.findViewById(2131297021);
    // The container starts fully transparent, so nothing shows until the first switch fades it in.
    this.container.setAlpha(0.0F);
  }
}
