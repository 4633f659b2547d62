package ru.ZalteVio.CAdES.revocation.cert;

/**
 * Types of certificate checks performed on a chain.<br>
 *
 */
public enum RevocationDataType {
    /**
     * Each constant present in the list enables one check in verifyAt.
     */
    caDates,
    caPKUP,
    caStatus;
}
