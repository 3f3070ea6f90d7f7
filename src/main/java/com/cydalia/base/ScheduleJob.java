package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleJob implements Job {
		
	
	/**
	 * Expects "se" and "fn" in the job data; they are passed on as the node's SYNC event.
	 */
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		
		// the node and the schedule event are stored in the jobdatamap
		JobDataMap jdm = jec.getJobDetail().getJobDataMap();

		Scheduler.SchedEvent se = (Scheduler.SchedEvent) jdm.get("se");
		FoxCoreService.getInstance().getEventManager().sendSyncEvent((FoxNode)jdm.get("fn"), Scheduler.SYNC, se);
		
	}

}
