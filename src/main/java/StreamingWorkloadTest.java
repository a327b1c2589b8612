/*
 * Loads a pipe-delimited text file into memory once, then runs a configurable number of threads
 * that each open their own Snowflake streaming client and channel and insert those rows in an
 * endless loop, while a monitor thread prints throughput at a fixed interval. The static fields
 * are shared configuration: parseArgs sets them, initProfile fills the connection properties, and
 * prepareData fills the row list, all before any worker starts. Each worker passes a running row
 * counter as the offset token, and the monitor turns the channel's latest committed token back
 * into a loaded-row count. A shutdown hook stops and joins the workers so each one closes and
 * drops its channel and closes its client.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.snowflake.ingest.streaming.DropChannelRequest;
import net.snowflake.ingest.streaming.InsertValidationResponse;
import net.snowflake.ingest.streaming.OpenChannelRequest;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class StreamingWorkloadTest {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String profile_path = "./profile.json";
    public static String database;
    public static String table;
    /**
     * Column names in the order the pipe-separated fields appear on each data line.
     */
    public static String[] columns;
    public static String data_path;
    public static int max_threads = 1;
    public static int print_interval = 1;
    public static boolean enable_debug = false;

    /**
     * Filled by initProfile and passed unchanged to every worker's client builder.
     */
    public static Properties properties = new Properties();
    /**
     * Read-only once prepareData returns; every worker replays the same rows from this list.
     */
    public static List<Map<String, Object>> datas = new ArrayList<>();

    /**
     * Exits with status 0 for -h or when any of database, table, data path or columns is missing,
     * and with status 1 on a parse error; -T and -i must be integers, otherwise Integer.valueOf
     * throws NumberFormatException, which is not a ParseException and is not caught here.
     */
    static void parseArgs(String[] args) {
        Options options = new Options();

        options.addOption("h", false, "Lists short help");
        options.addOption("p", "profile", true, "profile path");
        options.addOption("d", "database", true, "database");
        options.addOption("t", "table", true, "table");
        options.addOption("c", "columns", true, "columns");
        options.addOption("D", "data", true, "data path, only support text file");
        options.addOption("T", "threads", true, "max threads");
        options.addOption("i", "print-interval", true, "print interval, unit is second");
        options.addOption("1", "debug", false, "enable debug");

        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(110);
        CommandLineParser parser = new PosixParser();
        CommandLine commandLine;

        try {
            commandLine = parser.parse(options, args);

            if (commandLine.hasOption('h')) {
                hf.printHelp(StreamingWorkloadTest.class.getSimpleName(), options, true);
                System.exit(0);
            }

            if (commandLine.hasOption('p')) {
                profile_path = commandLine.getOptionValue('p');
            }

            if (commandLine.hasOption('d')) {
                database = commandLine.getOptionValue('d');
            }

            if (commandLine.hasOption('t')) {
                table = commandLine.getOptionValue('t');
            }

            if (commandLine.hasOption('D')) {
                data_path = commandLine.getOptionValue('D');
            }

            if (commandLine.hasOption('T')) {
                max_threads = Integer.valueOf(commandLine.getOptionValue('T'));
            }

            if (commandLine.hasOption('c')) {
                // No trimming is done, so "id, name" yields the column " name" with its leading
                // space.
                columns = commandLine.getOptionValue('c').split(",");
            }

            if (commandLine.hasOption('i')) {
                print_interval = Integer.valueOf(commandLine.getOptionValue('i'));
            }

            if (commandLine.hasOption("debug")) {
                enable_debug = true;
            }

            if (database == null || table == null || data_path == null || columns == null) {
                hf.printHelp(StreamingWorkloadTest.class.getSimpleName(), options, true);
                System.exit(0);
            }
        } catch (ParseException e) {
            hf.printHelp(StreamingWorkloadTest.class.getSimpleName(), options, true);
            System.exit(1);
        }
    }

    /**
     * Copies only the top-level fields of the JSON profile, converting each value to text, so a
     * number such as 4 is stored as "4".
     */
    private static void initProfile() throws IOException {
        JsonNode json = mapper.readTree(new String(Files.readAllBytes(Paths.get(profile_path))));
        Iterator<Map.Entry<String, JsonNode>> propIt = json.fields();
        while (propIt.hasNext()) {
            Map.Entry<String, JsonNode> prop = propIt.next();
            properties.put(prop.getKey(), prop.getValue().asText());
        }
    }

    /**
     * Each line becomes one row keyed by columns, and every value is a String. The pipe is escaped
     * because split takes a regex. With columns id,name,age, the line "1|bob|" splits to two
     * values because split drops trailing empty strings, so age is stored as null rather than "".
     * Values beyond the column count are ignored.
     */
    private static void prepareData() throws IOException {
        System.out.println("Start prepare data: " + data_path);
        BufferedReader reader = new BufferedReader(new FileReader(data_path));
        String line = reader.readLine();
        while (line != null) {
            String[] values = line.split("\\|");
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columns.length; ++i) {
                if (values.length <= i) {
                    row.put(columns[i], null);
                } else {
                    row.put(columns[i], values[i]);
                }
            }

            datas.add(row);
            line = reader.readLine();
        }
        reader.close();
        System.out.println("Data rows: " + datas.size());
    }

    public static void main(String[] args) throws IOException {
        parseArgs(args);
        System.out.println("profile_path = " + profile_path);
        initProfile();

        List<StreamingWork> works = new ArrayList<>();

        // Signals every started worker first and then joins them all, so each worker's finally
        // block closes its channel before the JVM exits. The hook may run before all are started.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Detected Ctrl+C, shutting down gracefully...");
                int started = works.size();
                for (int i = 0; i < started; ++i) {
                    works.get(i).setStop();
                }

                for (int i = 0; i < started; ++i) {
                    try {
                        works.get(i).join();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        // Runs after the hook is registered but before any worker starts, so no worker sees a
        // partly filled list.
        prepareData();

        for (int i = 0; i < max_threads; ++i) {
            // The 1-based name also names the worker's client and its channel, so each thread gets
            // a distinct channel.
            StreamingWork s = new StreamingWork(i + 1);
            s.start();
            works.add(s);
        }

        Thread monitor = new Thread() {
            @Override
            public void run() {
                System.out.println("Start monitor thread...");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (true) {
                    try {
                        // The interval is in seconds, so -i 5 sleeps 5000 ms between reports.
                        Thread.sleep(1000 * print_interval);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    double totalRps = 0;
                    long totalRows = 0;
                    Date now = new Date();
                    // Indexing up to max_threads is valid because every worker was added to works
                    // before the monitor started.
                    for (int i = 0; i < max_threads; ++i) {
                        // This is an average over the worker's whole run, not the rate during the
                        // last interval.
                        double rps = works.get(i).getRps();
                        long rows = works.get(i).getLoadedRows();
                        if (enable_debug) {
                            System.out.println(String.format("[%s][%s] %.3f rps, total rows: %d",
                                    formatter.format(now), works.get(i).getName(), rps, rows));
                        }
                        totalRps += rps;
                        totalRows += rows;
                    }
                    System.out.println(String.format("[%s][TOTAL] %.3f rps, total rows: %d",
                            formatter.format(now), totalRps, totalRows));
                }
            }
        };

        monitor.start();

        // The monitor loop never ends on its own, so main stays blocked here; an interrupt of main
        // is printed and the join is retried.
        while (true) {
            try {
                monitor.join();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns one client and one channel for its whole life; the monitor thread reads its counters
     * through getRps and getLoadedRows.
     */
    public static class StreamingWork extends Thread {
        SnowflakeStreamingIngestClient client = null;
        SnowflakeStreamingIngestChannel channel = null;
        /**
         * Set from the shutdown hook thread and polled by run, hence the atomic flag.
         */
        AtomicBoolean stop = new AtomicBoolean(false);

        long startTime = 0;
        /**
         * Incremented before each insert, so the first row gets token "1" and the token always
         * equals the number of rows submitted across all passes.
         */
        long insertedCount = 0;

        public StreamingWork(int idx) {
            this.setName("StreamingWork-" + idx);
        }

        public void setStop() {
            this.stop.set(true);
        }

        @Override
        public void run() {
            try {
            createClient();
            createChannel();

            startTime = System.currentTimeMillis();
            // The outer loop replays the dataset indefinitely; the per-row check in the inner loop
            // lets a stop take effect after at most one more row.
            while (!this.stop.get()) {
                for (int i = 0; i < datas.size(); ++i) {
                    if (stop.get()) {
                        break;
                    }

                    insertedCount++;
                    // The counter string is the offset token that getLoadedRows later reads back
                    // as the committed row count.
                    InsertValidationResponse response = channel.insertRow(datas.get(i), String.valueOf(insertedCount));
                    if (response.hasErrors()) {
                        // Simply throw if there is an error, or you can do whatever you want with the
                        // insert errors
                        throw response.getInsertErrors().get(0).getException();
                    }
                }
            }
            } finally {
                // Runs on a normal stop and when an insert error is thrown, so the channel and
                // client are released either way; a failure while closing is rethrown wrapped.
                try {
                    close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Committed rows divided by elapsed seconds since startTime: 5000 rows after 2500 ms gives
         * 5000 / 2.5 = 2000.0 rps. When no time has elapsed the division by 0.0 yields NaN or
         * Infinity rather than an exception.
         */
        public double getRps() {
            return getLoadedRows() * 1.0 / ((System.currentTimeMillis() - startTime) / 1000.0);
        }

        /**
         * Returns 0 until the channel exists, when it is closed or invalid, and before any token
         * is committed; otherwise it parses the committed token, which this class always writes as
         * a decimal counter.
         */
        public long getLoadedRows() {
            if (channel == null) {
                return 0;
            } else if (channel.isClosed() || !channel.isValid()) {
                return 0;
            }

            String offset = channel.getLatestCommittedOffsetToken();
            if (offset == null) {
                return 0;
            }
            return Long.valueOf(offset);
        }

        private void createClient() {
            client = SnowflakeStreamingIngestClientFactory.builder(getName())
                    .setProperties(properties)
                    .build();
        }

        /**
         * The channel name and the database, "public" schema and table must match the drop request
         * built in close. ABORT makes an invalid row fail the insert, which run turns into a
         * thrown exception.
         */
        private void createChannel() {
            OpenChannelRequest request =
                    OpenChannelRequest.builder(getName() + "-CHANNEL")
                            .setDBName(database)
                            .setSchemaName("public")
                            .setTableName(table)
                            .setOnErrorOption(OpenChannelRequest.OnErrorOption.ABORT)
                            .build();

            channel = client.openChannel(request);
        }

        /**
         * Closes the channel first and waits for that to finish, then drops the channel by name
         * and finally closes the client. If createClient failed, client is null and neither drop
         * nor client close is attempted.
         */
        private void close() throws Exception {
            if (channel != null && !channel.isClosed()) {
                System.out.println(this.getName() + ": Closing streaming channel: " + channel.getName());
                // get() blocks until the asynchronous channel close completes, so the drop below
                // runs only after it.
                channel.close().get();
            }

            System.out.println(this.getName() + ": Drop streaming channel: " + getName() + "-CHANNEL");
            DropChannelRequest request = DropChannelRequest.builder(getName() + "-CHANNEL")
                    .setDBName(database)
                    .setSchemaName("public")
                    .setTableName(table)
                    .build();
            if (client != null) {
                client.dropChannel(request);
            }


            System.out.println(this.getName() + ": Closing streaming client...");
            if (client != null) {
                client.close();
            }
        }
    }
}
