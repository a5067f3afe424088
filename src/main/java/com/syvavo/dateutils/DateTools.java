/*
 * Maps clock and calendar values to display pieces. Hours and minutes are split into tens and ones
 * digits, and each digit indexes NUMBER_RESOURCES to get that digit's drawable, while getAmPm
 * picks the AM or PM drawable. getFormattedDate builds an upper-case "WEEKDAY MON day" string from
 * a Calendar.
 */
package com.syvavo.dateutils;

import com.syvavo.livewallpaper.marvel_avengers.R;

import java.util.Calendar;

public class DateTools {

	/**
	 * Indexed by digit value, so position 0 must hold the drawable for 0 and position 9 the one
	 * for 9; lookups outside 0..9 throw.
	 */
	static final int[] NUMBER_RESOURCES = new int[] {
			R.drawable.dcw_0,
			R.drawable.dcw_1,
			R.drawable.dcw_2,
			R.drawable.dcw_3,
			R.drawable.dcw_4,
			R.drawable.dcw_5,
			R.drawable.dcw_6,
			R.drawable.dcw_7,
			R.drawable.dcw_8,
			R.drawable.dcw_9,
	};
	
	
	final static String[] MONTH_3_LETTERS = new String[] {
		"Jan",
		"Feb",
		"Mar",
		"Apr",
		"May",
		"Jun",
		"Jul",
		"Aug",
		"Sep",
		"Oct",
		"Nov",
		"Dec",
	};
	
	/**
	 * Expects the zero-based Calendar.MONTH value, 0 for January through 11 for December.
	 */
	public static String monthToString(int month) {
		return MONTH_3_LETTERS[month].toUpperCase();
	}
	
	public static int numberResourceLookup(int number) {
		return NUMBER_RESOURCES[number];
	}
	
	/**
	 * A single-digit value yields 0, so 7 becomes the digit pair 0 and 7; larger values are
	 * divided by 10 until one digit remains.
	 */
	private static int getFirstDigit(int i) {
		if (i < 10) {
			return 0;
		}
		while (i >= 10) {
			i /= 10;
		}
		return i;
	}
	
	private static int getLastDigit(int i) {
		return i % 10;
	}
	
	/**
	 * Hour 0 is shown as 12, so it yields the digits 1 and 2.
	 */
	public static int getHour0(int hour) {
		return numberResourceLookup(getFirstDigit(hour == 0 ? 12 : hour));
	}
	
	public static int getHour1(int hour) {
		return numberResourceLookup(getLastDigit(hour == 0 ? 12 : hour));
	}
	
	public static int getMinute0(int minutes) {
		return numberResourceLookup(getFirstDigit(minutes));
	}
	
	public static int getMinute1(int minutes) {
		return numberResourceLookup(getLastDigit(minutes));
	}
	
	public static int getAmPm(int amPm) {
		// Any value other than 0 or 1 yields 0.
		return (amPm == 0 ? R.drawable.dcw_am : (amPm == 1 ? R.drawable.dcw_pm : 0));
	}
	
	public static String getFormattedDate(Calendar cal) {
		return String.format("%s %s %d",
						   dayOfWeekString(cal.get(Calendar.DAY_OF_WEEK)),
						   monthToString(cal.get(Calendar.MONTH)),
						   cal.get(Calendar.DATE));
	}
	
	private static String dayOfWeekString(int dayOfWeek) {
		return dayOfWeekStringInternal(dayOfWeek).toUpperCase();
	}
	
	private static String dayOfWeekStringInternal(int dayOfWeek) {
		switch (dayOfWeek) {
			case Calendar.SUNDAY:
				return "Sunday";
			case Calendar.MONDAY:
				return "Monday";
			case Calendar.TUESDAY:
				return "Tuesday";
			case Calendar.WEDNESDAY:
				return "Wednesday";
			case Calendar.THURSDAY:
				return "Thursday";
			case Calendar.FRIDAY:
				return "Friday";
			case Calendar.SATURDAY:
				return "Saturday";
			default:
				// An unknown day value produces an empty name.
				return "";
		}
	}

}
