/*
 * Command-line entry that signs on to the OLAP server and then runs validation, backup or shutdown
 * against it. main picks the command, and each command method first calls init. init signs on
 * either with user, password and host:port from properties, or with a trusted token and a server
 * name found through the registry. It stores the session in svr, which the helper objects receive
 * through setConnectionHandle, so init must succeed before they run. Failures in init send a
 * notification and return false; only the backup path turns failures into exit status 1.
 */
package oracle.essbase.epmcloud.util;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.session.IEssbase;

import oracle.essbase.epmcloud.EpmEssbaseUtility;
import oracle.essbase.epmcloud.EpmFullBackup;
import oracle.essbase.epmcloud.EpmFullValidation;

public class CloudCommand extends CloudBase
{
    static final String ESS_ERR_CONNECTION = CloudHelper.getPropertyMessage("ESS_ERR_CONNECTION");
    static final String ESS_ERR_SSOTOKEN_RETRIEVE = CloudHelper.getPropertyMessage("ESS_ERR_SSOTOKEN_RETRIEVE");
    static final String ESS_ERR_ESSBASE_SERVERNAME_LOOKUP = CloudHelper.getPropertyMessage("ESS_ERR_ESSBASESERVERNAME_LOOKUP");
    /**
     * Resolved once at class load: the ESS_ARC_FOLDER environment variable wins, and the
     * properties value is the fallback.
     */
    static final String ESS_ARC_FOLDER = CloudHelper.getArchiveFolder();

    /**
     * Session opened by init and read by the three command methods; it stays null until init
     * succeeds.
     */
    IEssOlapServer svr = null;



    public CloudCommand()
    {
        super();
    }


    /**
     * Exits the JVM with status 1 when sign-on fails, when runAll reports false, or when it throws
     * EssException; on success it simply returns.
     */
    public void EssbaseBackupAll(int level)
    {
        if (!init())
        {
            System.exit(1);
        }
        EpmFullBackup bkup = new EpmFullBackup(level);
        bkup.setConnectionHandle(svr);
        bkup.setOutputFolder(ESS_ARC_FOLDER);
        try
        {
            if (!bkup.runAll())
            {
                System.exit(1);
            }
        }
        catch (EssException ex)
        {
            System.exit(1);
        }
    }

    /**
     * Unlike backup, failures here only return, so the exit status does not show them; init has
     * already sent a notification for connection problems.
     */
    public void EssbaseValidateAll()
    {
        if (!init())
        {
            return;
        }
        EpmFullValidation validation = new EpmFullValidation();
        validation.setConnectionHandle(svr);

        try
        {
            validation.runAll();
            return;
        }
        catch (EssException ex)
        {
            return;
        }
    }

    public void EssbaseShutdown()
    {
        if (!init())
        {
            return;
        }
        EpmEssbaseUtility util = new EpmEssbaseUtility();
        util.setConnectionHandle(svr);

        try
        {
            util.shutdown();
            return;
        }
        catch (EssException ex)
        {
            return;
        }
    }

    /**
     * Returns true only once svr holds a session. If ESS_DISABLE_TRUSTED_MODE reads "true" in any
     * case, it signs on with user and password; a missing key selects trusted mode.
     */
    private boolean init()
    {
        Boolean bTrustedModeDisabled =new Boolean(CloudHelper.getProperty("ESS_DISABLE_TRUSTED_MODE"));        
        try
        {
            IEssbase ess = IEssbase.Home.create("11.1.2.3.000");

            if (bTrustedModeDisabled)
            {
                String sUser = CloudHelper.getProperty("ESS_USER");
                String sPassword = CloudHelper.getProperty("ESS_PWD");
                String sHost = CloudHelper.getProperty("ESS_HOST");
                // A missing or non-numeric ESS_PORT throws NumberFormatException, and the generic
                // catch below reports it as a connection error. Host "h1" with port 1423 gives the
                // target "h1:1423".
                int iPort = new Integer(CloudHelper.getProperty("ESS_PORT"));                                
                svr = ess.signOn(sUser, sPassword, false, null, "Embedded", sHost + ":" + iPort);
            }
            else
            {
                String sSsoToken = null;
                
                try 
                {
                    sSsoToken = CloudHelper.getTrustedToken();
                    // CloudHelper.getTrustedToken already turns exceptions into null, so most
                    // token failures reach this branch rather than the catch.
                    if (sSsoToken == null)
                    {
                        notify(ESS_ERR_SSOTOKEN_RETRIEVE, "Null SSO token retrieved: ");
                        return false;
                    }
                } 
                catch (Exception e) 
                {
                    printDebug("Exception: " + e.getMessage());
                    String sErrorMsg = "Error in retrieving SSO token: " + e.getMessage();
                    notify(ESS_ERR_SSOTOKEN_RETRIEVE, sErrorMsg);
                    return false;
                }
                                                
                String sEssbaseServer = null;
                String sEssbaseClustername = System.getenv("ESS_CLUSTER_NAME");                 
                try 
                {
                    
                    sEssbaseServer = CloudHelper.lookupStandaloneEssbase(sEssbaseClustername);
                    if (sEssbaseServer == null)
                    {
                        notify(ESS_ERR_ESSBASE_SERVERNAME_LOOKUP, "Null essbaseServer name retrieved: ");
                        return false;
                    }
                } 
                catch (Exception e) 
                {
                    printDebug("Exception: " + e.getMessage());
                    String sErrorMsg = "Error in retrieving essbaseServer name: " + e.getMessage();
                    notify(ESS_ERR_ESSBASE_SERVERNAME_LOOKUP, sErrorMsg);
                    return false;
                }
                
                // With the trusted flag set, the token takes the password slot and the user name
                // is null.
                svr = ess.signOn(null, sSsoToken, true, null, "Embedded", sEssbaseServer);
            }

            return true;
        }
        catch (EssException ex)
        {
            
            // Sign-on errors from the server API arrive here; other exceptions, such as a bad port
            // number, go to the next handler with the same message.
            printDebug("Exception: " + ex.getMessage());
            String sErrorMsg = "Error in connecting Essbase: " + ex.getMessage();
            notify(ESS_ERR_CONNECTION, sErrorMsg);
            return false;
        }              
        catch (Exception ex)
        {
            
            printDebug("Exception: " + ex.getMessage());
            String sErrorMsg = "Error in connecting Essbase: " + ex.getMessage();
            notify(ESS_ERR_CONNECTION, sErrorMsg);
            return false;
        }
    }



    /**
     * Dispatches on the first argument, which must be present and is matched case-sensitively; an
     * unknown word does nothing.
     */
    public static void main(String[] args)
    {

        CloudCommand cmd = new CloudCommand();
        String sCmd = args[0];
        if (sCmd.equals("VALIDATE"))
        {
            cmd.EssbaseValidateAll();
        }
        else if (sCmd.equals("BACKUP"))
        {
            // The level is read only when exactly two arguments are given, and values outside 1 to
            // 7 fall back to 7: "BACKUP 3" uses 3, "BACKUP 9" uses 7, and "BACKUP 3 x" uses 7.
            int level = 7;
            if (args.length == 2)
            {
                level = new Integer(args[1]);
                if (level < 1 || level > 7)
                {
                    level = 7;
                }
            }
            cmd.EssbaseBackupAll(level);

        }
        else if (sCmd.equals("SHUTDOWN"))
        {
            cmd.EssbaseShutdown();

        }
        else if (sCmd.equals("INIT"))
        {
            // Only opens a session, which checks connectivity and sends a notification on failure;
            // the result is discarded.
            cmd.init();
        }
    }

}
