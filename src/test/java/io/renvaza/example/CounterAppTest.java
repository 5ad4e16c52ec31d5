/*
 * Runs the node server, result logger, counter and event sender as separate JVMs on this test's
 * class path, each writing its output to a log file in a temporary directory. The tests check
 * behaviour through those logs. Each test starts with empty snapshot and migration tables on a
 * local MariaDB database and a fresh free port for the node server. The checks cover startup,
 * results logged once despite resent events, restart from a snapshot, unload and load of counts,
 * and following a logger that restarted.
 */
package io.renvaza.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs started as the README starts them, each in a process of its own. */
class CounterAppTest {
    @TempDir
    Path mDir;
    private int mPort;
    private final List<Process> mProcesses = new ArrayList<>();

    @BeforeEach
    void startPrograms() throws Exception {
        // Dropping both tables makes the counter start with no snapshot, which is what startup
        // waits for below.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "")) {
            c.createStatement().execute("DROP TABLE IF EXISTS counter_snapshot, counter_migration");
        }
        // Port 0 asks the system for a free port; the socket is closed again so the node server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            mPort = socket.getLocalPort();
        }
        for (String name : List.of("CounterApp", "ResultLogger")) {
            // The files are written into the directory the processes run in, and both carry the
            // node server's port.
            Files.writeString(mDir.resolve(name + ".json"), "{\"serverPort\": " + mPort + "}");
        }
        // The node server must be listening before the others start. mProcesses then holds node
        // server, logger and counter at indexes 0, 1 and 2, which stop relies on.
        start("node-server", "io.renvaza.node.NodeServer", "" + mPort, Path.of("example/counter-entries.properties").toAbsolutePath().toString());
        waitFor("node-server", "Node server on port");
        start("logger", "io.renvaza.event.ResultLogger", "result-logger", "2");
        start("counter", "io.renvaza.example.CounterApp");
        waitFor("counter", "There is no snapshot entry");
    }

    @AfterEach
    void stopPrograms() {
        mProcesses.forEach(Process::destroy);
    }

    @Test
    void startsRegistersAndRunsAfterTheHandshake() throws Exception {
        String log = waitFor("counter", "Restart event processor at or before event [1]");
        assertTrue(log.contains("Registered node counter") && log.contains("at index 0"));
        assertTrue(log.contains("Loaded snapshot db configuration") && log.contains("Loaded migration db configuration"));
        assertTrue(send("timer 1000").contains("Sent (1) events"));
    }

    @Test
    void resultsReachTheLoggerOnce() throws Exception {
        // Timers give no result, so the four words give results 1 to 4, the last being pear=2 #2
        // for event 6. The second send repeats events 1 to 6 with no new result, and only kiwi
        // adds result 5.
        send("timer 1000", "apple", "pear", "apple", "timer 3000", "pear");
        waitFor("logger", "result 4 event 6: pear=2 #2");
        send("timer 1000", "apple", "pear", "apple", "timer 3000", "pear", "kiwi");
        waitFor("logger", "result 5 event 7: kiwi=1 #3");
        assertEquals(5, count(read("logger"), "processor 0 result"));
    }

    @Test
    void restartLoadsTheSnapshotOfTheLastSlot() throws Exception {
        // Results 1 to 3 come from events 2, 4 and 6. After the restart, the snapshot is at event
        // 3, so pear and apple are counted again and apple at event 7 reaches 3. The logger still
        // holds five results, so the repeated ones are not logged twice.
        String[] events = {"timer 1000", "apple", "timer 5000", "pear", "timer 6000", "apple"};
        send(events);
        waitFor("logger", "result 3 event 6: apple=2 #1");
        stop(2, "counter 0");
        start("counter", "io.renvaza.example.CounterApp");
        waitFor("counter", "Finish loading snapshot at event [3]");
        List<String> more = new ArrayList<>(List.of(events));
        more.addAll(List.of("apple", "kiwi"));
        send(more.toArray(new String[0]));
        waitFor("logger", "result 4 event 7: apple=3 #1");
        waitFor("logger", "result 5 event 8: kiwi=1 #3");
        assertEquals(5, count(read("logger"), "processor 0 result"));
    }

    @Test
    void unloadThenLoadBringsTheCountsBack() throws Exception {
        // Apple, pear, apple are counted, and unload 7 moves both words out. The next apple starts
        // again at 1, load 7 adds the saved 2 to make 3, and the last apple gives 4.
        send("timer 3000", "apple", "pear", "apple", "unload 7", "apple", "load 7", "apple");
        waitFor("logger", "unloaded 2 words to migration 7");
        waitFor("logger", "loaded 2 words and 3 timer ticks from migration 7");
        waitFor("logger", "apple=4");
    }

    @Test
    void followsALoggerThatMoved() throws Exception {
        // Index 1 is the logger by start order; the new logger registers under the same name.
        stop(1, "result-logger 0");
        start("logger-2", "io.renvaza.event.ResultLogger", "result-logger", "2");
        waitFor("logger-2", "Registered node");
        send("timer 1000", "apple");
        waitFor("logger-2", "result 1 event 2: apple=1 #1");
    }

    /** Stops a program, and waits until the node server has let its node go. */
    private void stop(int index, String node) throws Exception {
        // Removing by index shifts later processes down; the node server's log line is the sign
        // the node is gone.
        mProcesses.remove(index).destroy();
        waitFor("node-server", "Unregistered " + node);
    }

    private void start(String log, String main, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        mProcesses.add(new ProcessBuilder(command).directory(mDir.toFile()).redirectErrorStream(true)
                .redirectOutput(mDir.resolve(log).toFile()).start());
    }

    /** Runs EventSender with the lines as its input, and returns its output. */
    private String send(String... lines) throws Exception {
        Path input = Files.write(mDir.resolve("events"), List.of(lines));
        Process sender = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "io.renvaza.event.EventSender",
                "localhost", "" + mPort, "counter", "0").redirectErrorStream(true).redirectInput(input.toFile()).start();
        // The sender exits once every event is acknowledged, and its merged output is read only
        // after it ends.
        assertTrue(sender.waitFor(30, TimeUnit.SECONDS));
        return new String(sender.getInputStream().readAllBytes());
    }

    private String read(String log) throws IOException {
        return Files.readString(mDir.resolve(log));
    }

    /** Waits until the log holds the text, and returns the log. */
    private String waitFor(String log, String text) throws Exception {
        // 200 rounds of 100 ms give about 20 seconds, rereading the whole log each time.
        for (int i = 0; i < 200; i++) {
            if (read(log).contains(text)) {
                return read(log);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in " + log + ":\n" + read(log));
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty parts, so each occurrence, even at the end, adds a part:
        // "a x b x" split on "x" gives 3 parts, count 2. quote makes the text literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
