/*
 * A modal extension wrapping a CalendarView, whose picked date is written into a Calendar that
 * outlives the view. DatePickerCompanion.create seeds that Calendar from epoch milliseconds.
 * createView shows the date and installs a change listener. getTimeInMillis reads the Calendar
 * back, so it returns the initial value until the date-change listener fires.
 */
package app.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import app.util.TimeUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.Calendar;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DatePickerItem implements ModalExtension {

    public static final DatePickerCompanion Companion = new DatePickerCompanion(null);
    private final Calendar calendar;

    private CalendarView calendarView;

    private DatePickerItem(Calendar calendar) {
        this.calendar = calendar;
    }

    public /* synthetic */ DatePickerItem(Calendar calendar, DefaultConstructorMarker defaultArgsMarker) {
        this(calendar);
    }

    /**
     * Only year, month and day are overwritten; hours, minutes, seconds and milliseconds keep
     * whatever the initial timestamp had. CalendarView and Calendar both number months from zero,
     * so month passes through unchanged.
     */
    private static final void onDateChanged(DatePickerItem datePickerItem, CalendarView calendarView, int year, int month, int dayOfMonth) {
        Intrinsics.checkNotNullParameter(datePickerItem, "this$0");
        Intrinsics.checkNotNullParameter(calendarView, "<anonymous parameter 0>");
        datePickerItem.calendar.set(Calendar.YEAR, year);
        datePickerItem.calendar.set(Calendar.MONTH, month);
        datePickerItem.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    @Override
    public int getSpacing() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(root, "root");
        View inflate = inflater.inflate(R.layout.date_picker_extension, root, false).findViewById(R.id.date_picker_calendar);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater\n            .in\u2026.id.date_picker_calendar)");
        CalendarView calendarView = (CalendarView) inflate;
        // Shows the stored date, so a recreated view starts from the last picked day rather than
        // the initial one.
        calendarView.setDate(this.calendar.getTimeInMillis());
        // Dates before the value TimeUtils.now() returns cannot be picked.
        calendarView.setMinDate(TimeUtils.now());
        calendarView.setOnDateChangeListener(
                (view, year, month, dayOfMonth) -> DatePickerItem.onDateChanged(DatePickerItem.this, view, year, month, dayOfMonth)
        );
        this.calendarView = calendarView;
        return calendarView;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeBinder.applyColorScheme(this, scheme);
    }

    public final long getTimeInMillis() {
        return this.calendar.getTimeInMillis();
    }

    public static final class DatePickerCompanion {

        private DatePickerCompanion(){
        }

        public /* synthetic */ DatePickerCompanion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        /**
         * Uses Calendar.getInstance, so the date fields are computed in the device's default time
         * zone. For example, a timestamp at local midnight maps to that day with all time fields
         * at zero.
         */
        public final DatePickerItem create(long initialDate) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(new Date(initialDate));
            Intrinsics.checkNotNullExpressionValue(instance, "getInstance().also { it.time = Date(initialDate) }");
            return new DatePickerItem(instance, null);
        }
    }
}
