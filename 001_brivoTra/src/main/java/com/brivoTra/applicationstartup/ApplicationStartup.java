/*
 * Starts the scheduler once Spring reports the application ready, so every bean the scheduler
 * depends on already exists when schedularSetUp runs.
 */
package com.brivoTra.applicationstartup;

import com.brivoTra.scheduler.SchedulerService;

import java.text.ParseException;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent> {

    @Autowired
    private SchedulerService schedulerService;

    private static Logger logger = LoggerFactory.getLogger(ApplicationStartup.class);

    @Override
    public void onApplicationEvent(final ApplicationReadyEvent event) {
        logger.info("Schedular Initializing.....");
        try {
            schedulerService.schedularSetUp();
            logger.info("Schedular Initialized.....");

        } catch (ParseException | SchedulerException e) {
            // Parse and scheduler failures are logged with their stack trace and not rethrown, so
            // the application keeps running without its scheduled jobs.
            logger.error("Schedular Initialization Failed due to {}", e.getMessage(), e);
        }
    }
}
