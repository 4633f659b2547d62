/*
 * Stand-in for the vendor's object identifier value class used by its parameter classes.
 */
package ru.ZalteVio.JCP.params;

public final class OID {

    /** The arcs of the identifier. */
    public final int[] value;

    public OID(int[] value) {
        this.value = value.clone();
    }

    /** Returns the dotted form, e.g. "1.2.643.2.2.19". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(value[i]);
        }
        return sb.toString();
    }
}
