/*
 * Dialog row holding a date picker backed by one Calendar. Companion.fromMillis creates that
 * Calendar from a timestamp. createView shows its date, sets a minimum date, and copies every
 * picked year, month and day back into the same Calendar, which getTimeMillis then reads.
 */
package app.ui.dialog;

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

public final class CalendarItem implements ViewItem {
   public static final Companion Companion = new Companion(null);
   public static final int $stable = 8;
   private final Calendar calendar;
   private CalendarView calendarView;

   private CalendarItem(Calendar calendar) {
      this.calendar = calendar;
   }

   public CalendarItem(Calendar calendar, DefaultConstructorMarker marker) {
      this(calendar);
   }

   /**
    * Writes only the date fields, so the time of day from the starting timestamp stays in the
    * calendar. CalendarView reports months from zero, as Calendar stores them, so the month is
    * stored unchanged.
    */
   private static void onDateChanged(CalendarItem item, CalendarView view, int year, int month, int dayOfMonth) {
      item.calendar.set(Calendar.YEAR, year);
      item.calendar.set(Calendar.MONTH, month);
      item.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
   }

   /**
    * Static form of Companion.fromMillis, the name ReminderDialogs calls it by.
    */
   public static CalendarItem create(long millis) {
      return Companion.fromMillis(millis);
   }

   @Override
   public int getLayoutId() {
      return 0;
   }

   @Override
   public View createView(LayoutInflater inflater, ViewGroup root) {
      View view = inflater.inflate(R.layout.list_calendar, root, false).findViewById(R.id.calendarView);
      CalendarView calendarView = (CalendarView) view;
      calendarView.setDate(this.calendar.getTimeInMillis());
      // The lower limit is read from TimeUtils.now() once, when the view is built.
      calendarView.setMinDate(TimeUtils.now());
      calendarView.setOnDateChangeListener(
            (changedView, year, month, dayOfMonth) -> onDateChanged(this, changedView, year, month, dayOfMonth));
      this.calendarView = calendarView;
      return calendarView;
   }

   @Override
   public void applyColorScheme(UiColorScheme scheme) {
      ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
   }

   /**
    * Returns the last picked date if the user changed it, and otherwise the starting millis.
    */
   public final long getTimeMillis() {
      return this.calendar.getTimeInMillis();
   }

   public static final class Companion {
      private Companion() {
      }

      public final CalendarItem fromMillis(long millis) {
         // Calendar.getInstance uses the default time zone, so the date shown for a given millis
         // depends on the device settings.
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(new Date(millis));
         return new CalendarItem(calendar, null);
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
