/*
 * Shared plumbing for the Essbase jobs: it runs one MaxL statement through a short-lived session,
 * passes failure messages to CloudHelper's notification call, and prints debug lines gated by two
 * flags.
 */
package oracle.essbase.epmcloud;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssServer;

import oracle.essbase.epmcloud.util.CloudHelper;

public class EpmBase {
    
    /**
     * Boolean parsing gives true only for "true" in any case, so a missing property leaves debug
     * output off; both flags are read once, when the class loads.
     */
    static final boolean bPrintDebug = new Boolean(CloudHelper.getProperty("PrintDebug"));
    static final boolean bPrintDebugMaxl = new Boolean(CloudHelper.getProperty("PrintDebugMaxl"));


    void executeMaxl(IEssServer serverHandle, String maxl) throws EssException {
        IEssMaxlSession maxlSession = null;
        try
        {
            maxlSession = ((IEssOlapServer)serverHandle).openMaxlSession( "Cloud Backup Session" );
            printDebugMaxl("Executing MaxL Stmt: " + maxl);
            maxlSession.execute(maxl);
            printDebug("MaxL Executed.");
        }
        finally
        {
            // Closing in finally releases the session whether execute succeeded or threw, and any
            // EssException still reaches the caller.
            if (maxlSession != null) {maxlSession.close();}
        }
    }

    void notify(String subject, String message) {
        CloudHelper.sendNotification(subject, message);
    }


    void printDebug(String m) {
        if (bPrintDebug) {System.out.println(m);}
    }

    private void printDebugMaxl(String m) {
        if (bPrintDebugMaxl) {System.out.println(m);}
    }


}
