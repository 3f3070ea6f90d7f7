/*
 * Stand-in for the host's FoxCalendar (host server API, not published): a Quartz calendar of days.
 * With execOnDays a time is included only on one of the days, without it only on every other day.
 */
package com.cydalia.foxcore.base;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.quartz.impl.calendar.BaseCalendar;

public class FoxCalendar extends BaseCalendar {

	private static final long serialVersionUID = 1L;

	/** How many days getNextIncludedTime looks ahead before it gives up (0). */
	private static final int MAX_DAYS_AHEAD = 3660;

	private List<Calendar> days = new ArrayList<Calendar>();
	private boolean execOnDays;

	public void setDays(List<Calendar> days) {
		this.days = days != null ? new ArrayList<Calendar>(days) : new ArrayList<Calendar>();
	}

	public void setExecOnDays(boolean execOnDays) {
		this.execOnDays = execOnDays;
	}

	private boolean isListed(long timeStamp) {
		Calendar t = createJavaCalendar(timeStamp);
		for (Calendar d : days) {
			if (d.get(Calendar.YEAR) == t.get(Calendar.YEAR) && d.get(Calendar.MONTH) == t.get(Calendar.MONTH)
					&& d.get(Calendar.DAY_OF_MONTH) == t.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTimeIncluded(long timeStamp) {
		return super.isTimeIncluded(timeStamp) && isListed(timeStamp) == execOnDays;
	}

	@Override
	public long getNextIncludedTime(long timeStamp) {
		long baseTime = super.getNextIncludedTime(timeStamp);
		if (baseTime > timeStamp) {
			timeStamp = baseTime;
		}
		if (isTimeIncluded(timeStamp)) {
			return timeStamp;
		}
		Calendar day = getStartOfDayJavaCalendar(timeStamp);
		for (int i = 0; i < MAX_DAYS_AHEAD; i++) {
			day.add(Calendar.DATE, 1);
			if (isTimeIncluded(day.getTimeInMillis())) {
				return day.getTimeInMillis();
			}
		}
		return 0;
	}
}
