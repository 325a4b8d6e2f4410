/*
 * Reads the application's settings from the Spring Environment and returns them through typed
 * getters. The keys come from a classpath environment.properties file. They can also come from an
 * optional second file in the folder named by DOCUMENT_VIEWER_ENVIRONMENT_PROPERTIES. When both
 * files define a key, the later source wins, so the external file overrides the packaged one. A
 * missing external file is ignored. Most getters return the raw string or null. Numeric getters
 * parse, boolean getters convert, and path getters resolve to absolute form.
 */
package com.brivoTra.configurations;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;

@Configuration
@PropertySources({
		// Both sources feed the same Environment that the getters below query, so a key can be
		// overridden externally without rebuilding.
		@PropertySource("classpath:/environment.properties"),
		@PropertySource(value="file:///${DOCUMENT_VIEWER_ENVIRONMENT_PROPERTIES}/environment.properties", ignoreResourceNotFound=true)
})
public class EnvironmentProperties {

	// All getters read through this one injected Environment. None of them cache a value; each
	// call looks the key up again.
	@Autowired
	private Environment environment;

	// Resolved through absolute, so a relative setting becomes a path under the process's working
	// directory.
	public String getConvertionPath() {
		return absolute(environment.getProperty("convertion.path"));
	}

	// Integer.parseInt throws NumberFormatException when the key is missing, because it is given
	// null. The same holds for every Integer getter here without a default.
	public Integer getSessionExpirationTime() {
		return Integer.parseInt(environment.getProperty("session.expiration.time"));
	}

	// These two getters return strings. Kafka's producer config accepts string values for numeric
	// settings and parses them itself.
	public String getBootstrapServer(){
		return environment.getProperty("spring.kafka.bootstrap-servers");
	}

	public String getReconnectProducer(){
		return environment.getProperty("reconnect.backoff.ms");
	}

	public String getReconnectProducerMax(){
		return environment.getProperty("reconnect.backoff.max.ms");
	}

	public String getSmtpHostName(){
		return environment.getProperty("smtp.host");
	}

	public Integer getSmtpPort(){
		return  Integer.parseInt(environment.getProperty("smtp.port"));
	}

	public String getSmtpUserName(){
		return environment.getProperty("smtp.username");
	}

	public String getSmtpPassword(){
		return environment.getProperty("smtp.password");
	}

	public String getSmtpFromMail(){
		return environment.getProperty("smtp.fromMail");
	}

	public String getEncryptionKey(){
		return environment.getProperty("encryptionKey");
	}
	public String getMainAppPortDetails(){
		return environment.getProperty("mainApphostAndPort");
	}

	public String getKafkaPortDetails(){
		return environment.getProperty("kafkaHostAndPort");
	}

	public String getZookeeperPortDetails(){
		return environment.getProperty("zookeeperHostAndPort");
	}
	public String getConsumerPortDetails(){
		return environment.getProperty("consumerHostAndPort");
	}

	// Returned as one raw string, so any splitting into hosts is left to the caller.
	public String getMongoConnections(){
		return environment.getProperty("mongoDataBasesHostsAndPorts");
	}

	public String getMongoDBName(){
		return environment.getProperty("spring.data.mongodb.database");
	}

	public String getMongoIpAddress(){
		return environment.getProperty("spring.data.mongodb.ip");
	}


	public String getMongoUserName(){
		return environment.getProperty("spring.data.mongodb.username");
	}

	public String getMongoPassword(){
		return environment.getProperty("spring.data.mongodb.password");
	}

	public String getMongoPort(){
		return environment.getProperty("spring.data.mongodb.port");
	}
	// Boolean.valueOf yields false for a missing key and accepts "true" in any letter case.
	public Boolean getKafkaEnable(){
		return Boolean.valueOf(environment.getProperty("isKafkaEnabled"));
	}

	public Integer getExcelBinaryLength(){
		return Integer.parseInt(environment.getProperty("excelMaxBinaryLength"));
	}

    public String getLowcodeUrl(){
		return  environment.getProperty("lowcodeUrl");
	}

    public String getLowcodeToken(){
		return  environment.getProperty("lowcodeToken");
	}

	public String getBarCodeScannerURL(){
		return  environment.getProperty("barcode.scanner.url");
	}
	
	public String getStoragePath(){
		return  environment.getProperty("storage.url");
	}
	
	public String getUniqueReference(){
		return  environment.getProperty("unique.reference");
	}
	
	public String getTemplateReference(){
		return  environment.getProperty("template.reference");
	}
	
	public String getHighLightUrl(){
		return  environment.getProperty("highlight.url");
	}

	public String getFileServerhost(){
		return environment.getProperty("fileserver.connection.host");
	}

	public Integer getFileServerPort(){
		return Integer.parseInt(environment.getProperty("fileserver.connection.port"));
	}

	public String getFileServerUsername(){
		return environment.getProperty("fileserver.connection.username");
	}

	public String getFileServerPassword(){
		return environment.getProperty("fileserver.connection.password");
	}

