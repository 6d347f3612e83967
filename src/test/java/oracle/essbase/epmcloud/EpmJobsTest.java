/*
 * Tests the backup, validation and utility jobs in process against the stub server, checking what
 * they print and what files they write. Before each test the code signs on as admin and sends
 * System.out into a byte buffer, then restores it after the test. A job gets the signed-on handle
 * through setConnectionHandle before it runs, so its messages land in the buffer. An empty buffer
 * means the job printed no notice, and a notice starts with the subject line that subject()
 * builds.
 */
package oracle.essbase.epmcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.session.IEssbase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public calls, for a caller that signs on itself to the sample server (ARBORPATH set by the pom). */
class EpmJobsTest {
    /**
     * JUnit makes a new instance for each test method, so this buffer starts empty in every test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so that restoreOut can put it back after the test has captured the
     * output.
     */
    private final PrintStream stdout = System.out;
    private IEssOlapServer server;

    @BeforeEach
    void signOn() throws Exception {
        // The stub accepts this sign-on only because users.properties under ARBORPATH maps admin
        // to password.
        server = IEssbase.Home.create("11.1.2.3.000").signOn("admin", "password", false, null, "Embedded", "localhost:1423");
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(stdout);
    }

    private static String subject(String key) {
        // Builds the subject line a job prints for a message key from the EpmCloudMsg bundle, so
        // the tests do not depend on the wording of the message.
        return "Subject:" + ResourceBundle.getBundle("EpmCloudMsg").getString(key) + "\n";
    }

    @Test
    void fullBackupOfOneCubeRunsEveryStep(@TempDir Path folder) throws Exception {
        EpmFullBackup backup = new EpmFullBackup(0);
        backup.setConnectionHandle(server);
        backup.setOutputFolder(folder.toString());
        backup.run("Sales", "Actual");
        assertEquals("", out.toString());
        // The stub's export writes only the lines whose level field is "0", so just the West cell
        // of Sales.Actual remains.
        assertEquals("0 Jan:Units:West 98\n", Files.readString(folder.resolve("Sales.Actual.exp")));
        // An empty error file means that validation found no value that fails to parse as a
        // number.
        assertEquals(0, Files.size(folder.resolve("Sales.Actual.val_err.err")));
        assertTrue(Files.size(folder.resolve("Sales.Actual.arc")) > 0);
    }

    @Test
    void fullValidationStartsAndChecksOneApplication() throws Exception {
        EpmFullValidation validation = new EpmFullValidation();
        validation.setConnectionHandle(server);
        validation.run("Sales");
        assertEquals("", out.toString());
        validation.run("Legacy");
        // Legacy is expected not to load, so the job prints the load-error subject followed by the
        // application name.
        assertTrue(out.toString().contains(subject("ESS_ERR_LOADING_APP") + "...Error in loading app Legacy"), out.toString());
    }

    @Test
    void aServerThatIsDownFailsShutdownAndLoadAll() throws Exception {
        EpmEssbaseUtility utility = new EpmEssbaseUtility();
        utility.setConnectionHandle(server);
        utility.shutdown();
        // In the stub, shutdown only clears the server's connected flag, and every later call
        // checks that flag and throws.
        assertFalse(server.isConnected());
        assertEquals("Agent connected: true\n", out.toString());
        utility.shutdown();
        // The second shutdown meets a server that is already down, and the job reports this with
        // the shutdown-error subject.
        assertTrue(out.toString().contains(subject("ESS_ERR_SHUTDOWN")), out.toString());

        EpmFullValidation validation = new EpmFullValidation();
        validation.setConnectionHandle(server);
        validation.runAll();
        assertTrue(out.toString().contains(subject("ESS_ERR_LOADING_APPS")), out.toString());
        // runAll fails while listing applications on the down server, so the test expects the
        // all-applications error and no error for a single application.
        assertFalse(out.toString().contains(subject("ESS_ERR_LOADING_APP")), out.toString());
    }
}
