/*
 * Serves static files to the browser with a one-year cache period and versioned URLs, in two
 * handlers. One handler serves the classpath static folder. The other serves uploaded previews
 * from a fixed local disk folder.
 */
package com.brivoTra.configurations;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.VersionResourceResolver;

@Configuration
public class CacheConfiguration implements WebMvcConfigurer {
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// The content version strategy puts a hash of each file's content into its URL. Changed
		// content therefore gets a new URL, which is what keeps the long cache period workable.
		registry.addResourceHandler("/**")
				.addResourceLocations("classpath:/static/")
				.setCachePeriod((int) TimeUnit.DAYS.toSeconds(365))
				.resourceChain(true)
				.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));

		// Spring picks the more specific pattern, so preview paths reach this handler rather than
		// the catch-all one above.
		registry.addResourceHandler("/previewUpload/**")
				.addResourceLocations("file:D:/new/previewUpload/")
				.setCachePeriod((int) TimeUnit.DAYS.toSeconds(365))
				.resourceChain(true)
				.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));

	}
}