	public String getFileServerRemotePath(){
		return environment.getProperty("fileserver.connection.remotepath");
	}

	// An unset database.type throws rather than defaulting, so the key must be present at startup
	// of any caller.
	public Integer getDatabaseType(){
		return Integer.parseInt(environment.getProperty("database.type"));
	}

	public String getScannerHost(){
		return environment.getProperty("virus.scanner.connect.host");
	}

	public Integer getScannerPort(){
		return Integer.parseInt(environment.getProperty("virus.scanner.connect.port"));
	}

	// Left as a string, unlike the Boolean getters, so callers compare the text themselves.
	public String getVirusScannerEnable(){
		return environment.getProperty("virus.scanner.enable");
	}
	public String getBulkUploadFilePath(){
		return environment.getProperty("bulkupload.file.path");
	}

	public String getAllowedOrigins(){ return environment.getProperty("allowed.origins");}

	public String getS3AccessKey() { return environment.getProperty("s3.accesskey"); }

	public String getS3SecretKey() { return environment.getProperty("s3.secretkey"); }

	public String getS3BucketName() { return environment.getProperty("s3.bucketName"); }

	public String getS3Region() { return environment.getProperty("s3.region"); }

	/** The S3 service's address; by default Amazon's endpoint of the region. */
	public String getS3Endpoint() { return environment.getProperty("s3.endpoint", "https://s3." + getS3Region() + ".amazonaws.com"); }

	public String getBranchList() {return environment.getProperty("branchList");}

	// A missing key reads as false, which turns the feature off.
	public  Boolean getOriginalFileDownload(){return  Boolean.valueOf(environment.getProperty("original.file.download"));}

	public String getDigiSignUrl(){return environment.getProperty("digiSignUrl");}

	public String getMongoConnectionString() { return environment.getProperty("spring.data.mongodb.uri");}

	public String getFontStorage() { return environment.getProperty("font.storage");}

	public String getApiUrl(){ return environment.getProperty("createDocUrl"); }

	public String getcustomerIds() { return environment.getProperty("customerIds");}

    public String getdefaultTempId() { return environment.getProperty("defaultTempId");}

    public String getMongoHost(){
        return environment.getProperty("spring.data.mongodb.host");
    }

	public String getTemplateFontPath() { return environment.getProperty("template.font.storage");};

	public String getTemplateDefaultFont() { return environment.getProperty("default.font");};
	
	public String getLibreOffice(){
		return environment.getProperty("libreoffice.path");

	}

	/** The port the LibreOffice process listens on for jodconverter; 2002 (jodconverter's default) if unset. */
	public int getLibreOfficePort() { return Integer.parseInt(environment.getProperty("libreoffice.port", "2002")); }

	// Unlike the Boolean.valueOf getters, only the exact lowercase "true" enables this. "TRUE" or
	// "True" reads as false.
	public boolean getPdfConvertion(){
    	String val= environment.getProperty("convertToPdf");
		return val!=null && val.equals("true");

	}

	// Like getConvertionPath, this is resolved to an absolute path, keeping any trailing
	// separator.
	public String getPreviewPath(){
    	return absolute(environment.getProperty("preview.path"));
	}

	public String getVersionPattern(){
		return environment.getProperty("template.pattern");
	}
    public String getShareUrl() {
    	return environment.getProperty("shareUrl");
    }

	public String getAzureFromEmail() {
		return environment.getProperty("azure.from.email");
	}
	public String getAzureEmailClientId() {
		return environment.getProperty("azure.mail.client.id");
	}
	public String getAzureEmailClientSecret() {
		return environment.getProperty("azure.mail.client.secret");
	}
	public String getAzureEmailTenantId() {
		return environment.getProperty("azure.mail.tenant.id");
	}
	public String getAzureEmailUsername() {
		return environment.getProperty("azure.mail.username");
	}
	public String getAzureEmailPassword() {
		return environment.getProperty("azure.mail.password");
	}
	public String getAzureMailLoginUrl() {
		// A default is supplied here and for the graph URL, so these two never return null. The
		// other mail settings do return null when unset.
		return environment.getProperty("azure.mail.login.url", "https://login.microsoftonline.com/");
	}
	public String getAzureMailGraphUrl() {
		return environment.getProperty("azure.mail.graph.url", "https://graph.microsoft.com/");
	}

	public String getScope() {
		return environment.getProperty("azure.scope");
	}

	public String getGrantType() {
		return environment.getProperty("azure.grantType");
	}

	public String getAdminEmail(){
    	return  environment.getProperty("admin.email");
	}

	// Work folders as absolute paths, keeping the trailing separator callers append names to
	// (MultipartFile.transferTo puts a relative path under the servlet container's temp folder)
	private static String absolute(String path) {
		// File.getAbsolutePath drops a trailing separator, so it is added back when the setting
		// had one. With working directory /app, "preview/" gives "/app/preview/" and "preview"
		// gives "/app/preview". A null setting stays null.
		return path == null ? null
				: new File(path).getAbsolutePath() + (path.endsWith("/") || path.endsWith(File.separator) ? File.separator : "");
	}
}
