/*
 * Tests Scheduler nodes that fire on six-field cron expressions with seconds. The node answers
 * add, delete, modify and list requests with resp outputs carrying codes 1, 2, 3 and 4 plus the
 * entry id. It also publishes the next fire time and emits fire true and then false after each
 * entry's duration. Further cases cover calendar filters, an expired cron next to a live one,
 * interval firing, and a disabled node staying quiet.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchedulerTest extends StandIn {

	/**
	 * Fires on every even second, and the escaped quotes keep the spaced expression one console
	 * argument.
	 */
	static final String EVERY_2S = "\"0/2 * * * * ?\"";

	/**
	 * Local midnight at the start of the next day, the first slot an every-2-seconds cron can take
	 * once today is excluded.
	 */
	static long startOfTomorrow() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, 1);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long nextTime(Out o) {
		return ((Number) o.values.get("time")).longValue();
	}

	static boolean resp(Out o, int code, int id) {
		return ((Number) o.main()).intValue() == code && ((Number) o.values.get("id")).intValue() == id;
	}

	@Test
	void addFireAndEdit() throws Exception {
		run("create Scheduler s1 sched");
		run("input s1 enabled true");
		int m = mark();
		run("input s1 add " + EVERY_2S + " dur=500");
		Out r = await(m, "s1", "resp", 1000);
		assertTrue(resp(r, 1, 1));
		assertEquals("0/2 * * * * ?", r.values.get("cron"));
		assertEquals(500L, r.values.get("dur"));
		assertEquals("[{\"id\":1,\"cron\":\"0/2 * * * * ?\",\"dur\":500,\"cal\":\"\"}]", node("s1").getProperty("data").asString());
		long next = nextTime(await(m, "s1", "next", 1000));
		// The next fire time must lie between about a second ago and two seconds ahead, with 100
		// ms of slack on each side.
		assertTrue(next > System.currentTimeMillis() - 1100 && next <= System.currentTimeMillis() + 2100);

		Out on = await(m, "s1", "fire", o -> Boolean.TRUE.equals(o.main()), 4000);
		Out off = await(m, "s1", "fire", o -> o.time > on.time && Boolean.FALSE.equals(o.main()), 2000);
		// With dur 500, the false output follows the true one after at least 400 ms, allowing for
		// timer jitter.
		assertTrue(off.time - on.time >= 400);

		m = mark();
		run("input s1 modify \"0 0 12 * * ?\" id=1 dur=0");
		assertTrue(resp(await(m, "s1", "resp", 1000), 3, 1));
		run("input s1 add \"0 0 13 * * ?\"");
		run("input s1 del 1");
		// The add also answers with resp, so the wait picks the delete's code-2 reply for id 1.
		assertTrue(resp(await(m, "s1", "resp", o -> resp(o, 2, 1), 1000), 2, 1));

		m = mark();
		// The single quotes keep the JSON one argument. The earlier add got id 2, so setdata
		// modifies 2 (code 3) and adds 7 (code 1), and req then lists both with code 4.
		run("input s1 setdata '[{\"id\":2,\"cron\":\"0 0 14 * * ?\"},{\"id\":7,\"cron\":\"0 0 15 * * ?\"}]'");
		run("input s1 req");
		List<Out> resps = outs("s1", "resp");
		resps = resps.subList(resps.size() - 4, resps.size());
		assertTrue(resp(resps.get(0), 3, 2) && resp(resps.get(1), 1, 7));
		assertTrue(resp(resps.get(2), 4, 2) && resp(resps.get(3), 4, 7));
	}

	@Test
	void endedCronLeavesTheOthersRunning() throws Exception {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, -30);
		// A cron with a fixed year 30 days in the past has no future fire time.
		String ended = "0 0 12 " + c.get(java.util.Calendar.DATE) + " " + (c.get(java.util.Calendar.MONTH) + 1) + " ? " + c.get(java.util.Calendar.YEAR);
		run("create Scheduler s1 sched enabled=true");
		int m = mark();
		run("input s1 setdata '[{\"id\":1,\"cron\":\"" + ended + "\",\"dur\":1000},{\"id\":2,\"cron\":" + EVERY_2S + "}]'");
		await(m, "s1", "fire", o -> Boolean.TRUE.equals(o.main()), 4000);
	}

	@Test
	void calendarsMoveTheNextFireTime() throws Exception {
		run("create Calendar c1 today");
		run("set c1 data " + CalendarTest.day(0));
		run("create Scheduler s1 sched");
		run("input s1 enabled true");
		int m = mark();
		// cal=c1 limits firing to the days c1 includes, and today is one of them.
		run("input s1 add " + EVERY_2S + " cal=c1");
		assertTrue(nextTime(await(m, "s1", "next", 3000)) < startOfTomorrow());
		await(m, "s1", "fire", o -> Boolean.TRUE.equals(o.main()), 4000);

		m = mark();
		// The leading ! turns c1 into an exclusion, so today is skipped and the next fire moves to
		// midnight.
		run("input s1 modify " + EVERY_2S + " id=1 cal=!c1");
		await(m, "s1", "next", o -> nextTime(o) == startOfTomorrow(), 3000);

		// a calendar change rebuilds the schedules: today is no longer excluded
		m = mark();
		run("set c1 data " + CalendarTest.day(5));
		assertTrue(nextTime(await(m, "s1", "next", 3000)) < startOfTomorrow());
	}

	@Test
	void intervalRepeatsAndDisabledIsQuiet() throws Exception {
		run("create Scheduler s1 sched");
		run("set s1 interval 200");
		run("input s1 enabled true");
		int m = mark();
		Thread.sleep(1000);
		// An interval of 200 ms gives about five fires in one second, and the check asks for at
		// least three.
		assertTrue(outs("s1", "fire").size() >= 3);

		run("input s1 enabled false");
		// The new cron entry must not fire either while the node is disabled.
		run("input s1 add " + EVERY_2S + " dur=100");
		int before = outs("s1", "fire").size();
		Thread.sleep(2500);
		assertEquals(before, outs("s1", "fire").size());
	}
}
