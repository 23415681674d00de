/*
 * Dialog row holding a time picker that starts at the hour and minute of the given millis;
 * getSelectedTime reads the hour of day and minute the user picked, or the starting ones.
 */
package app.ui.dialog;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.Calendar;

import kotlin.Pair;

public final class TimePickerItem implements ViewItem {
    private int hour;
    private int minute;

    private TimePickerItem(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public static TimePickerItem create(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return new TimePickerItem(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        TimePicker picker = new TimePicker(inflater.getContext());
        picker.setIs24HourView(DateFormat.is24HourFormat(inflater.getContext()));
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setOnTimeChangedListener((view, hourOfDay, minuteOfHour) -> {
            hour = hourOfDay;
            minute = minuteOfHour;
        });
        return picker;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
    }

    /** (hour of day, minute) */
    public Pair<Integer, Integer> getSelectedTime() {
        return new Pair<>(hour, minute);
    }
}
