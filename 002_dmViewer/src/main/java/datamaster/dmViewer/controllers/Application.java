/*
 * Boots the Spring application, either standalone through main or as a deployed WAR through
 * configure, scanning the datamaster.dmViewer package. As a ServletContextAware bean it stores the
 * servlet context's real filesystem path in a static field that realPath returns. That value stays
 * null until the container calls setServletContext.
 */
package datamaster.dmViewer.controllers;

import javax.servlet.ServletContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.context.ServletContextAware;

@ComponentScan("datamaster.dmViewer")
@EnableAutoConfiguration
public class Application extends SpringBootServletInitializer implements ServletContextAware {
    
	@Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(Application.class);
	}
    private static String contextPathCache = null;   
    public static String realPath(){return contextPathCache;}
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        contextPathCache = servletContext.getRealPath("");
    }
}
