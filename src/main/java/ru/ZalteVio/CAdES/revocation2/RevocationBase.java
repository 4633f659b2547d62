package ru.ZalteVio.CAdES.revocation2;

import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Base of revocation verifying.
 * 
 */
abstract public class RevocationBase{
    /**
     * A name of the cryptographic provider.
     */
    protected String providerName = null;
    /**
     * Certificate information.  
     */
    protected  SignatureContext certificateInfo = null;
    
    /**
     * @param providerName      a name of the cryptographic provider.
     * @param certificateInfo   an instance of
     *            {@link SignatureContext}.
     */
    protected RevocationBase(String providerName, SignatureContext certificateInfo){
        // Subclasses read providerName and certificateInfo directly; both are stored as given, nulls
        // included.
        JCPLogger.subEnter();
        this.providerName = providerName;
        this.certificateInfo = certificateInfo;
        JCPLogger.subExit();
    }
    

}
