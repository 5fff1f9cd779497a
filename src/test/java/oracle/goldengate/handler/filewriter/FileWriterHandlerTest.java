/*
 * Drives the handler through HostRun with its default delimited text output. It checks startup
 * failures on bad configuration, per-table and interlaced files, key-changing updates, the ROLL
 * action with its status report, and how an open or finalize failure turns into an ABEND at a
 * later input line. HostRun.rows drops the timestamp field, so each expected row reads
 * code;table;input line;values, where the input line is one-based.
 */
package oracle.goldengate.handler.filewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Loading, text output, interlacing, key-changing updates, host callbacks and failure.
 */
class FileWriterHandlerTest {
    static final String T1 = "TABLE|S.T1|ID:key|NAME";
    static final String T2 = "TABLE|S.T2|ID:key|NAME";

    @TempDir
    Path dir;

    @Test
    void initStopsOnConfigurationErrors() {
        // Each case pairs comma-separated settings with text the error output must contain. A
        // leading "!" drops one of HostRun's defaults.
        String[][] cases = {
            {"!pathMappingTemplate", "pathMappingTemplate"},
            {"!stateFileDirectory", "stateFileDirectory"},
            {"finalizeAction=archive", "[archive] is not valid"},
            {"format=avro_row_ocf,partitionByTable=false", "partitionByTable"},
        };
        for (String[] c : cases) {
            // Each case gets its own directory, named after the expected text with non-word
            // characters removed, so no run sees another's files. For example, "[archive] is not
            // valid" becomes archiveisnotvalid.
            HostRun run = HostRun.run(dir.resolve(c[1].replaceAll("\\W", "")), List.of(c[0].split(",")), T1, "I|S.T1|1|a", "COMMIT");
            assertEquals(1, run.exitCode, c[0]);
            assertTrue(run.output.contains("ConfigException") && run.output.contains(c[1]), run.output);
            assertTrue(run.dataFiles().isEmpty());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"op", "tx"})
    void writesEachTablesRowsIntoItsOwnFileAndCheckpointsEachCommit(String mode) {
        HostRun run = HostRun.run(dir, List.of("mode=" + mode, "bufferSize=16", "sync=false"), T1, T2,
                "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT", "U|S.T1|1|a|>|1|c", "D|S.T2|2|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Commit: CHKPT checkpoint [line 4]\nCommit: CHKPT checkpoint [line 7]"), run.output);
        List<Path> files = run.dataFiles();
        assertEquals(2, files.size());
        // The name ends in .txt from the default name template and .tmp from the active suffix,
        // since the file was never finalized.
        assertTrue(files.get(0).getParent().endsWith("data") && files.get(0).toString().endsWith(".txt.tmp"));
        assertEquals(List.of("I;S.T1;3;1;a", "U;S.T1;6;1;c"), HostRun.rows(files.get(0)));
        assertEquals(List.of("I;S.T2;4;2;b", "D;S.T2;7;2;b"), HostRun.rows(files.get(1)));
        // Without rollOnShutdown the files stay open, their state flushed up to the last commit.
        for (Path state : run.files("state", ".state")) {
            Properties p = HostRun.state(state);
            assertEquals("true", p.getProperty("fw.active"));
            // fw.datafilename holds the name without the active suffix, so .tmp is added to find
            // the file on disk.
            assertEquals(run.dir.resolve("data").resolve(p.getProperty("fw.datafilename") + ".tmp").toFile().length(),
                    Long.parseLong(p.getProperty("fw.offset")));
        }
    }

    @Test
    void interlacesAllTablesInOneFile() {
        HostRun run = HostRun.run(dir, List.of("partitionByTable=false", "rollOnShutdown=true"), T1, T2,
                "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT", "D|S.T1|1|a", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        assertEquals(1, files.size());
        assertFalse(files.get(0).toString().endsWith(".tmp"));
        assertEquals(List.of("I;S.T1;3;1;a", "I;S.T2;4;2;b", "D;S.T1;6;1;a"), HostRun.rows(files.get(0)));
    }

    @Test
    void keyChangingUpdateIsWrittenAndCountedAsDeleteAndInsert() {
        HostRun run = HostRun.run(dir, List.of(), T1, "I|S.T1|1|a", "U|S.T1|1|a|>|9|a", "U|S.T1|9|a|>|9|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        assertEquals(List.of("I;S.T1;2;1;a", "D;S.T1;3;1;a", "I;S.T1;3;9;a", "U;S.T1;4;9;b"), HostRun.rows(run.dataFiles().get(0)));
        Properties state = HostRun.state(run.files("state", ".state").get(0));
        assertEquals("2", state.getProperty("fw.cntinserts"));
        assertEquals("1", state.getProperty("fw.cntdeletes"));
        assertEquals("1", state.getProperty("fw.cntupdates"));
        assertEquals("4", state.getProperty("fw.cntoperations"));
    }

    @Test
    void rollActionRollsEveryFileAndReportStatusCountsTheGain() throws ParseException {
        long began = System.currentTimeMillis();
        // The total comes from a static counter that earlier runs in the same JVM may already have
        // raised, so the test measures from this baseline.
        long finalizedBefore = FileWriterStatsReporter.getTotalOpCount().get();
        HostRun run = HostRun.run(dir, List.of(), T1, T2, "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT", "ROLL|5",
                "I|S.T1|3|c", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        assertEquals(3, files.size());
        // In name order, the first S.T1 file and the S.T2 file were finalized by the roll, while
        // the second S.T1 file, holding row 3, is still active.
        assertEquals(List.of(false, true, false), files.stream().map(f -> f.toString().endsWith(".tmp")).toList());
        Matcher report = Pattern.compile("File Writer finalized (\\d+) records \\(rate: \\d+\\) \\(start time: (.+)\\)"
                + " \\(end time: (.+)\\)\\.").matcher(run.output);
        assertTrue(report.find(), run.output);
        // The expected count is the baseline, plus the 2 rows in the files the roll finalized,
        // plus the 5 given on the ROLL line.
        assertEquals(finalizedBefore + 2 + 5, Long.parseLong(report.group(1)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long start = format.parse(report.group(2)).getTime();
        long end = format.parse(report.group(3)).getTime();
        assertTrue(start <= end && end >= began && end <= System.currentTimeMillis(), report.group());
    }

    @Test
    void afterAFailedFinalizeLaterCommitsAndTheFinalFlushAbend() throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("blocker"), "a file where the move directory should be");
        List<String> settings = List.of("finalizeAction=move", "movePathMappingTemplate=" + dir.resolve("blocker").resolve("moved"));
        // blocker is a regular file, so the move directory cannot be created under it and the
        // rolled file cannot be finalized.
        HostRun commit = HostRun.run(dir.resolve("commit"), settings, T1, "I|S.T1|1|a", "COMMIT", "ROLL|0", "WAIT|500",
                "I|S.T1|2|b", "COMMIT");
        assertEquals(1, commit.exitCode);
        assertTrue(commit.output.endsWith("Line 7: ABEND\n"), commit.output);
        HostRun flush = HostRun.run(dir.resolve("flush"), settings, T1, "I|S.T1|1|a", "COMMIT", "ROLL|0", "WAIT|500");
        assertEquals(1, flush.exitCode);
        assertTrue(flush.output.endsWith("Flush: ABEND\n"), flush.output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"delimitedtext", "avro_row_ocf"})
    void aDataFileThatCannotBeOpenedAbendsBeforeAnyWrite(String format) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("blocker"), "a file where the data directory should be");
        HostRun run = HostRun.run(dir, List.of("format=" + format, "pathMappingTemplate=" + dir.resolve("blocker").resolve("data")),
                T1, "I|S.T1|1|a", "COMMIT");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.endsWith("Line 3: ABEND\n"), run.output);
        assertTrue(run.log.contains("An exception occurred opening the data file"), run.log);
        assertFalse(run.log.contains("Avro writer") || run.log.contains("An exception occurred writing"), run.log);
    }
}
