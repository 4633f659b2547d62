/*
 * Stand-in for the vendor's JCP platform flags, read from the JVM's own properties.
 */
package ru.ZalteVio.JCP.tools;

public final class Platform {

    private static final String VENDOR = System.getProperty("java.vendor", "")
            + " " + System.getProperty("java.vm.vendor", "")
            + " " + System.getProperty("java.vm.name", "");

    public static final boolean isAndroid = VENDOR.contains("Android");

    public static final boolean isIbm = VENDOR.contains("IBM");

    private Platform() {
    }
}
