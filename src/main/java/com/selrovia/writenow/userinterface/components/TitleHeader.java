/*
 * Title bar for a note: an EditText for the title sits left of a row of two optional icon buttons,
 * all on the header color. lock swaps the EditText for a TextSwitcher mirror that shows the same
 * text read-only and can animate text changes, and unlock swaps back; both reuse titleParams, so
 * the replacement takes the title's place. A text watcher reports user edits to the NotePad
 * parent, while setText raises settingTitle so its own change is not counted. The header starts
 * with the current date as its title and reads its colors from ThemeManager when built.
 */
package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.notepad.NotePad;

public class TitleHeader extends RelativeLayout implements ViewSwitcher.ViewFactory {
    public static int DEFAULT_PADDING = 15;
    public static int DEFAULT_TEXT_SIZE = 25;

    private EditText title;
    private InputMethodManager inputMethodManager;
    private Context context;
    private LayoutParams titleParams;
    private TextSwitcher mirror;
    private LinearLayout quickActionBar;
    private ImageView quickAction1;
    private ImageView quickAction2;
    private Animation pushRightIn;
    private Animation pushRightOut;
    private Animation pushLeftIn;
    private Animation pushLeftOut;
    private NotePad parent;
    /**
     * Raised by setText and lowered by the first text change callback after it, so that
     * programmatic change is skipped.
     */
    private boolean settingTitle;
    /**
     * True until the first user edit reported to a parent; setText and resetTitle do not set it
     * back.
     */
    private boolean isEmpty;

    public TitleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public TitleHeader(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    private void initialize() {
        title = new EditText(context);
        mirror = new TextSwitcher(context);
        quickActionBar = new LinearLayout(context);
        quickAction1 = new ImageView(context);
        quickAction2 = new ImageView(context);
        pushRightIn = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
        pushRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        pushLeftOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);

        pushRightIn.setInterpolator(new DecelerateInterpolator());
        pushRightOut.setInterpolator(new DecelerateInterpolator());
        pushLeftIn.setInterpolator(new DecelerateInterpolator());
        pushLeftOut.setInterpolator(new DecelerateInterpolator());

        SharedFunctions.buildEditText(title, DEFAULT_TEXT_SIZE);
        title.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
        title.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
        title.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        title.setGravity(Gravity.TOP);
        title.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, 0);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxLines(1);
        // Caps the title at 25 characters.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        title.setSelectAllOnFocus(true);
        TextWatcher titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without a parent the else branch runs, so user edits are not counted and only
                // lower the flag.
                if (!settingTitle && parent != null) {
                    parent.setChangesMade(true);
                    isEmpty = false;
                } else {
                    settingTitle = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        title.addTextChangedListener(titleWatcher);
        // The id lets the action bar align its top and bottom to the title and the title sit left
        // of the bar.
        title.setId(R.id.title_header_title);

        mirror.setFactory(this);
        mirror.setId(R.id.title_header_mirror);

        quickAction1.setAdjustViewBounds(true);
        quickAction2.setAdjustViewBounds(true);
        quickActionBar.setOrientation(LinearLayout.HORIZONTAL);
        quickActionBar.setId(R.id.title_header_action_bar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        quickActionBar.addView(quickAction1, params);
        quickActionBar.addView(quickAction2, params);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);

        titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams actionBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(LEFT_OF, R.id.title_header_action_bar);
        actionBarParams.addRule(ALIGN_PARENT_RIGHT);
        actionBarParams.addRule(ALIGN_TOP, R.id.title_header_title);
        actionBarParams.addRule(ALIGN_BOTTOM, R.id.title_header_title);
        addView(quickActionBar, actionBarParams);
        addView(title, titleParams);

        settingTitle = false;
        isEmpty = true;
        // resetTitle goes through setText, so the initial date does not mark the parent as
        // changed.
        resetTitle();
    }

    public void setParent(NotePad parent) {
        this.parent = parent;
    }

    public void resetTitle() {
        setText(TimeManager.transcribeDate(TimeManager.getCurrentTime(), TimeManager.TRANSCRIBE_NO_YEAR));
    }

    public void lock() {
        // If the mirror is already attached, as on a second lock, addView throws because the
        // mirror already has a parent, and the catch ignores it; the keyboard hide is then skipped
        // too.
        try {
            mirror.setText(title.getText());
            removeView(title);
            addView(mirror, titleParams);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public void unlock() {
        // Before any lock, or on a second unlock, the title is still attached and addView throws,
        // which the catch ignores.
        try {
            removeView(mirror);
            addView(title, titleParams);
        } catch (Exception e) {
        }
    }

    public void disableQuickActions() {
        // INVISIBLE keeps the icons' space, so the title's width does not change.
        quickAction1.setVisibility(INVISIBLE);
        quickAction2.setVisibility(INVISIBLE);
    }

    public void enableQuickActions() {
        quickAction1.setVisibility(VISIBLE);
        quickAction2.setVisibility(VISIBLE);
    }

    public void setText(String string) {
        // Raised before the EditText changes so the watcher skips this change; the mirror is
        // updated as well, animating if an animation is enabled.
        settingTitle = true;
        title.setText(string);
        mirror.setText(string);
    }

    public void enablePushRightAnimation() {
        mirror.setInAnimation(pushRightIn);
        mirror.setOutAnimation(pushRightOut);
    }

    public void enablePushLeftAnimation() {
        mirror.setInAnimation(pushLeftIn);
        mirror.setOutAnimation(pushLeftOut);
    }

    public void disableTextSwitcherAnimation() {
        mirror.setInAnimation(null);
        mirror.setOutAnimation(null);
    }

    public String getText() {
        // Appending the empty string turns the Editable into a String.
        return title.getText() + "";
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setMirrorClickListener(OnClickListener onClickListener) {
        // The mirror is attached only while locked, so the listener can fire only then.
        mirror.setOnClickListener(onClickListener);
    }

    public void setQuickAction1(int resId, OnClickListener onClickListener) {
        // Both a nonzero resource and a listener are needed; otherwise only the padding is
        // cleared, and any earlier image and listener stay.
        if (resId != 0 && onClickListener != null) {
            quickAction1.setPadding(5, 5, 5, 5);
            quickAction1.setImageResource(resId);
            quickAction1.setOnClickListener(onClickListener);
        } else {
            quickAction1.setPadding(0, 0, 0, 0);
        }
    }

    public void setQuickAction2(int resId, OnClickListener onClickListener) {
        if (resId != 0 && onClickListener != null) {
            quickAction2.setPadding(5, 5, 5, 5);
            quickAction2.setImageResource(resId);
            quickAction2.setOnClickListener(onClickListener);
        } else {
            quickAction2.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public View makeView() {
        // The TextSwitcher calls this after setFactory to create its views; each matches the
        // title's text size, padding and color, with a transparent background so the header color
        // shows through.
        TextView textView = new TextView(getContext());
        SharedFunctions.buildTextView(textView, DEFAULT_TEXT_SIZE);
        textView.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.TOP);
        textView.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, 0);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMaxLines(1);
        return textView;
    }
}
