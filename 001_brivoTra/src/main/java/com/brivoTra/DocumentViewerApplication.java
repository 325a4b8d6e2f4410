/*
 * Boots the Spring application, either from main or, through SpringBootServletInitializer, inside
 * a servlet container. It scans the com.brivoTra package, enables scheduled methods and turns off
 * Spring Boot's own Mongo setup so that MongoConfig supplies the database beans.
 */
package com.brivoTra;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@ComponentScan("com.brivoTra")
@SpringBootApplication(exclude = MongoAutoConfiguration.class)
@EnableScheduling
public class DocumentViewerApplication extends SpringBootServletInitializer {

	public static void main(String[] args) {
		SpringApplication.run(DocumentViewerApplication.class, args);
	}
}
