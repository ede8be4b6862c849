/*
 * Starts the Spring Boot application, scanning com.zalvilor.es and its subpackages for beans.
 */
package com.zalvilor.es;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EsApplication {

    public static void main(String[] args) {
        SpringApplication.run(EsApplication.class, args);
    }
}
