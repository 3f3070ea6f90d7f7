/*
 * Turns a list of cron schedules, kept as a JSON property, into Quartz jobs and drives an on/off
 * output from them: a job firing turns the output on, and a one-shot tick turns it off after that
 * schedule's duration. Every change (whole data set, add, delete, modify, calendar data change)
 * rebuilds all jobs through createSchedules. That method also walks each cron forward from a point
 * in the past to work out whether the output should be on right now. An optional interval ticker
 * re-sends the current state periodically, and enabled gates every fire output.
 */
package com.cydalia.base;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcore.base.FoxCalendar;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.IFoxCalendarListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.LoggerFactory;

public class Scheduler extends AbstractScheduler implements IFoxCalendarListener {
    private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
    /**
     * Load ids for the local ticker: TICK_ENDTIME ends an on pulse, TICK_INTERVAL repeats the
     * current state.
     */
    final static int TICK_ENDTIME = 1;
    final static int TICK_INTERVAL = 2;
    /**
     * Event id handled by syncEvent; other ids are ignored there.
     */
    final static int SYNC = 1;
    private JobDetail job;
    private org.quartz.Scheduler sched;
    /**
     * Schedule id to its live trigger; cleared and refilled on each rebuild, and its job keys are
     * used to delete the jobs again.
     */
    private Map<Integer, Trigger> ids = new HashMap<Integer, Trigger>(); 
    /**
     * Next id to hand out; kept above every loaded id by createSchedulerList.
     */
    private int nextId = 1;
    /**
     * Repeat period in ms; 0 turns the periodic re-send off, and any other value is raised to at
     * least 100.
     */
    private long interval;
    /**
     * Current output state, shared by createSchedules, syncEvent and tick.
     */
    private boolean curState = false;
    private boolean enabled = true;
    /**
     * Parsed schedule list; null means nothing is configured.
     */
    private List<ScheduleData> schedules = null;
    

    // ===== starting here ===== 

    public void init() {
        // Interval is set before the data is loaded because createSchedules starts the interval
        // ticker from it.
        interval = getPropertyInterval();
        if(interval != 0 && interval < 100) { // do not allow to have a smaller interval than 100ms.
            interval = 100;
        }
        // The shared Quartz scheduler must be in place before onPropertyData, which schedules jobs
        // on it.
        sched = FoxCoreService.getInstance().getCalManager().getScheduler();
        FoxCoreService.getInstance().getCalManager().addCalendarListener(this);
        // Data is loaded while enabled still holds its default true, so the initial state can
        // already be output; onPropertyEnabled then applies the real value.
        onPropertyData(getPropertyData());
        onPropertyEnabled(getPropertyEnabled());
    }
    
    public void cleanup() {
        if(ids != null) {
            for (int i : ids.keySet()) {
                try {
                    // Each job is found through its trigger's job key, since the map stores
                    // triggers only.
                    sched.deleteJob(ids.get(i).getJobKey());
                } catch (SchedulerException e) {
                    e.printStackTrace();
                }
            }
            ids.clear();
        }
        // Unregisters so calendar changes no longer rebuild this instance's jobs.
        FoxCoreService.getInstance().getCalManager().removeCalendarListener(this);
    }
    
    
    
    
    // ===== inner class ===== 

    public class SchedEvent {
        int id;
        /**
         * Pulse length in ms; syncEvent uses it to schedule the TICK_ENDTIME tick.
         */
        long duration;
    }   
    
    
    
    // ===== inputs ===== 

    @Override
    public void onEnabled(boolean value) {
        enabled = value;  
        // Always removed first so toggling never leaves two interval tickers running.
        removeTicker(TICK_INTERVAL);
        if(enabled) {
            // take care about current state
            if(interval != 0) {
                tickFrequently(0, interval, TICK_INTERVAL, false);
            }
        }
        // The enabled state is reported even when disabled, unlike the fire output.
        updateOutputEnabled(value);
    }


    @Override
    public void onPropertyData(String value) {
        this.schedules = createSchedulerList(value);
        // Null comes from empty or unparsable data; the old jobs then stay scheduled.
        if(this.schedules == null) {
            logger.error("No schedule jobs configured.");
            return;
        }
        createSchedules(schedules);
    }

