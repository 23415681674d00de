/*
 * Turns timestamp strings written in TIME_FORMAT into readable text and into Calendar values.
 * parseTime is the common step: the elapsed-time, date, millisecond and comparison methods all
 * parse through it with TIME_FORMAT. getCurrentTime writes strings in that same format, so stored
 * times round-trip. Parsing uses SimpleDateFormat with the device's default locale and time zone.
 */
package com.selrovia.writenow.datamanagement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeManager {
	public static final String TRANSCRIPTION_ERROR = "(time not available)";
	/**
	 * Month and day are not zero-padded, the hour is on a 12-hour clock with an AM/PM marker, and
	 * the file variant drops every separator.
	 */
	public static final String TIME_FORMAT = "yyyy/M/d' 'h:mm:ssaaa";
	public static final String TIME_FORMAT_FOR_FILE = "yyyyMdhmmssaaa";
	public static final int TRANSCRIBE_FULL = 1;
	public static final int TRANSCRIBE_DATE_ONLY = 2;
	public static final int TRANSCRIBE_NO_YEAR = 3;
	public static final int TRANSCRIBE_MONTH_DATE = 4;
	
	
	public static String transcribeTimeElapsed(String time) {
		//assume current calendar time must be later than note time
		Calendar noteTime = parseTime(time, TIME_FORMAT);
		Calendar currentTime = getCurrentCalendar();
		
		if (noteTime != null) {
			long millisElapsed = currentTime.getTimeInMillis() - noteTime.getTimeInMillis();
			// Only seconds is a remainder; minutes, hours, days and weeks are each whole counts of
			// the total, so 2 h 20 min gives minutes 140 and hours 2.
			long secondsElapsed = millisElapsed / 1000;
			int seconds = (int)(secondsElapsed % 60);
			int minutes = (int)(secondsElapsed / 60);
			int hours = (int)(secondsElapsed / (60*60));
			int days = (int)(secondsElapsed / (60*60*24));
			int weeks = (int)(secondsElapsed / (60*60*24*7));

			// Anything from 8 days on shows a plain date; exactly 7 days reads "a week ago".
			if (weeks >= 1 && days > 7) {
				return transcribeDate(time, TRANSCRIBE_MONTH_DATE);
			}
			else if (weeks == 1) {
				return "a week ago";
			}
			else if (days > 1) {
				return days + " days ago";
			}
			else if (days == 1) {
				return "a day ago";
			}
			else if (hours >= 1) {
				// Minutes past the whole hours: 2 h 20 min gives 140 - 120 = 20, which reads "2½
				// hours ago". 1 h 10 min reads "an hour ago", and 3 h 50 min rounds up to "4 hours
				// ago".
				int minutesLeft = minutes - (hours * 60);
				if (hours == 1 && minutesLeft < 15) return "an hour ago";
				else if (minutesLeft <= 15) return hours + " " + (hours == 1 ? "hour" : "hours") + " ago";
				else if (minutesLeft <= 45) return hours + "\u00BD hours ago";
				else return (hours + 1) + " hours ago";
			}
			else {
				// Under an hour, 6 or more minutes prints the count and 4 or 5 reads "a few
				// minutes ago". Under a minute, only past 50 seconds reads "a minute ago". A time
				// later than now leaves every count zero or negative and lands on "a moment ago".
				if (minutes > 5) return minutes + " minutes ago";
				else if (minutes > 3) return "a few minutes ago";
				else if (minutes >= 1 || seconds > 50) return "a minute ago";
				else return "a moment ago";
			}
		}
		else {
			return TRANSCRIPTION_ERROR;
		}
	}
	
	public static String transcribeDate(String time, int transcriptionType) {
		Calendar cal = parseTime(time, TIME_FORMAT);
		
		if (cal != null) {
			String month = "";
			// Calendar.MONTH counts from 0, so 0 is January.
			switch (cal.get(Calendar.MONTH)) {
			case 0: month += "Jan "; break;
			case 1: month += "Feb "; break;
			case 2: month += "Mar "; break;
			case 3: month += "Apr "; break;
			case 4: month += "May "; break;
			case 5: month += "Jun "; break;
			case 6: month += "Jul "; break;
			case 7: month += "Aug "; break;
			case 8: month += "Sep "; break;
			case 9: month += "Oct "; break;
			case 10: month += "Nov "; break;
			case 11: month += "Dec "; break;
			}
			
			String retString = "";
			if (transcriptionType == TRANSCRIBE_FULL) {
				// Calendar.HOUR runs 0 to 11, so 0 is shown as 12, and minutes and seconds are
				// padded to two digits, giving text like "Mar 5, <year> at 4:07:09PM".
				retString = 
					month + cal.get(Calendar.DAY_OF_MONTH) + ", " + 
					cal.get(Calendar.YEAR) + " at " + 
					(cal.get(Calendar.HOUR) == 0 ? "12" : cal.get(Calendar.HOUR)) + ":" + 
					(cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE) + ":" +
					(cal.get(Calendar.SECOND) < 10 ? "0" : "") + cal.get(Calendar.SECOND) + 
					(cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
			}
			else if (transcriptionType == TRANSCRIBE_DATE_ONLY) {
				retString = 
					month + cal.get(Calendar.DAY_OF_MONTH) + ", " + 
					cal.get(Calendar.YEAR);
			}
			else if (transcriptionType == TRANSCRIBE_NO_YEAR) {
				retString =
					month + cal.get(Calendar.DAY_OF_MONTH) + ", " +
					(cal.get(Calendar.HOUR) == 0 ? "12" : cal.get(Calendar.HOUR)) + ":" + 
					(cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE) +
					(cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
			}
			else if (transcriptionType == TRANSCRIBE_MONTH_DATE) {
				retString = month + cal.get(Calendar.DAY_OF_MONTH);
			}
			else {
				return TRANSCRIPTION_ERROR;
			}
			
			return retString;
		}
		else {
			return TRANSCRIPTION_ERROR;
		}
	}
	
	public static Calendar parseTime(String time, String format) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(format).parse(time));
			return cal;
		}
		catch (ParseException e) {
			return null;
		}
	}


	public static String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return (new SimpleDateFormat(TIME_FORMAT)).format(cal.getTime());
	}
	
	public static String getCurrentTimeForFile() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return (new SimpleDateFormat(TIME_FORMAT_FOR_FILE)).format(cal.getTime());
	}
	
	public static Calendar getCurrentCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return cal;
	}
	
	public static long toMillis(String time) {
		// The string must parse in TIME_FORMAT, because the result of parseTime is used here
		// without a null check.
		return parseTime(time, TIME_FORMAT).getTimeInMillis();
	}
	
	public static int compareTime(String time1, String time2) {
		Calendar cal1 = parseTime(time1, TIME_FORMAT);
		Calendar cal2 = parseTime(time2, TIME_FORMAT);
		// Negative, zero or positive as time1 is before, equal to or after time2; both strings
		// must parse.
		return cal1.compareTo(cal2);
	}
	
}
