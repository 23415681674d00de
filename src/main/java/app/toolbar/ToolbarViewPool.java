/*
 * Keeps reusable toolbar item views per item class, so a toolbar can rebuild its row without
 * creating new views each time. getView takes a free view of the item's class, creating one when
 * none is left, records it as in use and binds the item to it. recycleAll returns every in-use
 * view to the free stacks; without it before a rebuild, the pool keeps creating views. Two static
 * binders create and fill icon-button views for LabelItem and text views for SubtitleItem.
 */
package app.toolbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;

import app.ui.option.LabelItem;
import app.ui.option.OptionItem;
import app.ui.option.SubtitleItem;
import app.ui.util.DimensionUtils;
import app.ui.util.ViewAccessibility;
import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;
import app.ui.recycler.ViewHolderHelper;

import java.util.Map;
import java.util.Stack;

class ToolbarViewPool {

    /**
     * Free views per item class; after recycleAll every view the pool created sits here.
     */
    private final Map<Class,Stack<View>> availableViews = new ArrayMap<>();
    private final Map<Class,Stack<View>> usedViews = new ArrayMap<>();
    private final Context context;

    public ToolbarViewPool(Context context) {
        this.context = context;
    }

    /**
     * Matching is by exact class, because getView passes the item's runtime class; any other class
     * throws IllegalArgumentException.
     */
    private View createView(Class type) {
        if (type == LabelItem.class) return IconItemBinder.create(context);
        else if (type == SubtitleItem.class) return TextItemBinder.create(context);
        else throw new IllegalArgumentException("Toolbar content item type not supported");
    }

    private Stack<View> getAvailableStack(Class type) {
        if (!availableViews.containsKey(type)) {
            availableViews.put(type, new Stack<>());
        }
        return availableViews.get(type);
    }

    private View recordUse(Class type, View view) {
        Stack<View> stack = usedViews.get(type);
        if (stack == null) {
            stack = new Stack<>();
            usedViews.put(type, stack);
        }
        stack.push(view);
        return view;
    }

    private View obtainView(Class type) {
        Stack<View> stack = getAvailableStack(type);
        if (stack.isEmpty()) {
            // A new view is pushed and popped at once, so both paths go through the same recordUse
            // call.
            stack.push(createView(type));
        }
        return recordUse(type, stack.pop());
    }

    /**
     * Also rebinds a view already in the row. If the view is not of the kind created for the
     * item's type, the binder leaves it unchanged; item types other than LabelItem and
     * SubtitleItem throw.
     */
    public View bindView(View view, OptionItem item) {
        if (item instanceof LabelItem) {
            IconItemBinder.bind(item, view);
        } else if (item instanceof SubtitleItem) {
            TextItemBinder.bind(item, view);
        } else {
            throw new IllegalArgumentException("Toolbar content item type not supported");
        }
        return view;
    }

    public View getView(OptionItem item) {
        return bindView(obtainView(item.getClass()), item);
    }

    /**
     * Views are not removed from their parent here; afterwards every used stack is empty.
     */
    public void recycleAll() {
        for (Map.Entry<Class,Stack<View>> entry : usedViews.entrySet()) {
            Class type = entry.getKey();
            Stack<View> used = entry.getValue();
            Stack<View> available = getAvailableStack(type);
            while (!used.isEmpty()) {
                available.push(used.pop());
            }
        }
    }

    private static abstract class IconItemBinder {

        static View create(Context context) {
            return createIconButton(context);
        }

        static void bind(OptionItem item, View view) {
            bindIcon(item, view);
        }

        private static void bindIcon(OptionItem item, View view) {
            if (item instanceof LabelItem && view instanceof UiBorderlessIconButton) {
                LabelItem i = (LabelItem) item;
                UiBorderlessIconButton v = (UiBorderlessIconButton) view;
                // Each bind resets enabled state, tint, image and description, so none of these
                // carries over from an item the view showed earlier.
                v.setEnabled(true);
                v.setImageTintList(ColorStateList.valueOf(i.getColor().value()));
                v.setImageResource(i.getPaddingStart());
                v.setContentDescription(
                        ViewAccessibility.getStringOrEmpty(view.getContext(), i.getPaddingEnd()));
                v.setClickable(i.isEnabled());
                v.setFocusable(i.isEnabled());
                // The listener is cleared so that ToolbarView.bindClick alone decides whether a
                // click does anything.
                v.setOnClickListener(null);
            }
        }

        /**
         * Uses the same padding on all four sides around the icon.
         */
        private static View createIconButton(Context context) {
            UiBorderlessIconButton icon = new UiBorderlessIconButton(context);
            int padding = DimensionUtils.getDimenPixelSize(context, R.dimen.u1);
            icon.setPadding(padding, padding, padding, padding);
            return icon;
        }

    }

    private static abstract class TextItemBinder {

        static View create(Context context) {
            return createTextView(context);
        }

        static void bind(OptionItem item, View view) {
            bindText(item, view);
        }

        private static void bindText(OptionItem item, View view) {
            if (item instanceof SubtitleItem && view instanceof UiTextView) {
                SubtitleItem i = (SubtitleItem) item;
                UiTextView v = (UiTextView) view;
                v.setText(i.getSubtitle());
                v.setClickable(i.isEnabled());
                v.setOnClickListener(null);
                // Enabled items are passed to ViewHolderHelper.apply; disabled ones have their
                // background removed.
                if (i.isEnabled()) {
                    ViewHolderHelper.apply(v);
                } else {
                    view.setBackground(null);
                }
            }
        }

        /**
         * Text is centred and held to one line, so each item stays one row high inside its
         * equal-width slot.
         */
        private static View createTextView(Context context) {
            UiTextView text = new UiTextView(context);
            int padding = DimensionUtils.getDimenPixelSize(context, R.dimen.u0_5);
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER);
            text.setStyle(UiTextStyle.BODY_2_SECONDARY);
            text.setSingleLine();
            return text;
        }

    }

}
