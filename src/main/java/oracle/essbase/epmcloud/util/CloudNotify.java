/*
 * Runs a notification script as a child process, using the script name and directory held in
 * static fields that callers set before each send.
 */
package oracle.essbase.epmcloud.util;

import java.io.File;
import java.io.IOException;

public class CloudNotify
{

    static String workingDir;

    static String scriptFile;



    CloudNotify(String wd, String sf)
    {
        workingDir = wd;
        scriptFile = sf;
    }

    public static void sendNotify(String subject, String message)
    {
        String sfWithWD = workingDir + "/" + scriptFile;
        // Subject and message go to the script as separate arguments, and start does not wait for
        // the script to finish.
        ProcessBuilder pb = new ProcessBuilder(sfWithWD, subject, message);
        pb.directory(new File(workingDir));

        try
        {
            pb.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
