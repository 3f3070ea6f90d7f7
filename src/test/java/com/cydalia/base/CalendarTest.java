/*
 * Tests Calendar nodes against the core's calendar manager, which holds an included and an
 * excluded view per node. Data is a comma list of yyyyMMdd:name entries built from dates relative
 * to today. A registered listener records every add, remove, rename and data change in order. The
 * other tests import an iCalendar file into a node and check the calendar list a Visu node
 * publishes.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydalia.foxcore.base.FoxCalManager;
import com.cydalia.foxcore.base.FoxCalendar;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.IFoxCalendarListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalendarTest extends StandIn {

	/**
	 * Milliseconds in a day, which day and at use to shift now by whole days.
	 */
	static final long DAY = 24L * 3600 * 1000;
	static final FoxCalManager CALS = FoxCoreService.getInstance().getCalManager();

	static String day(long offsetDays) {
		// Formats today plus the offset in the default time zone, so day(0) and at(0) fall on the
		// same calendar day.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offsetDays * DAY));
	}

	static long at(long offsetDays) {
		return System.currentTimeMillis() + offsetDays * DAY;
	}

	@Test
	void dayListGivesIncludedAndExcludedCalendars() {
		List<String> heard = new ArrayList<String>();
		IFoxCalendarListener listener = new IFoxCalendarListener() {
			public void calendarAdded(String id, String name) {
				heard.add("added " + id + " " + name);
			}

			public void calendarRemoved(String id) {
				heard.add("removed " + id);
			}

			public void calendarNameChanged(String id, String name) {
				heard.add("renamed " + id + " " + name);
			}

			public void calendarDataChanged(String id) {
				heard.add("data " + id);
			}
		};
		CALS.addCalendarListener(listener);
		try {
			run("create Calendar c1 holidays");
			run("set c1 data " + day(0) + ":today," + day(3) + ":later,2026:bad");
			// true gives the view that includes only the listed days, and false gives the one that
			// includes every day except those.
			FoxCalendar inc = CALS.getCalendar("c1", true);
			FoxCalendar exc = CALS.getCalendar("c1", false);
			assertTrue(inc.isTimeIncluded(at(0)) && inc.isTimeIncluded(at(3)));
			assertFalse(inc.isTimeIncluded(at(1)) || inc.isTimeIncluded(at(2)));
			assertFalse(exc.isTimeIncluded(at(0)) || exc.isTimeIncluded(at(3)));
			assertTrue(exc.isTimeIncluded(at(1)));
			// Starting from day 1, the next included instant lands on day 3, the only listed day
			// after it.
			assertEquals(day(3), new SimpleDateFormat("yyyyMMdd").format(new Date(inc.getNextIncludedTime(at(1)))));

			// Empty data removes both views from the manager.
			run("set c1 data \"\"");
			assertNull(CALS.getCalendar("c1", true));
			assertNull(CALS.getCalendar("c1", false));

			run("rename c1 feiertage");
			run("delete c1");
			// The expected list fixes both the number and the order of listener calls from
			// creation to deletion.
			assertEquals(List.of("data c1", "added c1 holidays", "data c1", "data c1", "renamed c1 feiertage", "removed c1"), heard);
		} finally {
			// The manager is shared by all tests, so the listener is removed even when an
			// assertion fails.
			CALS.removeCalendarListener(listener);
		}
	}

	@Test
	void icsImportFillsCalendarNode(@TempDir Path dir) throws Exception {
		Path ics = dir.resolve("cal.ics");
		// Lines are joined with CRLF. The second event puts SUMMARY after DTSTART, so the import
		// must accept either order.
		Files.write(ics, String.join("\r\n", "BEGIN:VCALENDAR",
				"BEGIN:VEVENT", "SUMMARY:Christmas", "DTSTART;VALUE=DATE:" + day(1), "END:VEVENT",
				"BEGIN:VEVENT", "DTSTART;VALUE=DATE:" + day(2), "SUMMARY:Boxing Day", "END:VEVENT",
				"END:VCALENDAR").getBytes(StandardCharsets.UTF_8));
		run("create Calendar c1 holidays");
		// The console reports "Status 0" on success, and "Status 1" followed by a reason on
		// failure.
		assertEquals("Status 0", run("import ics " + ics + " calnodeid=c1"));
		// Entries come out in file order as date:summary, joined by commas.
		assertEquals(day(1) + ":Christmas," + day(2) + ":Boxing Day", node("c1").getProperty("data").asString());
		assertTrue(CALS.getCalendar("c1", true).isTimeIncluded(at(2)));

		assertEquals("Status 1: Calendar node not found:nope", run("import ics " + ics + " calnodeid=nope"));
	}

	@Test
	void visuListsCalendars() throws Exception {
		run("create Calendar c1 holidays");
		run("create Visu v1 visu");
		assertTrue(outs("v1", "cals").get(0).main().toString().contains("holidays"));
		run("create Calendar c2 school");
		run("rename c1 feiertage");
		run("delete c2");
		// The first cals output comes from creating v1 and the second from creating c2. The last
		// one, after the rename and delete, lists only c1 under its new name.
		List<Out> cals = outs("v1", "cals");
		assertTrue(cals.get(1).main().toString().contains("\"school\""));
		assertEquals("[{\"id\":\"c1\",\"name\":\"feiertage\"}]", cals.get(cals.size() - 1).main());
	}
}
