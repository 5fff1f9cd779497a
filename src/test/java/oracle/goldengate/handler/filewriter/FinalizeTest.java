/*
 * Runs the handler through HostRun on a small S.T1 transaction and checks what becomes of data
 * files and state at finalize, shutdown and restart. It covers the finalize actions, the control
 * file, the owner file that locks a group, the byte order mark, and recovery of active or rolled
 * files left by an earlier run. GROUPNAME is a system property seen by every later test in the
 * JVM, so clearGroup removes it after each test.
 */
package oracle.goldengate.handler.filewriter;

import static oracle.goldengate.handler.filewriter.FileWriterHandlerTest.T1;
import static oracle.goldengate.handler.filewriter.FileWriterHandlerTest.T2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finalize actions, control and owner files, byte order mark, shutdown and restart.
 */
class FinalizeTest {
    /**
     * Two inserts and one delete in one transaction, so a finished file holds 3 rows and the
     * rename template gives S.T1_2_1.txt.
     */
    static final String[] ROWS = {T1, "I|S.T1|1|a", "I|S.T1|2|b", "D|S.T1|1|a", "COMMIT"};

    @TempDir
    Path dir;

    @AfterEach
    void clearGroup() {
        System.clearProperty("GROUPNAME");
    }

    @Test
    void finalizeActionsTakeTheFileToItsPlaceAndDropItsState() {
        String moved = dir.resolve("moved").resolve("${fullyQualifiedTableName}").toString();
        String renamed = "${fullyQualifiedTableName}_${insertCount}_${deleteCount}.txt";
        // Each case gives the action, the directory that must hold the single finished .txt file
        // relative to the run directory (null when none may remain), and a pattern for that file's
        // name.
        Object[][] cases = {
            {"none", "data", "S\\.T1_[-_0-9.]+\\.txt"},
            {"delete", null, null},
            {"move", "moved/S.T1", "S\\.T1_[-_0-9.]+\\.txt"},
            {"rename", "data", "S\\.T1_2_1\\.txt"},
            {"move-rename", "moved/S.T1", "S\\.T1_2_1\\.txt"},
        };
        for (Object[] c : cases) {
            // Each action runs in its own subdirectory, and the move template is rebased there by
            // replacing the test directory prefix.
            HostRun run = HostRun.run(dir.resolve((String) c[0]), List.of("finalizeAction=" + c[0], "rollOnShutdown=true",
                    "movePathMappingTemplate=" + moved.replace(dir.toString(), dir.resolve((String) c[0]).toString()),
                    "fileRenameMappingTemplate=" + renamed), ROWS);
            assertEquals(0, run.exitCode, run.output);
            // The search covers the whole run directory, so a .txt file left anywhere would be
            // counted.
            List<Path> files = run.files("", ".txt");
            if (c[1] == null) {
                assertTrue(files.isEmpty(), files.toString());
            } else {
                assertEquals(1, files.size(), c[0] + " " + files);
                assertEquals(run.dir.resolve((String) c[1]), files.get(0).getParent());
                assertTrue(files.get(0).getFileName().toString().matches((String) c[2]), files.toString());
                assertEquals(3, HostRun.rows(files.get(0)).size());
            }
            assertTrue(run.files("state", ".state").isEmpty());
        }
    }

