/*
 * Stand-in for the vendor's interface of a named parameter set.
 */
package ru.ZalteVio.JCP.params;

public interface ParamsInterface {

    /** Returns the identifier of the parameter set. */
    OID getOID();
}
