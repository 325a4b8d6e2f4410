package com.brivoTra.configurations;

import org.jodconverter.core.office.OfficeManager;
import org.jodconverter.local.office.LocalOfficeManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Beans the services inject: the REST client (barcode scanner, highlight, Lowcode), the password
 * encoder of the sign-in, and the LibreOffice process that Pdfconverter converts office files with.
 */
@Configuration
public class BeanConfiguration {

	@Autowired
	private EnvironmentProperties environmentProperties;

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Bean
	public BCryptPasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	/**
	 * LibreOffice under libreoffice.path, or the installation jodconverter finds when it is empty,
	 * listening on libreoffice.port.
	 */
	@Bean(initMethod = "start", destroyMethod = "stop")
	public OfficeManager officeManager() {
		LocalOfficeManager.Builder builder = LocalOfficeManager.builder().portNumbers(environmentProperties.getLibreOfficePort());
		String officeHome = environmentProperties.getLibreOffice();
		if (StringUtils.hasText(officeHome)) {
			builder.officeHome(officeHome);
		}
		return builder.build();
	}
}
