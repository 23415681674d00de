/*
 * Single-line subheading text view that serves as a popover element. attach shows the title of a
 * BannerConfig source and makes the view fully opaque when that source is enabled. The enter and
 * exit animations fade alpha from 0 to 1 and from 1 to 0 through ViewAnimator.
 */
package ui.subhead;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;

import app.action.ActionSource;
import widget.BannerConfig;
import app.ui.popover.PopoverView;
import app.ui.util.ViewAnimator;

/**
 * A view showing a single-line sub-heading text.
 */
public class SubheadView extends UiTextView implements PopoverView {
    public SubheadView(Context c) {
        super(c);
        initView();
    }

    private void initView() {
        // The u3 dimension sets left padding only. Text is centred vertically and cut with an
        // ellipsis at the end.
        int p = getContext().getResources().getDimensionPixelSize(R.dimen.u3);

        setPadding(p, 0, 0, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setStyle(UiTextStyle.SUBHEAD);
        setEllipsize(TextUtils.TruncateAt.END);
        setSingleLine();
    }
    
    @Override
    public void attach(ActionSource actionSource) {
        // Sources that are not BannerConfig are ignored, and the text stays as it was.
        if (actionSource instanceof BannerConfig) {
            final BannerConfig config = (BannerConfig) actionSource;
            setText(config.getTitle());
            
            // A disabled source leaves the alpha at whatever value the view already has.
            if (actionSource.isEnabled()) {
                setAlpha(1);
            }
        }
    }

    @Override
    public void setContentClickable(boolean clickable) {

    }

    @Override
    public Animator getEnterAnimation() {
        return ViewAnimator.fade(this, 0, 1).build();
    }

    @Override
    public Animator getExitAnimation() {
    	return ViewAnimator.fade(this, 1, 0).build();
    }

	/**
	 * The view is its own popover content.
	 */
	@Override
	public View getView() {
		return this;
	}
}
