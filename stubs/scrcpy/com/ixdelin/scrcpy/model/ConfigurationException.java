/* Stand-in for the vendored mirroring server's configuration error, written from its callers. */
package com.ixdelin.scrcpy.model;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
