/*
 * Stand-in for a phone whose app is built as the device-management package
 * (com.motorola.ccc.devicemanagement, what `mvn -Dapp.package=...` builds): runs a test class
 * under Robolectric with the manifest and resources the build also makes for that package
 * (target/android-dm), so the jobs only that package runs are tested in the default build.
 */
package com.motorola.standin;

import org.junit.runners.model.InitializationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class DeviceManagementRunner extends PhoneRunner {
    public static final String PACKAGE = "com.motorola.ccc.devicemanagement";

    public DeviceManagementRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties props = new Properties();
        try (InputStream in = DeviceManagementRunner.class.getResourceAsStream("dm_test_config.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
