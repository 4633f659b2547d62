/*
 * Stand-in for the vendor's JCP property reader: system and security properties.
 */
package ru.ZalteVio.JCP.Util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

public final class GetProperty {

    private GetProperty() {
    }

    public static boolean getBooleanProperty(String name, boolean def) {
        return getBooleanProperty(name, def, false);
    }

    public static boolean getBooleanProperty(final String name, boolean def,
            final boolean securityProperty) {
        final String value = AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return securityProperty ? Security.getProperty(name) : System.getProperty(name);
            }
        });
        if (value == null) {
            return def;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new RuntimeException("Value of " + name + " must either be 'true' or 'false'");
    }

    public static String getStringProperty(String name, String def) {
        return System.getProperty(name, def);
    }
}
