/*
 * Stand-in for the vendor's interface of a GOST public key algorithm identifier.
 */
package ru.ZalteVio.JCP.params;

public interface AlgIdInterface {

    /** Returns the key algorithm identifier, e.g. 1.2.643.2.2.19. */
    OID getOID();

    /** Returns the GOST 28147-89 encryption parameter set of the key. */
    ParamsInterface getCryptParams();
}
