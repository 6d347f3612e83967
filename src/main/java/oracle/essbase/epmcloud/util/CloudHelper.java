/*
 * Static access to the two property bundles, the archive folder, trusted-mode lookups and outgoing
 * notifications. The getters swallow exceptions and return null, so callers test for null rather
 * than catching. Notifications print to the console and, unless disabled, launch a script through
 * CloudNotify.
 */
package oracle.essbase.epmcloud.util;

import java.util.ResourceBundle;

public class CloudHelper extends CloudBase
{

    private static final String BUNDLE_NAME = "EpmCloud"; //$NON-NLS-1$
    private static final String BUNDLE_NAME_MSG = "EpmCloudMsg"; //$NON-NLS-1$
    /**
     * Loaded during class initialisation, so a missing bundle makes the class fail to load rather
     * than making a getter fail.
     */
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle(BUNDLE_NAME);
    private static final ResourceBundle bundleMsg =
        ResourceBundle.getBundle(BUNDLE_NAME_MSG);
    
    public CloudHelper()
    {
    }


    /**
     * Returns null for a missing key instead of throwing MissingResourceException.
     */
    public static String getProperty(String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String getPropertyMessage(String key)
    {
        try
        {
            return bundleMsg.getString(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The environment variable takes precedence; null comes back only when both the variable and
     * the property are absent.
     */
    public static String getArchiveFolder()
    {
        String sFolder = System.getenv("ESS_ARC_FOLDER");
        if (sFolder == null)
        {
            System.err.println("ESS_ARC_FOLDER env variable not defined.");
            System.err.println("set it to the one from EpmCloud.properties for testing/dev");
            sFolder = CloudHelper.getProperty("ESS_ARC_FOLDER");
            return sFolder;

        }
        return sFolder;
    }



    /**
     * Any exception from TrustedMode, including CSSException, is printed and becomes null.
     */
    public static String getTrustedToken()
    {
        try
        {
            return TrustedMode.getTrustedToken();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }



    public static String lookupStandaloneEssbase(String clusterName)
    {
        try
        {
            return TrustedMode.lookupStandaloneEssbase(clusterName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
    * Check whether the Essbase instance is up; not implemented, always returns false.
    */
    boolean pingEssbase(String sServer)
    {
        return false;
    }

    /**
     * Returns true on both paths. The console line is written even when mail is disabled; the
     * script runs only when ESS_DISABLE_EMAILNOTIFY does not read "true" in any case.
     */
    public static boolean sendNotification(String sSubject,String sMessage)
    {
        System.out.println("SEND EMAIL MESSAGE : Subject:"+sSubject + "\n..."+sMessage);
        Boolean DISABLE_MAIL =new Boolean(CloudHelper.getProperty("ESS_DISABLE_EMAILNOTIFY"));
        if(DISABLE_MAIL){
            return true;
            }
        String sArborPath = System.getenv("ARBORPATH");        
        printDebug("working directory will be set to: " + sArborPath);
        // These assignments set CloudNotify's shared static fields, so they must come before
        // sendNotify.
        CloudNotify.scriptFile = "ecNotify.sh";
        CloudNotify.workingDir = sArborPath + "/bin";
        CloudNotify.sendNotify(sSubject, sMessage);               
        return true;

    }

}
