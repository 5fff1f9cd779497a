/*
 * Checks when the handler rolls a data file. It tests how size and period settings are parsed,
 * then uses HostRun runs that roll on size, elapsed or idle time, a time of day, truncate and
 * table metadata change. A file counts as finalized when its name lacks the .tmp active suffix set
 * by HostRun, and WAIT lines in the input give the time-based rolls room to fire.
 */
package oracle.goldengate.handler.filewriter;

import static oracle.goldengate.handler.filewriter.FileWriterHandlerTest.T1;
import static oracle.goldengate.handler.filewriter.FileWriterHandlerTest.T2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rolling on size, time, times of day, truncate and metadata change.
 */
class RollTest {
    @TempDir
    Path dir;

    static boolean finalized(Path file) {
        return !file.toString().endsWith(".tmp");
    }

    @Test
    void parsesSizesAndTimePeriods() {
        FileWriterConfiguration config = new FileWriterConfiguration();
        String[] sizes = {"200", "1k", "1.5K", "2m", "1g", "", "m"};
        // Units are powers of 1024 and fractions are allowed: 1.5K is 1.5 × 1024 = 1536 and 2m is
        // 2 × 1048576. An empty value or a bare unit reads as 1073741824, the same as 1g.
        long[] bytes = {200, 1024, 1536, 2097152, 1073741824, 1073741824, 1073741824};
        for (int i = 0; i < sizes.length; i++) {
            config.setMaxFileSize(sizes[i]);
            assertEquals(bytes[i], config.getMaxFileSize(), sizes[i]);
        }
        String[] periods = {"500ms", "2s", "1.5m", "1h", "250", "", "s"};
        // A number without a unit is milliseconds, and 1.5m is 90000. An empty value or a bare
        // unit gives -1 rather than the 250 set just before, so each call replaces the earlier
        // value.
        long[] millis = {500, 2000, 90000, 3600000, 250, -1, -1};
        for (int i = 0; i < periods.length; i++) {
            config.setFileRollInterval(periods[i]);
            assertEquals(millis[i], config.getFileRollInterval(), periods[i]);
        }
    }

