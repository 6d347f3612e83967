/*
 * Runs CloudCommand and TrustedMode in a child JVM, as a user would, so that their exit code and
 * their merged stdout and stderr can be checked. Before each test the code copies the sample
 * ARBORPATH tree into a temp folder, so a test can rewrite application or cell files without
 * touching the sample. Each call to run() writes a settings file: the default EpmCloud.properties
 * followed by the test's sSettings lines. It puts that file's folder ahead of target/classes and
 * hands the child the registry file, ARBORPATH, the archive folder and the cluster name. Before a
 * call, a test changes sSettings, sRegistry or sCluster to steer the case, and afterwards it reads
 * iExit and the files in pArc.
 */
package oracle.essbase.epmcloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts CloudCommand and TrustedMode in a new JVM as the README does: a copy of the sample
 * ARBORPATH, a settings folder ahead of target/classes, the sample registry and EssbaseCluster-1.
 */
class CloudCommandTest
{
    /**
     * JUnit gives each test its own temp folder, so each test starts from an unchanged copy of the
     * sample.
     */
    @TempDir
    Path pTmp;

    Path pArbor;
    Path pArc;
    /**
     * These settings lines are appended after the default properties for the next run, and they
     * stay until the test changes them.
     */
    String sSettings = "";
    String sRegistry = "stubs/registry.properties";
    String sCluster = "EssbaseCluster-1";
    /**
     * This holds the exit code of the most recent run() and is read only after that call returns.
     */
    int iExit;

