/*
 * Horizontal row of equally wide text segments, one per option id, that acts as a single-choice
 * picker. addSegment builds each button, tags it with its id and stores it in the buttons map. A
 * click reads that tag, restyles every button through setSelected and then notifies the listener.
 * No segment starts selected, and calling setSelected directly restyles the buttons without
 * notifying the listener.
 */
package com.selrovia.writenow.ui.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import app.ui.util.DimensionUtils;
import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;

public class UiSegmentedControl extends LinearLayout {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int option);
    }

    private SparseArray buttons;
    private OnOptionSelectedListener listener;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the boxed id stored by addSegment, so the cast unboxes it back to the
            // option.
            int option = (int) v.getTag(R.id.uiControlSegmentedItem);
            // Restyling happens before the callback, so the listener already sees the new
            // selection drawn.
            setSelected(option);
            if (listener != null) {
                listener.onOptionSelected(option);
            }
        }
    };

    public UiSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private static void applySelectedStyle(UiTextView button) {
        button.setTextColor(UiColor.BODY_PRIMARY_INVERSE.value());
        Drawable background = button.getResources().getDrawable(R.drawable.ui_control_segmented_background_selected, button.getContext().getTheme());
        background.setTint(UiColor.BODY_PRIMARY.value());
        button.setBackground(background);
    }

    private static void applyUnselectedStyle(UiTextView button) {
        // The background is cleared so that only the selected segment keeps the selected drawable.
        button.setStyle(UiTextStyle.BODY_2_SECONDARY);
        button.setBackground(null);
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        buttons = new SparseArray();
    }

    public void addSegmentFromResource(int optionId, @StringRes int optionText) {
        addSegment(optionId, getResources().getString(optionText));
    }

    public void addSegment(int optionId, String optionText) {
        Preconditions.checkArgument(buttons.get(optionId) == null, "Id already exists");

        UiTextView button = new UiTextView(getContext());
        applyUnselectedStyle(button);
        button.setTag(R.id.uiControlSegmentedItem, optionId);
        button.setGravity(Gravity.CENTER);
        button.setText(optionText);
        button.setOnClickListener(onClickListener);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);

        buttons.put(optionId, button);

        int hPadding = DimensionUtils.getDimenPixelSize(getContext(), R.dimen.uiSpacing8);
        int vPadding = DimensionUtils.getDimenPixelSize(getContext(), R.dimen.uiSpacing5);
        button.setPadding(hPadding, vPadding, hPadding, vPadding);

        // width defined by weight
        // height defined by content
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 splits the row evenly: with three segments in a 300 px row,
        // each gets 100 px whatever its text length, and long text ends in an ellipsis on one
        // line.
        params.weight = 1;
        addView(button, params);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelected(int optionId) {
        // An id with no segment leaves every button unselected; the loop visits buttons in
        // ascending key order, as SparseArray keeps them.
        for (int i = 0; i < buttons.size(); ++i) {
            int key = buttons.keyAt(i);
            UiTextView button = (UiTextView) buttons.get(key);
            if (key == optionId) {
                applySelectedStyle(button);
            } else {
                applyUnselectedStyle(button);
            }
        }
    }

}