    @Test
    void rollsOnSize() throws IOException {
        List<String> input = new ArrayList<>(List.of(T1));
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            input.add("I|S.T1|" + i + "|some twenty byte row");
            input.add("COMMIT");
            expected.add("I;S.T1;" + (2 * i) + ";" + i + ";some twenty byte row");
        }
        HostRun run = HostRun.run(dir, List.of("maxFileSize=200", "rollOnShutdown=true"), input.toArray(new String[0]));
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        assertEquals(3, files.size());
        List<String> rows = new ArrayList<>();
        for (Path file : files) {
            assertTrue(finalized(file));
            // A file may end past the 200-byte limit, but it stays under 260 bytes.
            assertTrue(Files.size(file) < 200 + 60, file.toString());
            rows.addAll(HostRun.rows(file));
        }
        // Reading the files in name order gives back all ten rows in input order, with none lost
        // or repeated at a roll.
        assertEquals(expected, rows);
    }

    @Test
    void rollsOnTimeAfterFirstWriteAndAfterInactivity() {
        // Each write is followed by 1.3 s of idle input, longer than the 1 s interval. Both files
        // are finalized even without rollOnShutdown.
        HostRun interval = HostRun.run(dir.resolve("interval"), List.of("fileRollInterval=1s"), T1,
                "I|S.T1|1|a", "COMMIT", "WAIT|1300", "I|S.T1|2|b", "COMMIT", "WAIT|1300");
        assertEquals(0, interval.exitCode, interval.output);
        assertEquals(2, interval.dataFiles().size());
        assertTrue(interval.dataFiles().stream().allMatch(RollTest::finalized));

        // The two 200 ms gaps stay under 500 ms, so all three rows share one file, and only the
        // final 800 ms gap rolls it.
        HostRun inactivity = HostRun.run(dir.resolve("inactivity"), List.of("inactivityRollInterval=500ms"), T1,
                "I|S.T1|1|a", "COMMIT", "WAIT|200", "I|S.T1|2|b", "COMMIT", "WAIT|200", "I|S.T1|3|c", "COMMIT", "WAIT|800");
        assertEquals(0, inactivity.exitCode, inactivity.output);
        List<Path> files = inactivity.dataFiles();
        assertEquals(1, files.size());
        assertTrue(finalized(files.get(0)));
        assertEquals(3, HostRun.rows(files.get(0)).size());
    }

    @Test
    void rollsAtATimeOfDay() {
        LocalTime next = LocalTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
        // Computes the milliseconds to the next whole minute. Adding a day and taking the
        // remainder keeps the wait positive when that minute falls past midnight, and 500 ms
        // leaves time for the roll. For example, at 10:15:42.300 the wait is 17700 + 500 = 18200
        // ms and atTime is "10:16".
        long wait = Duration.between(LocalTime.now(), next).plusDays(1).toMillis() % 86400000L + 500;
        String atTime = next.toString();
        HostRun run = HostRun.run(dir, List.of("atTime=" + atTime), T1, "I|S.T1|1|a", "COMMIT", "WAIT|" + wait);
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.log.contains("Files will be rolled at [" + atTime + "]"), run.log);
        assertEquals(1, run.dataFiles().size());
        assertTrue(finalized(run.dataFiles().get(0)));
    }

    @Test
    void rollsOnTruncateUnlessTurnedOff() throws IOException {
        // A failing finalize keeps the rolled file's state to be read.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("blocker"), "a file where the move directory should be");
        // The move target is a regular file, so finalizing the file rolled by the truncate fails.
        HostRun rolled = HostRun.run(dir.resolve("rolled"), List.of("finalizeAction=move",
                "movePathMappingTemplate=" + dir.resolve("blocker")), T1, "I|S.T1|1|a", "T|S.T1", "COMMIT", "WAIT|300");
        assertEquals(List.of("I;S.T1;2;1;a", "T;S.T1;3"), HostRun.rows(rolled.dataFiles().get(0)));
        Properties state = HostRun.state(rolled.files("state", ".state").get(0));
        assertEquals("false", state.getProperty("fw.active"));
        assertEquals("true", state.getProperty("fw.truncated"));
        assertEquals("1", state.getProperty("fw.cnttruncates"));

        // With rollOnTruncate=false, the insert after the truncate stays in the same file, giving
        // three rows.
        HostRun kept = HostRun.run(dir.resolve("kept"), List.of("rollOnTruncate=false"), T1,
                "I|S.T1|1|a", "T|S.T1", "I|S.T1|2|b", "COMMIT");
        assertEquals(0, kept.exitCode, kept.output);
        assertEquals(1, kept.dataFiles().size());
        assertEquals(3, HostRun.rows(kept.dataFiles().get(0)).size());
        assertEquals("false", HostRun.state(kept.files("state", ".state").get(0)).getProperty("fw.truncated"));
    }

    @Test
    void rollsOnMetadataChangeAndVersionsTheMetadata() {
        HostRun run = HostRun.run(dir.resolve("partitioned"), List.of(), T1, "I|S.T1|1|a", "COMMIT",
                "TABLE|S.T1|ID:key|NAME|CITY", "I|S.T1|2|b|x", "COMMIT", "TABLE|S.T1|ID:key|NAME|CITY|ZIP",
                "I|S.T1|3|c|y|z", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        assertEquals(3, files.size());
        assertTrue(finalized(files.get(0)));
        assertEquals(List.of("I;S.T1;5;2;b;x"), HostRun.rows(files.get(1)));
        // Each metadata version gets a numbered .tmd file, 0 to 2, and the state records the
        // latest version, 2.
        assertEquals(List.of("S.T1.0.tmd", "S.T1.1.tmd", "S.T1.2.tmd"),
                run.files("state", ".tmd").stream().map(p -> p.getFileName().toString()).toList());
        assertEquals("2", HostRun.state(run.files("state", ".state").get(0)).getProperty("fw.table.metadata.version"));

        HostRun interlaced = HostRun.run(dir.resolve("interlaced"), List.of("partitionByTable=false"), T1, T2,
                "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT", "TABLE|S.T2|ID:key|NAME|CITY", "I|S.T2|3|c|x", "COMMIT");
        assertEquals(0, interlaced.exitCode, interlaced.output);
        assertEquals(2, interlaced.dataFiles().size());
        assertEquals(2, HostRun.rows(interlaced.dataFiles().get(0)).size());
        assertEquals(List.of("I;S.T2;7;3;c;x"), HostRun.rows(interlaced.dataFiles().get(1)));
    }
}
