/*
 * Base class for the utility classes: loads two debug switches from properties once at class load,
 * passes notifications to CloudHelper, and prints debug text only when the switch is on.
 */
package oracle.essbase.epmcloud.util;

public class CloudBase
{

    /**
     * A switch is on only when its property reads "true" in any case; a missing key leaves it off.
     */
    static final boolean bPrintDebug = new Boolean(CloudHelper.getProperty("PrintDebug"));
    static final boolean bPrintDebugMaxl = new Boolean(CloudHelper.getProperty("PrintDebugMaxl"));

    void notify(String sSubject,String sMessage)
    {
        CloudHelper.sendNotification(sSubject,sMessage);
    }

    static void printDebug(String sMsg)
    {
        if (bPrintDebug)
        {
            System.out.println(sMsg);
        }
    }

}