    @Override
    public void onPropertyEnabled(boolean value) {
        onEnabled(value);
    }
    
    
    
    
    // ===== internals ===== 
    private void createSchedules(List<ScheduleData> schedules) {
        // Every existing job is deleted first, so each call is a full rebuild from the given list.
        if(ids != null) {
            for (int i : ids.keySet()) {
                try {
                    sched.deleteJob(ids.get(i).getJobKey());
                } catch (SchedulerException e) {
                    e.printStackTrace();
                }
            }
            ids.clear();
        }
        if(schedules == null) {
            return;
        }
        // register a default holiday calendar
        FoxCalendar holidays = new FoxCalendar();
        // A calendar named holidays is registered with replace and update-triggers set, so
        // re-registering on each rebuild overwrites it.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2014, 11, 24); // Months are 0-based, so January is 0, December 11
        List<Calendar> days = new ArrayList<Calendar>();
        days.add(c);
        holidays.setDays(days);
        try {
            sched.addCalendar("holidays", holidays, true, true);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
        long nextFireTime = Long.MAX_VALUE;
        String nextFireStr = null;
        // prepare starting trigger for Ticks
        long lastOn = 0;
        // Across all schedules with a duration: the latest start before now with its duration, and
        // the latest end of a finished pulse.
        long lastOff = 0;
        long lastDur = 0;
        for (ScheduleData sd : schedules) {
            String cron = sd.cron;
            long duration = sd.duration;
            String id = String.valueOf(sd.id);
            // Job data carries this instance and the SchedEvent so the job can report back with
            // the duration.
            JobDataMap jdm = new JobDataMap();
            SchedEvent se = new SchedEvent();
            se.duration = duration;
            jdm.put("fn", this);
            jdm.put("se", se);
            jdm.put("dur", duration);
            // check calendar
            FoxCalendar cal = null;
            // A leading "!" is stripped for the lookup and the lookup flag becomes false; the
            // calendar is still registered under the full name, which is what the trigger refers
            // to.
            if(sd.cal != null && !sd.cal.isEmpty()) {
                String calNodeId = sd.cal;
                logger.trace("SEARCH cal: {}", sd.cal);
                if(calNodeId.startsWith("!")) {
                    calNodeId = calNodeId.substring(1);
                    cal = FoxCoreService.getInstance()
                            .getCalManager().getCalendar(calNodeId, false);
                }
                else {
                    cal = FoxCoreService.getInstance()
                            .getCalManager().getCalendar(calNodeId, true);
                }
            }
            // taking care, if the schedule and calendar is already in
            if(cal != null) {
                try {
                    // Registered by name before the trigger is built, since modifiedByCalendar
                    // only stores the name.
                    sched.addCalendar(sd.cal, cal, true, true);
                    logger.trace("ADDING cal: {}", sd.cal);
                }
                catch(SchedulerException e) {
                    e.printStackTrace();
                }
            }
            // Job and trigger share the schedule id as name and this instance's id as group, so
            // ids from different instances do not clash.
            job = JobBuilder.newJob(ScheduleJob.class).withIdentity(id, getId())
                    .usingJobData(jdm).build();
            // take care about the current state and get differences
            long past_offset = 32536000000L;
            // Fixed offset into the past; the first trigger below starts there so its fire times
            // can be walked up to now.
            Date past = new Date(System.currentTimeMillis() - past_offset);
            
            CronTrigger trigger = null; 
            try {
                if(cal != null) {
                    try {
                        trigger = TriggerBuilder.newTrigger().withIdentity(id, getId())
                                .startAt(past).withSchedule(CronScheduleBuilder.cronSchedule(cron))
                                .forJob(id, getId()).modifiedByCalendar(sd.cal).build(); //!!! reference to calendar name
                      } catch(Exception e) {
                          logger.error(e.getMessage());
                      }
                }
                else {
                    try {
                        trigger = TriggerBuilder.newTrigger().withIdentity(id, getId())
                                .startAt(past).withSchedule(CronScheduleBuilder.cronSchedule(cron))
                                .forJob(id, getId()).build();
                    } catch(Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            } catch(Exception e) {
                logger.error("calculation past didnt work: {}", e.getMessage());
            }
            // An invalid cron leaves trigger null, so that schedule is skipped and never enters
            // ids.
            if(trigger == null) {
                continue;
            }
            // If there where duration set
            if(duration != 0) {
                // Only schedules with a duration take part in working out the current state.
                logger.trace("past:{}, trigger:{}", past, trigger);
                Date lastOnDate = getLastOnFireTime(trigger, past);
                // Keeps the newest start; its own duration is kept with it for the remaining-time
                // sum.
                if(lastOn < lastOnDate.getTime()){
                    lastOn = lastOnDate.getTime();
                    lastDur = se.duration;
                }
                Date lastOffDate = getLastOffFireTime(trigger, past, duration);
                if(lastOff < lastOffDate.getTime()){
                    lastOff = lastOffDate.getTime();
                }
            }
            // The past trigger is replaced by one starting now, which is the one actually
            // scheduled.
            if(cal != null) {
                trigger = TriggerBuilder.newTrigger().withIdentity(id, getId())
                        .startNow().withSchedule(CronScheduleBuilder.cronSchedule(cron))
                        .forJob(id, getId()).modifiedByCalendar(sd.cal).build(); //!!! reference to calendar name             
                logger.trace("modified by calendar: {}", sd.cal);                
            } else {
                trigger = TriggerBuilder.newTrigger().withIdentity(id, getId())
                        .startNow().withSchedule(CronScheduleBuilder.cronSchedule(cron))
                        .forJob(id, getId()).build();
            }
            // Stored before scheduling, so a trigger whose scheduleJob fails still stays in ids.
            ids.put(sd.id, trigger);
            try {
                sched.scheduleJob(job, trigger);
                logger.trace("create schedule, nextfireTime= {}", trigger.getNextFireTime());
                // Keeps the earliest first fire time over all schedules for the next-fire output.
                if(trigger.getNextFireTime().getTime() < nextFireTime) {
                    nextFireTime = trigger.getNextFireTime().getTime();
                    nextFireStr = trigger.getNextFireTime().toString();
                }
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
        }
        // lastOff stays 0 when no schedule has a duration, and the state is then left untouched.
        if(lastOff !=0 ) {
            if(lastOn > lastOff) {
                curState = true;
                // Remaining on time: for example, lastOn two seconds ago and lastDur 5000 give
                // 3000 ms until TICK_ENDTIME.
                lastDur = lastOn + lastDur - System.currentTimeMillis();
                if(lastDur < 0) {
                    logger.warn("lastDur has a minus value!:{}", lastDur);
                }
                else {
                    logger.debug("tick_endtime in: {}ms", lastDur);
                    tickOneTime(lastDur, TICK_ENDTIME, false);
                }
                
            }
            else {
                curState = false;
            }
            // The state is computed even when disabled, so syncEvent and tick keep it current.
            if(enabled) {
                // initial output
                updateOutputFire(curState);
            }
        }
        // Restarted on every rebuild so exactly one interval ticker runs.
        removeTicker(TICK_INTERVAL);
        if(interval != 0){
            tickFrequently(interval, TICK_INTERVAL, false);
        }
        // With no scheduled trigger this sends a null string and Long.MAX_VALUE.
        updateOutputNext(nextFireStr, nextFireTime);
    }

    /**
     * Steps through fire times from fromDate and returns the last one before now, or fromDate
     * itself if the cron did not fire in between; for an hourly cron at 10:30 the walk ends with
     * 10:00. The walk stops after 100000 steps.
     */
    private Date getLastOnFireTime(CronTrigger trigger, Date fromDate) {
        long now = System.currentTimeMillis();
        Date last = null;
        int i = 0;
        try {
            while(fromDate != null && now > fromDate.getTime()) {
                i++;
                last = fromDate;
                // Null from Quartz when no further fire time exists ends the loop.
                fromDate = trigger.getFireTimeAfter(fromDate);
                if(i == 100000) { // safety measure, if program stops working
                    logger.warn("lastFireTime (on) could not be calculated - to many schedules!");
                    break;    
                }
            }
        } catch(Exception e) {
            logger.error("lastFireTime could not be calculated: {}", e.getMessage()); 
        }         
        logger.debug("LastOn= {}, num schedules searched={}", last, i);
        return last;
    }

    private Date getLastOffFireTime(CronTrigger trigger, Date fromDate, long duration) {
        // Shifting now back by the duration keeps only the fire times whose pulse has already
        // ended. A cron without further fire times ends the walk at its last one. If the duration
        // reaches back before fromDate, last stays null and the addition below throws.
        long now = System.currentTimeMillis() - duration;
        Date last = null;
        int i = 0;
        while(fromDate != null && now > fromDate.getTime()) {
            i++;
            last = fromDate;
            fromDate = trigger.getFireTimeAfter(fromDate);
            if(i == 100000) { // safety measure, if program stops working
                logger.warn("lastFireTime (off) could not be calculated - to many schedules!");
                break;    
            }
        }
        // For an hourly cron, duration 10 minutes and now 10:05, the shifted now is 09:55, so last
        // is 09:00 and the result is 09:10.
        last = new Date(last.getTime() + duration);
        logger.debug("LastOff= {}, num schedules searched={}", last, i);
        return last;
    }
    
    
    
    // ===== callback =====
    public void syncEvent(int id, Object load) {
        
        // Called for each firing; sets the output on and schedules its end.
        if(id == SYNC) {
            logger.debug("SyncEvent");
            SchedEvent se = (SchedEvent)load;
            curState = true;
            if(enabled) {
                updateOutputFire(curState);
            }
            // The interval ticker is restarted so the repeat period counts from this firing.
            removeTicker(TICK_INTERVAL);
            // If pulses overlap, this schedules another end tick; the first one to arrive ends the
            // pulse.
            tickOneTime(se.duration, TICK_ENDTIME, false);
            if(interval != 0) {
                tickFrequently(interval, TICK_INTERVAL, false);
            }
            // find the next pullback
            long nextFireTime = Long.MAX_VALUE;
            String nextFireStr = null;
            Set<Integer> keys = ids.keySet();
            // Fire times are looked up after now, so the trigger that just fired reports its
            // following time.
            long now = System.currentTimeMillis();
            Date nowDate = new Date(now); // look for next trigger from now on
            for (int key : keys) {
                Trigger trigger = ids.get(key); 
                // getFireTimeAfter returns null for a trigger with no further fire times.
                Date next = trigger.getFireTimeAfter(nowDate);
                            
                if(next != null && next.getTime() < nextFireTime) {
                    nextFireTime = next.getTime();
                    nextFireStr = next.toString();
                }
            }
            updateOutputNext(nextFireStr, nextFireTime);
        }
        
    }
    
    /**
     * One schedule entry as parsed from and written to the JSON property; cal and duration are
     * optional.
     */
    class ScheduleData {
        int id;
        String cron;
        String cal;
        /**
         * 0 means no duration, so the schedule is left out of the current-state calculation.
         */
        long duration = 0;
    }
    
    /**
     * Parses a top-level JSON array of objects with fields id, cron, dur and cal; unknown fields
     * are skipped. Returns null for null or empty input or a parse error, and an empty list for an
     * empty array.
     */
    private List<ScheduleData> createSchedulerList(String data) {
        if(data == null || data.isEmpty()) {
            return null;
        }
        List<ScheduleData> scheduleData = new ArrayList<ScheduleData>();
        JsonFactory factory = new JsonFactory();
        try {
            
            JsonParser jp = factory.createParser(data);
            // Moves onto the start of the array; each outer loop step then reads the start of one
            // object.
            jp.nextToken(); //start with array of schedules
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                ScheduleData objData = new ScheduleData();
                while(jp.nextToken() != JsonToken.END_OBJECT) { //start with object
                    // The field name is read before advancing to its value.
                    String field = jp.getCurrentName();
                    jp.nextToken();
                    if("id".equals(field)) {
                        objData.id = jp.getValueAsInt();
                        // An id of 0 is replaced with a fresh one below, once nextId is above
                        // every id given. An object is only added to the list when it has an
                        // "id" field, so entries without one are dropped.
                        scheduleData.add(objData);
                    } else if("cron".equals(field)) {
                        objData.cron =jp.getValueAsString();
                    } else if("dur".equals(field)) {
                        objData.duration =jp.getValueAsLong();
                    } else if("cal".equals(field)) {
                        objData.cal =jp.getValueAsString();
                    }
                }
            }
            jp.close();
            // set new nextId: it must stay above every id loaded, so ids handed out later by onAdd
            // or for id 0 never collide.
            for (ScheduleData sd : scheduleData) {
                if(nextId <= sd.id) {
                    nextId = sd.id + 1;
                }
            }
            for (ScheduleData sd : scheduleData) {
                // For example ids 3, 0, 7 give nextId 8 after the first loop, and the 0 becomes 8
                // with nextId left at 9.
                if(sd.id == 0) { // ID cant be 0 - set it
                    sd.id = nextId++;
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return scheduleData;
    } 
    
    /**
     * Writes the list back in the format createSchedulerList reads, so the property round-trips.
     */
    private String createJson(List<ScheduleData> schedules) {
        JsonFactory jFactory = new JsonFactory();
        JsonGenerator jg;
        try {
            StringWriter sw = new StringWriter();
            jg = jFactory.createGenerator(sw);
            // An empty list writes nothing and yields an empty string, which createSchedulerList
            // reads back as null.
            if(schedules.size() > 0) {
                jg.writeStartArray();
                for (ScheduleData objData : schedules) {
                    jg.writeStartObject();
                    jg.writeNumberField("id", objData.id);
                    jg.writeStringField("cron", objData.cron); 
                    // Defaults are left out; on parsing they come back as 0 and null.
                    if(objData.duration != 0) {
                        jg.writeNumberField("dur", objData.duration);
                    }
                    if(objData.cal != null) {
                        jg.writeStringField("cal", objData.cal);
                    }
                    jg.writeEndObject();
                }
                jg.writeEndArray();
            }
            jg.close();
            return sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Replaces the whole data set, reports the differences to the old list, then rebuilds jobs and
     * stores the new JSON.
     */
    @Override
    public void onSetdata(String newJson) {
        // The previous list is kept only for the comparison below.
        List<ScheduleData> old = schedules;
        schedules = createSchedulerList(newJson);
        // Invalid or empty data is treated as deleting everything: a deleted response is sent
        // for each old id, then the jobs and the stored property are cleared.
        if(schedules == null) { // something went wrong
            logger.warn("no valid json format or everything deleted");
            if(old != null) {
                for (ScheduleData sd : old) {
                    updateOutputResp(ENUM_RESP_DELETED, sd.id, null, 0, null);
                }
            }
            createSchedules(null);
            updatePropertyData(null);
            return;
        }
        // Responses sent: added, deleted, modified (cron, cal or dur differ). Schedules that did
        // not change get no response.
        if(old != null) { // compare both jsons for delete or modify
            // Built in the same pass as the delete check so the add and modify pass can look old
            // entries up by id.
            Map<Integer, ScheduleData> oldMap = new HashMap<Integer, ScheduleData>();
            for (ScheduleData od : old) {
                oldMap.put(od.id, od);
                boolean toDelete = true;
                for (ScheduleData sd : schedules) {
                    if(od.id == sd.id) {
                        toDelete = false;
                        break;
                    }
                }
                if(toDelete) {
                    updateOutputResp(ENUM_RESP_DELETED, od.id, null, 0, null);
                }
            }
            for (ScheduleData sd : schedules) {
                ScheduleData od = oldMap.get(sd.id);
                if(od == null) { // new schedule
                    updateOutputResp(ENUM_RESP_ADDED, sd.id, sd.cron, sd.duration, sd.cal);
                }
                else { // check if modified
                    // Calendars are compared null-aware because cal is optional.
                    if(!od.cron.equals(sd.cron) || 
                        !(od.cal == null ? sd.cal == null : od.cal.equals(sd.cal)) || 
                        od.duration != sd.duration) {
                        updateOutputResp(ENUM_RESP_MODIFIED, sd.id, sd.cron, sd.duration, sd.cal);
                    }
                }
            }
        } else { // all is new
            for (ScheduleData sd : schedules) {
                updateOutputResp(ENUM_RESP_ADDED, sd.id, sd.cron, sd.duration, sd.cal);
            }
        }
        // Rebuilt even when nothing changed.
        createSchedules(schedules);
        updatePropertyData(createJson(schedules));
    }
    @Override
    public void onAdd(String cron, long duration, String calLink) {
        if(schedules == null) {
            schedules = new ArrayList<Scheduler.ScheduleData>();
        }
        ScheduleData sd = new ScheduleData();
        sd.cron = cron;
        sd.duration = duration;
        sd.cal = calLink;
        // Taking nextId keeps the new id above every id already loaded.
        sd.id = nextId++;
        schedules.add(sd);
        updateOutputResp(ENUM_RESP_ADDED, sd.id, sd.cron, sd.duration, sd.cal);
        // Every change rebuilds all jobs and rewrites the stored property.
        createSchedules(schedules);
        updatePropertyData(createJson(schedules));
    }
    @Override
    public void onDel(int id) {
        if(schedules == null) {
           return;
        }
        for (ScheduleData sd : schedules) {
            if(sd.id == id) {
                // Removing inside the loop works only because the loop breaks right after.
                schedules.remove(sd);
                updateOutputResp(ENUM_RESP_DELETED, sd.id, null, 0, null);            
                break;
            }
        }
        // An unknown id still rebuilds and rewrites the property.
        createSchedules(schedules);
        updatePropertyData(createJson(schedules));
    }
    @Override
    public void onModify(String cron, int id, long duration, String calLink) {
        if(schedules == null) {
            return;
        }
        // Every entry with a matching id is updated, each with its own modified response.
        for (ScheduleData sd : schedules) {
            if(sd.id == id) {
                sd.cron = cron;
                sd.duration = duration;
                sd.cal = calLink;
                updateOutputResp(ENUM_RESP_MODIFIED, sd.id, sd.cron, sd.duration, sd.cal);
            }
        }
        // Same rebuild and store as onAdd, even when no id matched.
        createSchedules(schedules);
        updatePropertyData(createJson(schedules));
    }
    /**
     * Reports every schedule with the requested code; nothing is changed or rebuilt.
     */
    @Override
    public void onReq() {
        if(schedules == null) {
            return;
        }
        for (ScheduleData sd : schedules) {
            updateOutputResp(ENUM_RESP_REQUESTED, sd.id, sd.cron, sd.duration, sd.cal);
        }
    }
    /**
     * 0 stops the periodic re-send; other values below 100 are raised to 100 as in init.
     */
    @Override
    public void onPropertyInterval(long value) {
        interval = value;
        removeTicker(TICK_INTERVAL);
        if(interval != 0) {
            if(interval < 100) {
                interval = 100;
            }
            // Uses the same four-argument form as onEnabled; createSchedules, syncEvent and tick
            // use the three-argument form.
            tickFrequently(0, interval, TICK_INTERVAL, false);
        }
    }

    
    // ===== local timer (use for duration!) =====

    public void tick(int loadId) {
        switch (loadId) {
        case TICK_ENDTIME:
            // All tickers go, including the interval one, so it is started again below.
            removeAllTickers();
            curState = false;
            if(enabled) {
                updateOutputFire(false);
            }
            // Restarts the periodic re-send after the pulse ends.
            if(interval != 0){
                tickFrequently(interval, TICK_INTERVAL, false);
            }
            break;
        case TICK_INTERVAL:
            // Re-sends the current state, only while enabled.
            if(enabled) {
                updateOutputFire(curState);
            }
        // TICK_INTERVAL falls through here, which only breaks.
        default:
            break;
        }
    }


    /**
     * Added, removed and renamed calendars need no rebuild; only a data change does.
     */
    @Override
    public void calendarAdded(String id, String name) {
        // ignore for duration
    }


    @Override
    public void calendarRemoved(String id) {
        // ignore for duration
    }


    @Override
    public void calendarNameChanged(String id, String name) {
        // ignore for duration
    }


    /**
     * Rebuilds all jobs so every referenced calendar is fetched and registered again with its new
     * data.
     */
    @Override
    public void calendarDataChanged(String id) {
        createSchedules(this.schedules);
    }

}
