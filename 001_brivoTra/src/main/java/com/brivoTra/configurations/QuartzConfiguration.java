/*
 * Provides Quartz building blocks for backup jobs. jobDetail and trigger are plain factory methods
 * that callers combine. The scheduler bean exposes the scheduler owned by Spring's
 * SchedulerFactoryBean, on which callers register the pair.
 */
package com.brivoTra.configurations;

import com.brivoTra.quartzschedular.SchedularBacKUp;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class QuartzConfiguration {


    /**
     * The job runs SchedularBacKUp and reads its inputs from the data map under the keys jobid,
     * fromDate and backdatabasetype. storeDurably keeps the job stored even when no trigger points
     * at it.
     */
    public JobDetail jobDetail(String applicationId , Date fromDate ,  Integer backtype  , String jobIdentity ,  String description) {

        JobDataMap data = new JobDataMap();
        data.put("jobid", applicationId);
        data.put("fromDate", fromDate);
        data.put("backdatabasetype", backtype);
        return JobBuilder.newJob().ofType(SchedularBacKUp.class).storeDurably().withIdentity(jobIdentity).setJobData(data).withDescription(description).build();

    }



    public Trigger trigger(String cron) throws ParseException {
        // CronExpression throws ParseException for an invalid expression. The trigger gets a
        // generated identity and is bound to a job only when scheduled.
        return TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(new CronExpression(cron))).build();
    }
    @Bean
    public Scheduler scheduler(SchedulerFactoryBean factory) throws SchedulerException, ParseException {
        // No jobs are added here. The returned scheduler starts empty until callers schedule jobs
        // on it.
        Scheduler scheduler = factory.getScheduler();


        return scheduler;
    }
}
