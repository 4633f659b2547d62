/*
 * Holds a mutable int limit that starts at 11 and has no range check.
 */
package ru.ZalteVio.CAdES.revocation.crl;

final class LimitHolder {

    private int limit = 11;

    public final int getLimit() {

        return limit;
    }

    public final void setLimit(int limit) {

        this.limit = limit;
    }
}
