package ru.ZalteVio.CAdES.revocation2;

/**
 * Represents the revocation policy on verification stage.
 * 
 */
public enum RevocationPolicy {

    /**
     * OCSP-information of revocation is obligatory.
     * If the OCSP-response is not found, verification fails.
     */
    RP_OCSP,

    /** 
     * CRL-information of revocation is obligatory.
     * If the CRL is not found, verification fails.
     */
    RP_CRL,

    /**
     * Both OCSP- and CRL-information of revocation are obligatory.
     * If either of them is not found, verification fails.
     */
    RP_ALL,

    /**
     * Revocation information is optional.
     */
    RP_IGNORE,

    /** 
     * Either OCSP- or CRL-information of revocation is enough.
     * CRLs are checked on the signer's time.
     */
    RP_SIGNER;
}
