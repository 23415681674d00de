package com.selrovia.writenow.ui.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource pipeline: a numeric style id of the first commit resolves to the pinned style. */
@RunWith(RobolectricTestRunner.class)
public class UiTextStyleTest {
    @Test
    public void numericStyleIdsResolveToTheirTextAppearances() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("TextAppearance.WriteNow.Title",
                context.getResources().getResourceEntryName(UiTextStyle.TITLE.getStyle()));
        TextView view = new TextView(context);
        view.setTextAppearance(UiTextStyle.CAPTION_SECONDARY.getStyle());
        float twelveSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        assertEquals(twelveSp, view.getTextSize(), 0.01f);
        assertEquals(0xFF757575, view.getCurrentTextColor());
    }
}
