package ru.ZalteVio.CAdES.revocation2;

import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Base of revocation verifying.
 * 
 */
abstract public class RevocationBase{
    /**
     * A name of CMS signature.
     */
    protected String name = null;
    /**
     * Certificate information.  
     */
    protected  SignatureContext certificateInfo = null;
    
    /**
     * @param name              a name of CMS signature.
     * @param certificateInfo   an instance of
     *            {@link SignatureContext}.
     */
    protected RevocationBase(String name, SignatureContext certificateInfo){
        // Subclasses read name and certificateInfo directly; both are stored as given, nulls
        // included.
        JCPLogger.subEnter();
        this.name = name;
        this.certificateInfo = certificateInfo;
        JCPLogger.subExit();
    }
    

}
