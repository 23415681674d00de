/*
 * A banner showing one PromotionContent: its icon, title, message and primary action as a text
 * button, on a wash of the accent colour. The action's listener runs on tap, and a dismissing
 * action also hides the banner.
 */
package banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.promotion.PromotionContent;

public class BannerView extends LinearLayout {
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final Button action;

    public BannerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        title = new TextView(context);
        title.setTextSize(16);
        message = new TextView(context);
        action = new Button(context, null, android.R.attr.borderlessButtonStyle);
        addView(icon);
        addView(title);
        addView(message);
        addView(action);
    }

    public void bind(PromotionContent content) {
        setVisibility(VISIBLE);
        icon.setImageResource(content.getIconRes());
        title.setText(content.getTitle());
        message.setText(content.getMessage());
        message.setVisibility(content.getMessage() != null ? VISIBLE : GONE);
        PromotionContent.PromotionAction primary = content.getPrimaryAction();
        action.setVisibility(primary != null ? VISIBLE : GONE);
        if (primary != null) {
            action.setText(primary.getLabel());
            action.setOnClickListener(v -> {
                if (primary.isDismissOnTap()) {
                    setVisibility(GONE);
                }
                if (primary.getListener() != null) {
                    primary.getListener().onClick(v);
                }
            });
        }
    }

    /** Tints the icon and the action, and washes the background with the colour at 12%. */
    public void setAccentColor(int color) {
        icon.setColorFilter(color);
        action.setTextColor(color);
        setBackgroundColor(Color.argb(31, Color.red(color), Color.green(color), Color.blue(color)));
    }
}
