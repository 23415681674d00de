/*
 * A single-line, end-ellipsized subhead view that meets the AnimatedView contract: it fades in for
 * enter, fades out for exit, and shows the title of a bound SubheadMenuItem.
 */
package app.ui.text;

import app.ui.util.ViewAnimator;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;

import app.action.ActionSource;
import app.menu2.SubheadMenuItem;
import app.ui.popover.PopoverView;

public class SubheadTextView extends UiTextView implements PopoverView {
  public SubheadTextView(Context context) {
    super(context);
    setUpStyle();
  }

  private void setUpStyle() {
    setPadding(getContext().getResources().getDimensionPixelSize(2131166025), 0, 0, 0);
    setGravity(Gravity.CENTER_VERTICAL);
    setStyle(UiTextStyle.SUBHEAD);
    setEllipsize(TextUtils.TruncateAt.END);
    setSingleLine();
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public Animator getEnterAnimation() {
    return ViewAnimator.fade(this, 0.0f, 1.0f).build();
  }

  @Override
  public Animator getExitAnimation() {
    return ViewAnimator.fade(this, 1.0f, 0.0f).build();
  }

  @Override
  public void setContentClickable(boolean clickable) {

  }

  @Override
  public void attach(ActionSource item) {
    // Items that are not SubheadMenuItem change nothing. A disabled SubheadMenuItem still gets its
    // title, but its alpha is left as it was, so only enabled items are forced back to full
    // opacity.
    if (item instanceof SubheadMenuItem) {
      SubheadMenuItem subheadItem = (SubheadMenuItem) item;
      setText(subheadItem.getTitle());
      if (item.isEnabled()) {
        setAlpha(1.0f);
      }
    }
  }
}
