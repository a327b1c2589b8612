import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a JVM on the test class path, its merged output going to the log file. */
    static Process start(File log, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    static String read(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()));
    }

    int runMain(File log, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("StreamingWorkloadTest"));
        command.addAll(Arrays.asList(args));
        Process process = start(log, command.toArray(new String[0]));
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void commandLinePrintsUsageAndExits() throws Exception {
        File help = folder.newFile();
        assertEquals(0, runMain(help, "-h"));
        assertTrue(read(help), read(help).startsWith("usage: StreamingWorkloadTest") && read(help).contains("--print-interval"));

        File missing = folder.newFile();
        assertEquals(0, runMain(missing, "-d", "demo", "-t", "events", "-c", "ID"));
        assertTrue(read(missing), read(missing).startsWith("usage: StreamingWorkloadTest"));

        File unknown = folder.newFile();
        assertEquals(1, runMain(unknown, "--no-such-option"));
        assertTrue(read(unknown), read(unknown).startsWith("usage:"));
    }
}
