/*
 * Checks that a log-type event handler reports each data file before finalize, with its operation,
 * insert and delete counts, metadata version and change flag, by matching lines in the captured
 * log. It also checks that naming a handler without a type stops startup before any file is
 * written.
 */
package oracle.goldengate.handler.filewriter;

import static oracle.goldengate.handler.filewriter.FileWriterHandlerTest.T1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Event handlers run on each data file before it is finalized.
 */
class EventHandlerTest {
    @TempDir
    Path dir;

    @Test
    void eventHandlersSeeEachFileOnceInRollOrderBeforeDestroy() {
        // finalizeAction=delete removes the files, so only the log remains. The three files come
        // from the ROLL, the S.T1 metadata change and shutdown.
        HostRun run = HostRun.run(dir, List.of("eventHandler=EH", "gg.eventhandler.EH.type=log", "rollOnShutdown=true",
                "maxShutdownWaitPeriod=10s", "finalizeAction=delete"), T1, "I|S.T1|1|a", "COMMIT", "ROLL|0",
                "I|S.T1|2|b", "D|S.T1|1|a", "COMMIT", "TABLE|S.T1|ID:key|NAME|CITY", "I|S.T1|3|c|x", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        Matcher m = Pattern.compile("Event handler \\[EH \\(log\\)\\] data file \\[[^]]*/(S\\.T1_[^]]*)\\] operations \\[(\\d)\\]"
                + " inserts \\[(\\d)\\] updates \\[0\\] deletes \\[(\\d)\\] truncates \\[0\\] metadata version \\[(\\d)\\]"
                + " metadata changed \\[(\\w+)\\]").matcher(run.log);
        List<String> seen = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int last = 0;
        while (m.find()) {
            names.add(m.group(1));
            // Operations, inserts and deletes are packed as digits. For example, "211" is the
            // second file: 2 operations, 1 insert and 1 delete.
            seen.add(m.group(2) + m.group(3) + m.group(4) + " v" + m.group(5) + " " + m.group(6));
            last = m.end();
        }
        assertEquals(List.of("110 v0 false", "211 v0 false", "110 v1 true"), seen, run.log);
        // File names carry a timestamp, so when name order equals log order the files were
        // reported in the order they rolled.
        assertEquals(names.stream().sorted().toList(), names);
        // Every report appears before the handler's destroy message.
        assertTrue(last < run.log.indexOf("File Writer Handler - destroy."));
    }

    @Test
    void anEventHandlerWithoutATypeStopsInit() {
        HostRun run = HostRun.run(dir, List.of("eventHandler=EH,OTHER", "gg.eventhandler.EH.type=log"), T1, "I|S.T1|1|a", "COMMIT");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("GGException: The Event Handler Framework failed"), run.output);
        assertTrue(run.log.contains("[gg.eventhandler.OTHER.type]"), run.log);
        assertTrue(run.dataFiles().isEmpty());
    }
}