    @Test
    void controlFileListsEachFinalizedFileWithTheDelimiter() throws IOException {
        System.setProperty("GROUPNAME", "CTL");
        // The CDATA wrapper keeps the spaces, making the delimiter the three characters " , ".
        HostRun run = HostRun.run(dir, List.of("createControlFile=true", "controlFileDirectory=" + dir.resolve("ctl"),
                "controlFileDelimiter=CDATA[ , ]", "rollOnShutdown=true"), T1, T2, "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        String control = Files.readString(dir.resolve("ctl").resolve("CTL.control"));
        List<Path> files = run.dataFiles();
        assertEquals(2, files.size());
        for (Path file : files) {
            assertTrue(control.contains(file + " , "), control);
        }
        // The file holds exactly each path followed by the delimiter: two paths plus 2 × 3
        // characters.
        assertEquals(files.get(0).toString().length() + files.get(1).toString().length() + 6, control.length());
    }

    @Test
    void ownerFileRefusesASecondStartOfTheGroupUntilDestroy() throws Exception {
        System.setProperty("GROUPNAME", "OWNERTEST");
        // The owner file is named after GROUPNAME and created relative to the working directory.
        Path owner = Path.of("./OWNERTEST.owner");
        CompletableFuture<HostRun> first = CompletableFuture.supplyAsync(() -> HostRun.run(dir.resolve("first"),
                List.of("createOwnerFile=true"), T1, "I|S.T1|1|a", "COMMIT", "WAIT|1500"));
        // Polls every 20 ms, for at most 100 tries (about 2 s), until the first run, held open by
        // its 1.5 s WAIT, has created the owner file.
        for (int i = 0; i < 100 && !Files.exists(owner); i++) {
            Thread.sleep(20);
        }
        HostRun second = HostRun.run(dir.resolve("second"), List.of("createOwnerFile=true"), T1, "I|S.T1|1|a", "COMMIT");
        assertEquals(1, second.exitCode);
        assertTrue(second.output.contains("owner file [./OWNERTEST.owner]"), second.output);
        assertEquals(0, first.get().exitCode, first.get().output);
        assertFalse(Files.exists(owner));
    }

    @Test
    void byteOrderMarkStartsEveryDataFileAndCountsInTheOffset() throws IOException {
        HostRun run = HostRun.run(dir, List.of("bom=EFBBBF"), T1, T2, "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        for (Path file : run.dataFiles()) {
            assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(Files.readAllBytes(file), 3));
        }
        for (Path state : run.files("state", ".state")) {
            String name = HostRun.state(state).getProperty("fw.datafilename");
            // fw.offset includes the three mark bytes, so it equals the full file size.
            assertEquals(Files.size(dir.resolve("data").resolve(name + ".tmp")),
                    Long.parseLong(HostRun.state(state).getProperty("fw.offset")));
        }
    }

    @Test
    void rollOnShutdownFinalizesEveryOpenFile() {
        HostRun run = HostRun.run(dir, List.of("rollOnShutdown=true", "maxShutdownWaitPeriod=10s"), T1, T2,
                "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        assertEquals(2, run.dataFiles().size());
        assertTrue(run.dataFiles().stream().allMatch(RollTest::finalized));
        assertTrue(run.files("state", ".state").isEmpty());
    }

    @Test
    void restartWritesOnIntoTheActiveFileCutBackToItsLastFlush() throws IOException {
        HostRun first = HostRun.run(dir, List.of(), T1, "I|S.T1|1|a", "COMMIT");
        assertEquals(0, first.exitCode, first.output);
        // Appended bytes play the part of writes after the last flush. The restart must cut them
        // off at the saved offset before writing on.
        Files.writeString(first.dataFiles().get(0), "bytes written after the last flush", StandardOpenOption.APPEND);
        HostRun second = HostRun.run(dir, List.of("rollOnShutdown=true"), T1, "I|S.T1|2|b", "COMMIT");
        assertEquals(0, second.exitCode, second.output);
        assertEquals(1, second.dataFiles().size());
        assertTrue(RollTest.finalized(second.dataFiles().get(0)));
        assertEquals(List.of("I;S.T1;2;1;a", "I;S.T1;2;2;b"), HostRun.rows(second.dataFiles().get(0)));
    }

    @Test
    void restartFinalizesARolledFileLeftBehind() throws IOException {
        Files.createDirectories(dir);
        Path moved = dir.resolve("moved");
        Files.writeString(moved, "a file where the move directory should be");
        List<String> settings = List.of("finalizeAction=move", "movePathMappingTemplate=" + moved);
        // moved is a regular file, so the move fails, the run exits with 1 and the rolled file
        // keeps its state.
        assertEquals(1, HostRun.run(dir, settings, T1, "I|S.T1|1|a", "COMMIT", "ROLL|0", "WAIT|300").exitCode);
        Files.delete(moved);
        // With the blocker gone, a run with no input finalizes the leftover rolled file into moved
        // and removes its state.
        HostRun restart = HostRun.run(dir, settings);
        assertEquals(0, restart.exitCode, restart.output);
        assertEquals(1, restart.files("moved", ".txt").size());
        assertTrue(restart.files("state", ".state").isEmpty());
    }

    @Test
    void startWithoutStatePurgesTableMetadata() {
        HostRun first = HostRun.run(dir, List.of("rollOnShutdown=true"), T1, "I|S.T1|1|a", "COMMIT");
        assertEquals(1, first.files("state", ".tmd").size());
        HostRun second = HostRun.run(dir, List.of("rollOnShutdown=true"));
        assertEquals(0, second.exitCode, second.output);
        // The second run, started with no state file, deletes the table metadata file the first
        // run left.
        assertTrue(second.files("state", ".tmd").isEmpty());
    }
}
