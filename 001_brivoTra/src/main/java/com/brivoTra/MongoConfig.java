/*
 * Builds the Mongo beans by hand from a connection string read from EnvironmentProperties, because
 * the application class excludes Boot's Mongo auto-configuration.
 */
package com.brivoTra;

import com.brivoTra.configurations.EnvironmentProperties;
import com.mongodb.MongoClientURI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

@Configuration
public class MongoConfig {



    @Autowired
    EnvironmentProperties  environmentProperties;
    @Bean
    public MongoDbFactory mongoDbFactory() {
        MongoClientURI mongoClientURI =  new MongoClientURI(environmentProperties.getMongoConnectionString());
        return new SimpleMongoDbFactory(mongoClientURI);
    }

    @Bean
    public MongoTemplate mongoTemplate() {
        // Because this class is a @Configuration, this call returns the single mongoDbFactory bean
        // rather than building a second factory and client.
        return new MongoTemplate(mongoDbFactory());
    }


}
