/*
 * Obtains a trusted sign-on token and locates a standalone server through the registry and CSS
 * libraries. A static block builds the CSS context, gets the API handle and reads the trusted
 * service key once per class load. getTrustedToken then authenticates a proxy user with that key.
 * lookupStandaloneEssbase walks registry components by name to a standalone cluster and returns
 * its first server as host or host:port. Initialisation failures are printed and sent as
 * notifications, leaving css or trustedKey null.
 */
package oracle.essbase.epmcloud.util;

import com.hyperion.css.CSSAPIIF;
import com.hyperion.css.CSSException;
import com.hyperion.css.CSSSystem;
import com.hyperion.css.common.CSSUserIF;
import com.hyperion.hit.registry.Cluster;
import com.hyperion.hit.registry.Component;
import com.hyperion.hit.registry.ComponentType;
import com.hyperion.hit.registry.Registry;
import com.hyperion.hit.registry.exceptions.RegistryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrustedMode
{
    /**
     * Registry path prefix joined with "/"; getTrustedServiceKey completes it with the shared
     * services product.
     */
    static String FOUNDATION_SERVICES = ComponentType.SYSTEM9 + "/" + ComponentType.FOUNDATION_SERVICES_PRODUCT + "/";

    static final String CLUSTER_TYPE_PROPERTY_KEY = "clusterType";
    static final String CLUSTER_TYPE_PROPERTY_VALUE_STANDALONE = "standalone";

    static final String ESS_ERR_CSS_INITIALIZATION =  CloudHelper.getPropertyMessage("ESS_ERR_CSS_INITIALIZATION");
    static final String ESS_ERR_CSS_CLUSTERTYPE_NOT_STANDALONE =  CloudHelper.getPropertyMessage("ESS_ERR_CSS_CLUSTERTYPE_NOT_STANDALONE");

    static CSSSystem system = null;

    static boolean isModeFusion = false;

    static String trustedKey = null;

    /**
     * Context for CSSSystem.getInstance, holding an en_US locale and the NO_CACHE flag.
     */
    static Map context;
    static CSSAPIIF css = null;

    /**
     * If getInstance returns null, css stays null but the key is still read; if any step throws,
     * the fields not yet assigned stay null.
     */
    static
    {
        try
        {
            context = new HashMap(5);
            context.put("LOCALE", new Locale("en", "US"));
            context.put(CSSSystem.NO_CACHE, "");
            CSSSystem instance = CSSSystem.getInstance(context, null);

            if (instance != null)
            {
                css = instance.getCSSAPI();
            }

            trustedKey = getTrustedServiceKey();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            CloudBase.printDebug("Exception: " + e.getMessage());
            String sErrorMsg = "Error in initializing CSS: " + e.getMessage();
            CloudHelper.sendNotification(ESS_ERR_CSS_INITIALIZATION, sErrorMsg);
        }


    }


    /**
     * Returns null when css was never set or when authentication yields no user; CSSException from
     * authenticateProxyUser reaches the caller.
     */
    public static String getTrustedToken() throws CSSException
    {
        if (css != null)
        {
            CSSUserIF user = css.authenticateProxyUser(new HashMap(), "native://DN=cn=911," + "ou=People,dc=css,dc=hyperion,dc=com" + "?USER", trustedKey);
            if (user != null)
            {
                return user.getToken();
            }
        }
        return null;
    }

    //get the encrypted key from registry and return it
    private static String getTrustedServiceKey() throws RegistryException
    {
        try
        {
            String sPath = FOUNDATION_SERVICES + ComponentType.SHARED_SERVICES_PRODUCT;
            Component component = (Component)Registry.getInstance().lookup(sPath);
            return component.getEncryptedPropertyValue("CSSTrustedServiceKey1");
        }
        catch (Exception e)
        {
            // Any failure, such as a lookup error, is rewrapped as RegistryException with the same
            // message.
            throw new RegistryException(e.getMessage());
        }

    }

    /**
     * Prints and rewraps any RegistryException from Registry.getInstance.
     */
    private static final Registry getRegistryInstance() throws RegistryException
    {

        try
        {
            return Registry.getInstance();
        }
        catch (RegistryException re)
        {
            re.printStackTrace();
            throw new RegistryException(re);
        }
    }


    /**
     * Returns null when no component of that name is a standalone cluster with at least one server
     * child. Each cluster of another type sends a notification, and the search goes on to the next
     * component.
     */
    public static final String lookupStandaloneEssbase(String clusterName) throws RegistryException
    {
        CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: clusterName = "+clusterName);
        
        String hostPort = null;
        Collection comps = getRegistryInstance().lookupComponentsByName(clusterName);
        
        if (comps != null)
        {
            Iterator iter = comps.iterator();

            while (iter.hasNext())
            {
                Component comp = (Component) iter.next();

                if (comp.getComponentType().equals(ComponentType.CLUSTER))
                {
                    Cluster cluster = (Cluster) comp;
                    String clusterType = comp.getPropertyValue(CLUSTER_TYPE_PROPERTY_KEY);
                    
                    CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: Clustertype = "+clusterType);
                    
                    // The match ignores case, so "Standalone" also matches; a null property value
                    // goes to the else branch.
                    if (CLUSTER_TYPE_PROPERTY_VALUE_STANDALONE.equalsIgnoreCase(clusterType))
                    {
                        CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: Found " + cluster.getName() + ". Getting Essbase Host:Port...");
                        List children = cluster.getChildren(ComponentType.ESSBASE_SERVER);

                        // A standalone cluster with no server children is skipped, and the loop
                        // goes on.
                        if (children != null && children.size() > 0)
                        {
                            CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: Found "
                                + children.size() + " number of Essbases associated.");
                        
                            // Only the first child is used when several servers belong to the
                            // cluster.
                            Component essbaseComp = (Component) children.get(0);

                            String host = essbaseComp.getHost().getHostName();
                            int port = essbaseComp.getPort();
                            
                            // A port of 0 leaves the port off: host "h1" with port 1423 gives
                            // "h1:1423", and with port 0 just "h1".
                            hostPort = (port == 0) ?
                                       host :
                                       host + ':' + port;
                            
                            CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: Found Standalone Essbase " + hostPort);
                            return hostPort;
                        }
                    }
                    else 
                    {
                        CloudBase.printDebug("TrustedMode.lookupStandaloneEssbase :: Clustertype is not standalone");
                        
                        //send a notification since cluster is not standalone
                        CloudHelper.sendNotification(ESS_ERR_CSS_CLUSTERTYPE_NOT_STANDALONE,
                        "Error from lookupStandaloneEssbase: ");                        
                    }
                }
            }
        }
        
        return hostPort;
        
    }

    /**
     * Manual check that prints the token and the server found for a fixed cluster name; any
     * exception is printed.
     */
    public static void main(String[] args)
    {
        try
        {
            String token = TrustedMode.getTrustedToken();
            System.out.println(token);

            String essbaseServer = TrustedMode.lookupStandaloneEssbase("EssbaseCluster-1");
            System.out.println(essbaseServer);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
