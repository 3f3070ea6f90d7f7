/*
 * Stand-in for the host's calendar manager (host server API, not published): the Quartz scheduler
 * the nodes share, each calendar node's included and excluded calendars, and the list of calendar
 * ids and names, with listeners told of every change.
 */
package com.cydalia.foxcore.base;

import com.cydalia.foxcore.listeners.IFoxCalendarListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class FoxCalManager {

	private Scheduler scheduler;
	private final Map<String, FoxCalendar> included = new ConcurrentHashMap<String, FoxCalendar>();
	private final Map<String, FoxCalendar> excluded = new ConcurrentHashMap<String, FoxCalendar>();
	private final Map<String, String> names = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final List<IFoxCalendarListener> listeners = new CopyOnWriteArrayList<IFoxCalendarListener>();

	public synchronized Scheduler getScheduler() {
		try {
			if (scheduler == null) {
				scheduler = StdSchedulerFactory.getDefaultScheduler();
			}
			if (!scheduler.isStarted()) {
				scheduler.start();
			}
		} catch (SchedulerException e) {
			throw new IllegalStateException("Quartz scheduler not started", e);
		}
		return scheduler;
	}

	public void setCalendars(String nodeId, FoxCalendar calIncluded, FoxCalendar calExcluded) {
		put(included, nodeId, calIncluded);
		put(excluded, nodeId, calExcluded);
		tell(l -> l.calendarDataChanged(nodeId));
	}

	/** Tells every listener, a node under its lock. */
	private void tell(Consumer<IFoxCalendarListener> call) {
		for (IFoxCalendarListener l : listeners) {
			FoxCoreService.call(l, () -> call.accept(l));
		}
	}

	private static void put(Map<String, FoxCalendar> map, String nodeId, FoxCalendar cal) {
		if (cal == null) {
			map.remove(nodeId);
		} else {
			map.put(nodeId, cal);
		}
	}

	/** The included (true) or excluded (false) calendar of a calendar node, null when unknown. */
	public FoxCalendar getCalendar(String nodeId, boolean include) {
		return (include ? included : excluded).get(nodeId);
	}

	public void calendarAdded(String nodeId, String name) {
		names.put(nodeId, name);
		tell(l -> l.calendarAdded(nodeId, name));
	}

	public void calendarRemoved(String nodeId) {
		names.remove(nodeId);
		included.remove(nodeId);
		excluded.remove(nodeId);
		tell(l -> l.calendarRemoved(nodeId));
	}

	public void calendarNameChanged(String nodeId, String name) {
		names.put(nodeId, name);
		tell(l -> l.calendarNameChanged(nodeId, name));
	}

	/** The calendars as a JSON array of {"id","name"}. */
	public String getCalendars() {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode list = mapper.createArrayNode();
		synchronized (names) {
			for (Map.Entry<String, String> e : names.entrySet()) {
				list.addObject().put("id", e.getKey()).put("name", e.getValue());
			}
		}
		return list.toString();
	}

	public void addCalendarListener(IFoxCalendarListener listener) {
		listeners.add(listener);
	}

	public void removeCalendarListener(IFoxCalendarListener listener) {
		listeners.remove(listener);
	}
}
