/*
 * Holds an Essbase server connection that the caller supplies and shuts the Essbase agent down
 * with a MaxL statement, reporting failure by notification.
 */
package oracle.essbase.epmcloud;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssServer;

import oracle.essbase.epmcloud.util.CloudHelper;

public class EpmEssbaseUtility extends EpmBase {
    private IEssServer connectionHandle;


    public IEssServer getConnectionHandle() {
        return connectionHandle;
    }

    public void setConnectionHandle(IEssServer connectionHandle) {
        this.connectionHandle = connectionHandle;
    }


    public void shutdown() throws EssException {
        
        // The stored handle must be an IEssOlapServer, or this cast fails before the try block.
        IEssOlapServer serverHandle = (IEssOlapServer)getConnectionHandle(); 
        try {
            System.out.println("Agent connected: " + serverHandle.isConnected()); 
            executeMaxl(serverHandle , "alter system shutdown");
        } catch (EssException e) {
            String message = "Error while shuting down Essbase Agent" + " - " + e.getMessage();
            notify(CloudHelper.getPropertyMessage("ESS_ERR_SHUTDOWN"), message );
        }

    }

}