    @BeforeEach
    void copySample() throws IOException
    {
        pArbor = pTmp.resolve("arbor");
        pArc = Files.createDirectory(pTmp.resolve("arc"));
        Path pSample = Paths.get("stubs/arborpath");
        try (Stream<Path> sFiles = Files.walk(pSample))
        {
            // Files.walk lists a folder before its contents, and Files.copy of a folder creates an
            // empty one. The first path is the sample root itself, which relativizes to "" and so
            // creates pArbor. Every parent therefore exists before its files are copied.
            for (Path p : (Iterable<Path>) sFiles::iterator)
            {
                Files.copy(p, pArbor.resolve(pSample.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Removes any copied notify.log, so the notification test sees only a log that its own run
        // wrote.
        Files.deleteIfExists(pArbor.resolve("bin/notify.log"));
    }

    private String run(String sClass, String... sArgs) throws Exception
    {
        // createDirectories does not fail when the folder exists, so a test can call run() more
        // than once.
        Path pSettings = Files.createDirectories(pTmp.resolve("settings"));
        Files.writeString(pSettings.resolve("EpmCloud.properties"),
            Files.readString(Paths.get("src/main/resources/EpmCloud.properties")) + sSettings);
        // The settings folder comes first on the classpath, so the EpmCloud.properties written
        // there is found before the copy in target/classes.
        List<String> sCmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dregistry.file=" + sRegistry, "-cp", pSettings + ":target/classes", "oracle.essbase.epmcloud.util." + sClass));
        sCmd.addAll(Arrays.asList(sArgs));
        // Sending stderr into stdout gives one stream to read to its end, so a full stderr pipe
        // cannot stall the child, and error text shows up in the returned string.
        ProcessBuilder pb = new ProcessBuilder(sCmd).redirectErrorStream(true);
        pb.environment().put("ARBORPATH", pArbor.toString());
        pb.environment().put("ESS_ARC_FOLDER", pArc.toString());
        pb.environment().put("ESS_CLUSTER_NAME", sCluster);
        Process p = pb.start();
        // The call reads until the child closes its output and only then waits for the exit code,
        // which is safe because all the output has been drained.
        String sOut = new String(p.getInputStream().readAllBytes());
        iExit = p.waitFor();
        return sOut;
    }

    private static String subject(String sKey)
    {
        return "Subject:" + ResourceBundle.getBundle("EpmCloudMsg").getString(sKey) + "\n";
    }

    private static int count(String sOut, String sPart)
    {
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts the
        // matches. For example, "aXbX" split on "X" gives ["a", "b", ""], a count of 2.
        // Pattern.quote makes regex characters in a subject match literally.
        return sOut.split(Pattern.quote(sPart), -1).length - 1;
    }

    private List<String> outputFiles() throws IOException
    {
        try (Stream<Path> sFiles = Files.list(pArc))
        {
            // Sorting the names keeps list comparisons independent of the order in which the file
            // system lists them.
            return sFiles.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void initSignsOnWithUserAndPassword() throws Exception
    {
        // Turning trusted mode off makes INIT sign on with the configured user and password.
        sSettings = "ESS_DISABLE_TRUSTED_MODE=true\n";
        String sOut = run("CloudCommand", "INIT");
        assertFalse(sOut.contains("SEND EMAIL"), sOut);
        assertEquals(0, iExit);
    }

    @Test
    void refusedSignOnReachesTheNotificationScript() throws Exception
    {
        // The stub refuses the wrong password, and the test expects the connection error to reach
        // the notification script, which writes notify.log.
        sSettings = "ESS_DISABLE_TRUSTED_MODE=true\nESS_PWD=wrong\n";
        assertTrue(run("CloudCommand", "INIT").contains(subject("ESS_ERR_CONNECTION")));
        Path pLog = pArbor.resolve("bin/notify.log");
        // The log may appear after the process ends, so the loop polls for up to 50 × 100 ms,
        // which is 5 seconds.
        for (int i = 0; i < 50 && !Files.exists(pLog); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(pLog).contains("Sign-on refused for user admin"));

        // A non-numeric port is expected to be reported as a connection error too.
        sSettings = "ESS_DISABLE_TRUSTED_MODE=true\nESS_PORT=abc\n";
        assertTrue(run("CloudCommand", "INIT").contains(subject("ESS_ERR_CONNECTION")));
    }

    @Test
    void trustedModeGetsATokenAndTheServer() throws Exception
    {
        String[] sLines = run("TrustedMode").split("\n");
        // The first line must be 36 hex digits and hyphens, the form of the UUID token that the
        // security stub returns. The second line is the server's host and port.
        assertTrue(sLines[0].matches("[0-9a-f-]{36}"), sLines[0]);
        assertEquals("localhost:1423", sLines[1]);

        // With a registry file that does not exist, the security setup fails, and the test expects
        // the error subject and "null" where the server would be printed.
        sRegistry = pTmp.resolve("missing.properties").toString();
        String sOut = run("TrustedMode");
        assertTrue(sOut.contains(subject("ESS_ERR_CSS_INITIALIZATION") + "...Error in initializing CSS"), sOut);
        assertTrue(sOut.contains("\nnull\n"), sOut);
    }

    @Test
    void lookupPassesOverClustersThatAreNotStandalone() throws Exception
    {
        Path pRegistry = pTmp.resolve("registry.properties");
        // Three more clusters share the name. a1 is of type shared, a2 is STANDALONE with no
        // children, and a3 is StandAlone with server s3 on olaphost. The test expects exactly one
        // not-standalone notice and output that ends with olaphost.
        Files.writeString(pRegistry, Files.readString(Paths.get(sRegistry))
            + "a1.name=EssbaseCluster-1\na1.type=cluster\na1.property.clusterType=shared\na1.children=s1\n"
            + "s1.type=olap-server\ns1.host=shared\n"
            + "a2.name=EssbaseCluster-1\na2.type=cluster\na2.property.clusterType=STANDALONE\n"
            + "a3.name=EssbaseCluster-1\na3.type=cluster\na3.property.clusterType=StandAlone\na3.children=s3\n"
            + "s3.type=olap-server\ns3.host=olaphost\ns3.port=0\n");
        sRegistry = pRegistry.toString();
        String sOut = run("TrustedMode");
        assertEquals(1, count(sOut, subject("ESS_ERR_CSS_CLUSTERTYPE_NOT_STANDALONE")), sOut);
        assertTrue(sOut.endsWith("\nolaphost\n"), sOut);

        // A cluster name that is absent from the registry is expected to give the server-name
        // lookup error.
        sCluster = "NoSuchCluster";
        sOut = run("CloudCommand", "INIT");
        assertTrue(sOut.contains(subject("ESS_ERR_ESSBASESERVERNAME_LOOKUP")), sOut);
    }

    @Test
    void validateNotifiesEachMultidimensionalApplicationLeftUnloaded() throws Exception
    {
        // Stats becomes an aggregate-storage application that cannot load, yet the test expects
        // only one load error, for Legacy.
        Files.writeString(pArbor.resolve("app/Stats/app.properties"), "storage=AGGREGATE\nloadable=false\n");
        String sOut = run("CloudCommand", "VALIDATE");
        assertEquals(1, count(sOut, subject("ESS_ERR_LOADING_APP")), sOut);
        assertTrue(sOut.contains("Error in loading app Legacy - current app status:NOT_LOADED"), sOut);
    }

    @Test
    void backupWritesEveryStepForEachMultidimensionalCube() throws Exception
    {
        String sOut = run("CloudCommand", "BACKUP");
        assertEquals(0, iExit, sOut);
        List<String> sFiles = outputFiles();
        // Four multidimensional cubes times four files each (val_err.err, val_log.ibh, exp, arc)
        // gives 16, and Stats, now absent from the list, adds none.
        assertEquals(16, sFiles.size(), sFiles.toString());
        assertFalse(sFiles.toString().contains("Stats"));
        assertEquals("0 Jan:Units:East 120\n0 Feb:Units:East 135.5\n", Files.readString(pArc.resolve("Sales.Plan.exp")));
        assertEquals(0, Files.size(pArc.resolve("Sales.Plan.val_log.ibh")));
    }

    @Test
    void backupLevelSelectsTheSteps() throws Exception
    {
        // The levels behave like bit flags. A level of 1 gives the two validation files, 2 gives
        // the export and 4 gives the archive, so 6 = 2 + 4 gives the archive and the export.
        String[][] sCases = {{"1", "[Budget.Main.val_err.err, Budget.Main.val_log.ibh]"},
            {"2", "[Budget.Main.exp]"}, {"4", "[Budget.Main.arc]"}, {"6", "[Budget.Main.arc, Budget.Main.exp]"}};
        for (String[] sCase : sCases)
        {
            run("CloudCommand", "BACKUP", sCase[0]);
            assertEquals(sCase[1], outputFiles().stream().filter(s -> s.startsWith("Budget")).toList().toString(), sCase[0]);
            // The archive folder is emptied between cases, so each case checks only the files from
            // its own run.
            for (String sFile : outputFiles())
            {
                Files.delete(pArc.resolve(sFile));
            }
        }
    }

    @Test
    void failingStepSkipsTheRestOfItsOwnCubeOnly() throws Exception
    {
        // "Jan::East" has an empty member, so the stub lists this line as a bad header. In Budget,
        // "abc" is not a number, so validation lists that line.
        Files.writeString(pArbor.resolve("app/Sales/Plan/cells.txt"), "x Jan::East 5\n");
        Files.writeString(pArbor.resolve("app/Budget/Main/cells.txt"), "0 Rent:Mar abc\n");
        String sOut = run("CloudCommand", "BACKUP");
        // The test expects exit code 1 when any cube's step has failed.
        assertEquals(1, iExit);
        assertEquals(2, count(sOut, subject("ESS_ERR_VALIDATION")), sOut);
        assertEquals("x Jan::East 5\n", Files.readString(pArc.resolve("Sales.Plan.val_log.ibh")));
        assertEquals("0 Rent:Mar abc\n", Files.readString(pArc.resolve("Budget.Main.val_err.err")));
        String sFiles = outputFiles().toString();
        // After its header check fails, Sales.Plan gets no validation file, and after its
        // validation fails, Budget.Main gets no export. Other cubes are still archived.
        assertFalse(sFiles.contains("Sales.Plan.val_err") || sFiles.contains("Budget.Main.exp"), sFiles);
        assertTrue(sFiles.contains("Sales.Actual.arc") && sFiles.contains("Legacy.Main.arc"), sFiles);
    }

    @Test
    void shutdownStopsTheConnectedAgent() throws Exception
    {
        String sOut = run("CloudCommand", "SHUTDOWN");
        // The output must be exactly this one line, so the shutdown printed nothing else.
        assertEquals("Agent connected: true\n", sOut);
    }
}
