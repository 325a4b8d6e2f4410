/*
 * Quartz job that reads a job id, a start date and a backup database type from the job's data map
 * and passes all three to the injected backup process.
 */
package com.brivoTra.quartzschedular;

import com.brivoTra.backuprocess.BackUpProcess;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchedularBacKUp implements Job {
    private static final Logger log = LoggerFactory.getLogger(SchedularBacKUp.class);
    @Autowired
    private BackUpProcess backUpProcess;
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("Schedular Called .....");
        // A missing key yields null, which is passed on unchanged; a value stored under a key with
        // another type makes its cast throw ClassCastException.
        JobDataMap datamap = context.getJobDetail().getJobDataMap();
        String jobid = (String)datamap.get("jobid");
        Date fromDate = (Date)datamap.get("fromDate");
        Integer backupType = (Integer)datamap.get("backdatabasetype");
        backUpProcess.initiateBackUpProcess(jobid,fromDate,backupType);

    }
}
