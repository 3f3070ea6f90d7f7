/*
 * Standalone Quartz demo: main starts a default scheduler and registers this class as a job with a
 * cron trigger firing daily at 11:34:00, then prints the job and its next fire time. Each firing
 * calls execute, which prints the execution context.
 */
package com.cydalia.base;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class Tester implements Job {

  public static void main(String[] args) {
    SchedulerFactory schedFact = new StdSchedulerFactory();

    try {
      org.quartz.Scheduler sched = schedFact.getScheduler();
      sched.start();

      JobDetail job = JobBuilder.newJob(Tester.class).withIdentity("myJob", "group1").build();
      // "0 34 11 * * ?" is second, minute, hour, then any day; forJob must name the same key as
      // the job built above.
      Trigger trigger = TriggerBuilder.newTrigger().withIdentity("myTringger", "group1")
          .startNow()
          .withSchedule(CronScheduleBuilder.cronSchedule( "0 34 11 * * ?"))
          .forJob("myJob", "group1").build();

      System.out.println("job created:" + job);

      sched.scheduleJob(job, trigger);
      System.out.println("next firetime:" + trigger.getNextFireTime());

    } catch (SchedulerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void execute(JobExecutionContext job) throws JobExecutionException {
    System.out.println("trigger:" + job);

  }

}
