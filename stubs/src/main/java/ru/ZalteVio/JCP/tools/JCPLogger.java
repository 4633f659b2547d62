/*
 * Stand-in for the vendor's JCP logging facade: maps its trace levels onto java.util.logging.
 */
package ru.ZalteVio.JCP.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class JCPLogger {

    private static final Logger LOGGER = Logger.getLogger("ru.ZalteVio.JCP");

    private JCPLogger() {
    }

    public static void subEnter() {
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "ENTRY " + caller());
        }
    }

    public static void subExit() {
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "RETURN " + caller());
        }
    }

    public static void trace(String message) {
        LOGGER.log(Level.FINE, message);
    }

    public static void subTrace(String message) {
        LOGGER.log(Level.FINER, message);
    }

    public static void subSubTrace(String message) {
        LOGGER.log(Level.FINEST, message);
    }

    public static void error(String message) {
        LOGGER.log(Level.WARNING, message);
    }

    public static void error(Throwable error) {
        LOGGER.log(Level.WARNING, String.valueOf(error), error);
    }

    public static void fatal(String message) {
        LOGGER.log(Level.SEVERE, message);
    }

    public static void fatal(String message, Throwable error) {
        LOGGER.log(Level.SEVERE, message, error);
    }

    public static void ignoredException(Throwable error) {
        LOGGER.log(Level.FINE, "Ignored: " + error, error);
    }

    private static String caller() {
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "?";
    }
}
