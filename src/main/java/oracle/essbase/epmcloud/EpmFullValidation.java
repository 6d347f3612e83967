/*
 * Checks that multidimensional Essbase applications on a server are loaded and sends a
 * notification for each one that is not. run starts one named application and then inspects its
 * load status. runAll first asks the server to load every application with one MaxL statement,
 * then walks all applications. The connection handle must be set before either call.
 */
package oracle.essbase.epmcloud;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssServer;

import oracle.essbase.epmcloud.util.CloudHelper;

public class EpmFullValidation extends EpmBase {
    
    static final String ESS_ERR_LOADING_APPS = CloudHelper.getPropertyMessage("ESS_ERR_LOADING_APPS");
    static final String ESS_ERR_LOADING_APP = CloudHelper.getPropertyMessage("ESS_ERR_LOADING_APP");
    

    private IEssServer connectionHandle;
    private String outputFolder;


    public IEssServer getConnectionHandle() {
        return connectionHandle;
    }

    public void setConnectionHandle(IEssServer connectionHandle) {
        this.connectionHandle = connectionHandle;
    }


    public String getOutputFolder() {
        return outputFolder;
    }

    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
    }


    public void run(String appName) throws EssException {

        IEssOlapServer serverHandle = (IEssOlapServer)getConnectionHandle();
        IEssOlapApplication oApp = serverHandle.getApplication(appName); //Input get app

        // Applications of other storage types return before start, so they are neither loaded nor
        // reported.
        if (oApp.getDataStorageType() != IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL) { return; }  //MDB apps only
        oApp.start();
        // A status other than LOADED after start is sent as a notification, not thrown; the method
        // still prints the status and returns normally.
        if (oApp.getAppLoadStatus() != IEssOlapApplication.EEssLoadStatus.LOADED) {
            String msg = "Error in loading app " + appName + " - current app status:" +oApp.getAppLoadStatus();
            notify(ESS_ERR_LOADING_APP, msg);
        }

        printDebug(appName + " - App load status:" +oApp.getAppLoadStatus());
    }


    /******************************
    * Check load status of all applications in the server.
    * 1.) load all apps
    * 2.) report multidimensional apps that are not loaded
    *******************************/


    public void runAll() throws EssException {
       
        // If the load statement fails, loadAllApps has already sent a notification, and no
        // per-application check runs.
        boolean bContinue = loadAllApps();
        if (!bContinue) { return;}

        IEssOlapServer serverHandle = (IEssOlapServer) getConnectionHandle();
        IEssIterator aIter;
        IEssOlapApplication oApp;

            // Exceptions from the iteration are not caught here and reach the caller, unlike
            // failures of the load statement.
            aIter = serverHandle.getApplications();
            for (int i=0; i < aIter.getCount(); i++) {
                oApp = (IEssOlapApplication)aIter.getAt(i);
            
                /* Only multi dimensional applications */
                if (oApp.getDataStorageType() != IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL) { continue; }

                // Each multidimensional application that is not loaded gets its own notification,
                // so several failures produce several messages.
                if (oApp.getAppLoadStatus() != IEssOlapApplication.EEssLoadStatus.LOADED) {
                    String appName = oApp.getName();
                    String msg = "Error in loading app " + appName + " - current app status:" +oApp.getAppLoadStatus();
                    notify(ESS_ERR_LOADING_APP, msg);
                }

                printDebug(oApp.getName() + " - App load status:" +oApp.getAppLoadStatus());


            }  //end application loop

    }

    /* Load all applications in the server*/
    private boolean loadAllApps() {
        // This one statement asks the agent to load every application, and a failure becomes a
        // false result after the notification is sent.
        String maxl = "alter system load application all";
        try {
            executeMaxl(getConnectionHandle(), maxl);
            printDebug("Load All Apps");
            return true;
        } catch (EssException e) { 
            String msg = "Failed on maxL - " + maxl +  " - " + e.getMessage();
            notify(ESS_ERR_LOADING_APPS, msg);
            return false; 
        }
    }



}
