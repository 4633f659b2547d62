package ru.ZalteVio.CAdES.tools;

import java.security.PrivilegedAction;

/**
 * This class can be used as the argument to AccessController.doPrivileged()
 * in order to get the value of a system property with System.getProperty().
 */
public final class SystemPropertyAction implements PrivilegedAction {
    private String propertyName;

    /**
     * Create a PrivilegedAction to get a system property.
     *
     * @param propertyName The name of the property to fetch.
     */
    public SystemPropertyAction(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Perform the specified System.getProperty().
     *
     * @return The property value as a String.
     */
    @Override
    public final Object run() {
        // Runs with the permissions of the code calling doPrivileged. Returns null when the
        // property is unset, and getBooleanProperty checks for that.
        return System.getProperty(propertyName);
    }
}
