/*
 * Turns the node's data property into two FoxCalendar objects built from one shared list of days,
 * one set to execute on those days and one not, and hands both to the core's calendar manager
 * under the node's id. Parsing runs at init and again on every data change, while init, rename and
 * cleanup keep the manager's record of the node's id and name current.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCalendar;
import com.cydalia.foxcore.base.FoxCoreService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalObject extends AbstractCalObject {

	private FoxCalendar calendarIncluded;
	private FoxCalendar calendarExcluded;
	private Map<Calendar, String> names;
	
	@Override
	public void init() {
		
		createCalendar(getPropertyData());
		
		FoxCoreService.getInstance().getCalManager().calendarAdded(getId(), getName());
	}

	@Override
	public void cleanup() {
		FoxCoreService.getInstance().getCalManager().calendarRemoved(getId());
	}
	
	@Override
	public void setName(String name) {
		
		super.setName(name);
		FoxCoreService.getInstance().getCalManager().calendarNameChanged(getId(), name);

	}

	@Override
	public void onPropertyData(String data) {

		createCalendar(data);
	}
	
	/**
	 * Each call replaces both calendars and the names map with fresh ones; null or empty data
	 * instead clears the node's calendars by passing null for both.
	 */
	private void createCalendar(String data) {

		if (data != null && !data.isEmpty()) {
			
			calendarIncluded = new FoxCalendar();
			calendarExcluded = new FoxCalendar();
			
			calendarIncluded.setExecOnDays(true);
			calendarExcluded.setExecOnDays(false);
				
			ArrayList<Calendar> days = new ArrayList<Calendar>();
			names = new HashMap<Calendar, String>();
			
			// split entries. format= <datum>:<name>,
			// short: 20200101:new year,20200101:another new year,...			
			String entries[] = data.split(",");
			if (entries != null) {
				for (String entry : entries) {
					String[] date = entry.split(":");
					// Only an 8-character date is accepted, read as yyyyMMdd; an empty entry or
					// one of another length is reported and skipped, and non-digit characters make
					// parseInt throw NumberFormatException out of this method.
					if (date[0].length() == 8) {
						String year = date[0].substring(0, 4);
						String month = date[0].substring(4, 6);
						String day = date[0].substring(6, 8);
						String name = null;
						// The name is taken only when the entry holds exactly one colon, so
						// 20200101 and 20200101:a:b both give a day with no name.
						if (date.length == 2) {
							name = date[1];										
						}
						int y = Integer.parseInt(year);
						int m = Integer.parseInt(month);
						int d = Integer.parseInt(day);		
					
						if (y == 0 || m == 0 || d == 0) {
							System.out.println("values in calendar must not be 0! y="+y+", m="+m+", d="+day);
						} else {													
							Calendar c = Calendar.getInstance();
							// Calendar months are zero-based, so 20200315 becomes set(2020, 2,
							// 15).
							c.set(y, m-1, d);
													
							days.add(c);
							if (name != null) {
								names.put(c, name);	
							}							
						}
					} else {
						System.out.println("unkown Calendar entry:"+entry);
					}
				}				
			}
			// set calendar
			calendarIncluded.setDays(days);
			calendarExcluded.setDays(days);
			FoxCoreService.getInstance().getCalManager().setCalendars(getId(), calendarIncluded, calendarExcluded);
		} else {
			FoxCoreService.getInstance().getCalManager().setCalendars(getId(), null, null);
		}
		
	}
}
