/*
 * The checklist rules the element rests on — a checked row is sorted below the unchecked ones,
 * check-all checks every row (and unchecks them when all are checked), removing checked rows keeps
 * the rest (and one row when all are checked), and the snapshot leaves out blank rows.
 */
package com.selrovia.writenow.composer.element.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;

import app.content.ChecklistContent;
import app.element.BaseElement;

import com.google.common.collect.ImmutableList;
import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChecklistControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ChecklistController controller;

    @Before
    public void setUp() {
        context.setTheme(R.style.AppTheme);
        DragLinearLayout layout = (DragLinearLayout) LayoutInflater.from(context).inflate(R.layout.element_checklist, null, false);
        // Rows are removed by runnables posted to the layout, which run only once it is in a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        controller = new ChecklistController(layout, new ChecklistController.ChecklistHost() {
            @Override public UiColorScheme getColorScheme() { return UiColorScheme.DEFAULT; }
            @Override public boolean isEditable() { return true; }
            @Override public boolean isReadMode() { return false; }
            @Override public boolean isNowpad() { return false; }
            @Override public void insertTextRow(int direction, String text) {}
            @Override public void onContentChanged() {}
            @Override public void showItemMenu(ChecklistRow item) {}
            @Override public void onFocusCleared() {}
            @Override public void insertElement(BaseElement element) {}
            @Override public void onFocusGained() {}
            @Override public void removePanel() {}
            @Override public void onItemsChanged() {}
        });
        controller.replaceSnapshot(ChecklistContent.of(ImmutableList.of(
                ChecklistContent.ChecklistItem.of("bread", true),
                ChecklistContent.ChecklistItem.of("milk", false),
                ChecklistContent.ChecklistItem.of("eggs", false))));
    }

    private String texts() {
        StringBuilder out = new StringBuilder();
        for (ChecklistContent.ChecklistItem item : controller.exportSnapshot().getItems()) {
            out.append(item.getText()).append(item.isChecked() ? "+" : "-").append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void sortPutsCheckedRowsLast() {
        controller.sortItems(3);
        assertEquals("milk- eggs- bread+", texts());
    }

    @Test
    public void checkAllTogglesEveryRow() {
        controller.updateCheckAll();
        assertEquals("bread+ milk+ eggs+", texts());
        controller.updateCheckAll();
        assertEquals("bread- milk- eggs-", texts());
    }

    @Test
    public void clearCheckedRemovesOnlyCheckedRows() {
        controller.removeCheckedItems();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("milk- eggs-", texts());
        assertTrue(controller.countChecked()[0] == 0);
    }

    @Test
    public void clearCheckedKeepsOneRowWhenAllChecked() {
        controller.updateCheckAll();
        controller.removeCheckedItems();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, controller.countChecked()[1]);
        assertEquals("bread+", texts());
    }
}
