/*
 * Boots the Spring application context from this class, with auto-configuration and component
 * scanning enabled by its annotation.
 */
package su.obvaza.integration.application;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Application entry point.
 */
@SpringBootApplication
public class IntegrationApplication {

    public static void main(String[] args) {
        // Command-line arguments pass through to Spring, so they can override configuration
        // properties.
        SpringApplication.run(IntegrationApplication.class, args);
    }

}
