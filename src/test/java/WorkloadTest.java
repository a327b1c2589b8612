/*
 * Runs StreamingWorkloadTest in a separate JVM and judges it only by its exit code and its merged
 * log text. start launches the child, exitValue waits for it, and await polls a log until a regex
 * appears. The streaming tests first start stubs/IngestServiceStub.java on a free loopback port
 * through startStub, then point the program at a rewritten copy of stubs/profile.json. Afterwards
 * they parse the stub's "Registered blob" lines with committed, which compares the table's row
 * count with each channel's offset token. Every spawned process goes into a list and is
 * force-killed in finally, so a failed assertion leaves no child running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkloadTest {
    /**
     * Gives each test fresh log, profile and data files, which are deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a JVM on the test class path, its merged output going to the log file. */
    static Process start(File log, String... args) throws Exception {
        // java.home and java.class.path make the child use the same JVM and classes as the test,
        // so StreamingWorkloadTest and Jackson resolve. Relative paths such as stubs/... resolve
        // against the working directory, which the child inherits.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // Merging stderr into the log puts stack traces, such as the "Exception in thread" line
        // checked below, in the same file the assertions read.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    static String read(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()));
    }

    static int exitValue(Process process) throws Exception {
        // The timed waitFor returns false if the child is still running after 60 seconds, so the
        // test fails instead of hanging, and exitValue cannot throw for a live process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void commandLinePrintsUsageAndExits() throws Exception {
        File help = folder.newFile();
        // -h and a call missing required options (-p and -D here) both print usage and exit 0. An
        // unknown option also prints usage but exits 1.
        assertEquals(0, exitValue(start(help, "StreamingWorkloadTest", "-h")));
        assertTrue(read(help), read(help).startsWith("usage: StreamingWorkloadTest") && read(help).contains("--print-interval"));

        File missing = folder.newFile();
        assertEquals(0, exitValue(start(missing, "StreamingWorkloadTest", "-d", "demo", "-t", "events", "-c", "ID")));
        assertTrue(read(missing), read(missing).startsWith("usage: StreamingWorkloadTest"));

        File unknown = folder.newFile();
        assertEquals(1, exitValue(start(unknown, "StreamingWorkloadTest", "--no-such-option")));
        assertTrue(read(unknown), read(unknown).startsWith("usage: StreamingWorkloadTest"));
    }

    static void await(File log, String regex) throws Exception {
        // Rereads the whole log on every pass, up to 600 passes at 100 ms (about a minute). The
        // final assertion passes the log text as its message, so a timeout shows what was written.
        for (int i = 0; i < 600 && !Pattern.compile(regex).matcher(read(log)).find(); ++i) {
            Thread.sleep(100);
        }
        assertTrue(read(log), Pattern.compile(regex).matcher(read(log)).find());
    }

    /** Starts the stand-in as the README does, and returns a profile pointing at it. */
    String startStub(File stubLog, List<Process> processes) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again so the stub can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        processes.add(start(stubLog, "stubs/IngestServiceStub.java", String.valueOf(port), "stubs/tables.json"));
        // The stub prints "listening" only after its server has started, so the program's first
        // request can connect.
        await(stubLog, "listening");
        File profile = folder.newFile();
        // Rewrites the ":8080" in the shared profile to the chosen port in a temporary copy,
        // leaving stubs/profile.json unchanged.
        Files.write(profile.toPath(), read(new File("stubs/profile.json")).replace(":8080", ":" + port).getBytes());
        return profile.getPath();
    }

    /** The rows the stand-in holds for the table, and each channel's last registered offset token. */
    static long committed(File stubLog, Map<String, Long> tokens) throws Exception {
        // Matches lines like "channel X: 5 rows, offset token 5, DEMO... now holds 5 rows". Lines
        // with a null token do not match \d+. Later matches overwrite earlier ones, so the map
        // keeps each channel's last token and rows keeps the last running total.
        Matcher m = Pattern.compile("channel (\\S+): \\d+ rows, offset token (\\d+), \\S+ now holds (\\d+) rows")
                .matcher(read(stubLog));
        long rows = 0;
        while (m.find()) {
            tokens.put(m.group(1), Long.valueOf(m.group(2)));
            rows = Long.parseLong(m.group(3));
        }
        return rows;
    }

    @Test
    public void workersStreamReportAndShutDown() throws Exception {
        List<Process> processes = new ArrayList<>();
        File stubLog = folder.newFile();
        File log = folder.newFile();
        File early = folder.newFile();
        // With a nonexistent data file, the program must exit 1 through its shutdown path rather
        // than an index error. No stub is running for this call.
        assertEquals(1, exitValue(start(early, "StreamingWorkloadTest", "-p", "stubs/profile.json", "-d", "demo",
                "-t", "events", "-c", "ID", "-D", "no-such-file")));
        assertTrue(read(early), read(early).contains("shutting down") && !read(early).contains("IndexOutOfBounds"));
        try {
            String profile = startStub(stubLog, processes);
            Process program = start(log, "StreamingWorkloadTest", "-p", profile, "-d", "demo", "-t", "events",
                    "-c", "ID,NAME,NOTE", "-D", "stubs/data.txt", "-T", "2", "-i", "1", "--debug");
            processes.add(program);
            // The [1-9] requires a nonzero first digit, so the wait ends only once some rows have
            // been counted.
            await(log, "\\[TOTAL\\] [0-9.]+ rps, total rows: [1-9]");
            assertTrue(read(log).contains("[StreamingWork-1]") && read(log).contains("[StreamingWork-2]"));

            // destroy requests a normal termination, unlike destroyForcibly, so the program's
            // shutdown steps run and leave the close and drop messages checked below. The exit
            // code is not checked.
            program.destroy();
            exitValue(program);
            for (String work : new String[] {"StreamingWork-1", "StreamingWork-2"}) {
                assertTrue(read(log), read(log).contains(work + ": Closing streaming channel")
                        && read(log).contains(work + ": Drop streaming channel: " + work + "-CHANNEL")
                        && read(log).contains(work + ": Closing streaming client"));
                assertTrue(read(stubLog), read(stubLog).contains("Dropped channel " + work + "-CHANNEL"));
            }
            Map<String, Long> tokens = new HashMap<>();
            long rows = committed(stubLog, tokens);
            // Each channel's last token must equal the rows it sent: for example, tokens 40 and 35
            // must sum to the stub's 75 rows.
            assertEquals(read(stubLog), rows, tokens.get("StreamingWork-1-CHANNEL") + tokens.get("StreamingWork-2-CHANNEL"));
        } finally {
            processes.forEach(Process::destroyForcibly);
        }
    }

    @Test
    public void refusedRowEndsWorkerAfterCommittingTheRowsBefore() throws Exception {
        List<Process> processes = new ArrayList<>();
        File stubLog = folder.newFile();
        File log = folder.newFile();
        File data = folder.newFile();
        Files.write(data.toPath(), "1|alice|x\n2||hi\n3|carol\n4|\n".getBytes());
        try {
            String profile = startStub(stubLog, processes);
            processes.add(start(log, "StreamingWorkloadTest", "-p", profile, "-d", "demo", "-t", "events",
                    "-c", "ID,NAME,NOTE", "-D", data.getPath(), "-T", "1"));
            await(stubLog, "Dropped channel StreamingWork-1-CHANNEL");
            // (.|\n)* spans lines, so the client must close before the worker thread's uncaught
            // exception is logged. Only the three earlier rows are committed, so the token is 3.
            await(log, "StreamingWork-1: Closing streaming client(.|\\n)*"
                    + "Exception in thread \"StreamingWork-1\".*null values: \\[NAME\\]");
            Map<String, Long> tokens = new HashMap<>();
            assertEquals(read(stubLog), 3, committed(stubLog, tokens));
            assertEquals(Long.valueOf(3), tokens.get("StreamingWork-1-CHANNEL"));
        } finally {
            processes.forEach(Process::destroyForcibly);
        }
    }
}
