/*
 * The promotion banner that the home screen and settings put into their title bar's extension. It
 * holds the PromotionController of its screen; the screen shows the banner only while that
 * controller reports a visible promotion; a tap on the extension bar otherwise dismisses it.
 */
package promobanner;

import android.content.Context;
import android.widget.FrameLayout;

import app.promotion.PromotionController;

public class PromotionBannerView extends FrameLayout {
    private PromotionController promotion;

    public PromotionBannerView(Context context) {
        super(context);
    }

    public void setPromotion(PromotionController promotion) {
        this.promotion = promotion;
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
