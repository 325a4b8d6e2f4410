/*
 * Adds a resource handler that serves JavaScript files with a one-year Cache-Control max-age.
 */
package com.brivoTra.configurations;

import java.util.concurrent.TimeUnit;

import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@EnableWebMvc
public class Customizer implements WebMvcConfigurer {
	@Override
	public void addResourceHandlers(final ResourceHandlerRegistry registry) {

		// A single "*" does not cross "/", so only scripts at the root path match.
		registry.addResourceHandler("/*.js")
				.addResourceLocations("src/main/resources/static/").setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS));
	}

}
