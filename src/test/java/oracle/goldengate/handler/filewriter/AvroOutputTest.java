/*
 * Runs the file writer through HostRun with the Avro container formats and reads each output file
 * back with Avro's generic reader to check its records, codec metadata, saved offset, restart
 * behaviour and LOB side files. The helpers read, fields and image reduce a file to a comma-joined
 * string with one value per record, so each test compares plain strings in record order.
 * HostRun.dataFiles sorts by name, which puts S.T1 before S.T2 and, within one table, earlier
 * files first.
 */
package oracle.goldengate.handler.filewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Avro object container file output and large LOBs.
 */
class AvroOutputTest {
    static final String T1 = "TABLE|S.T1|ID:key|NAME";

    @TempDir
    Path dir;

    /**
     * Loads every record of one container file into memory. The checked IOException is wrapped so
     * the method can be called inside lambdas.
     */
    static List<GenericRecord> read(Path file) {
        List<GenericRecord> records = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file.toFile(), new GenericDatumReader<>())) {
            reader.forEach(records::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return records;
    }

    /**
     * Each call opens and reads the file again. For example, two records with NAME a and b give
     * "a,b".
     */
    static String fields(Path file, Function<GenericRecord, String> field) {
        return read(file).stream().map(field).collect(Collectors.joining(","));
    }

    /**
     * In the operation format the before and after images are nested records, and an absent image
     * is null. The missing image shows as "-": an insert gives "-" before its after NAME, and a
     * delete gives "-" after its before NAME.
     */
    static String image(GenericRecord rec, String image) {
        return rec.get(image) == null ? "-" : String.valueOf(((GenericRecord) rec.get(image)).get("NAME"));
    }

    @ParameterizedTest
    @CsvSource({"avro_row_ocf,op", "avro_row_ocf,tx", "avro_op_ocf,op", "avro_op_ocf,tx"})
    void writesOneReadableContainerFileATable(String format, String mode) {
        HostRun run = HostRun.run(dir, List.of("format=" + format, "mode=" + mode, "rollOnShutdown=true"), T1,
                "TABLE|S.T2|ID:key|NAME", "I|S.T1|1|a", "I|S.T2|2|b", "COMMIT", "U|S.T1|1|a|>|1|c", "D|S.T2|2|b",
                "I|S.T1|3|d", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        assertEquals(2, files.size());
        assertTrue(files.stream().allMatch(RollTest::finalized));
        assertEquals("I,U,I", fields(files.get(0), r -> r.get("op_type") + ""));
        assertEquals("S.T1,S.T1,S.T1", fields(files.get(0), r -> r.get("table") + ""));
        assertEquals("I,D", fields(files.get(1), r -> r.get("op_type") + ""));
        if (format.equals("avro_row_ocf")) {
            // The row format holds a single image, so the update shows its new NAME c and the S.T2
            // delete still shows b.
            assertEquals("a,c,d", fields(files.get(0), r -> r.get("NAME") + ""));
            assertEquals("b,b", fields(files.get(1), r -> r.get("NAME") + ""));
        } else {
            // Each record reads as before followed by after. For S.T1 that is insert -a, update
            // ac, insert -d; for S.T2 it is insert -b, delete b-.
            assertEquals("-a,ac,-d", fields(files.get(0), r -> image(r, "before") + image(r, "after")));
            assertEquals("-b,b-", fields(files.get(1), r -> image(r, "before") + image(r, "after")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"null", "deflate", "snappy", "bzip2", "xz", "zstandard"})
    void everyAvroCodecWritesAReadableFile(String codec) throws IOException {
        HostRun run = HostRun.run(dir, List.of("format=avro_row_ocf", "avroCodec=" + codec, "rollOnShutdown=true"), T1,
                "I|S.T1|1|a", "I|S.T1|2|b", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        Path file = run.dataFiles().get(0);
        assertEquals("a,b", fields(file, r -> r.get("NAME") + ""));
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file.toFile(), new GenericDatumReader<>())) {
            // The file's avro.codec metadata holds the configured name, "null" included.
            assertEquals(codec, reader.getMetaString("avro.codec"));
        }
    }

    @Test
    void deferredFlushLeavesTheOffsetAtTheLastRecord() throws IOException {
        HostRun run = HostRun.run(dir, List.of("format=avro_row_ocf", "deferAvroFlush=true"), T1,
                "I|S.T1|1|a", "I|S.T1|2|b", "COMMIT", "I|S.T1|3|c", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        Path file = run.dataFiles().get(0);
        assertEquals("a,b,c", fields(file, r -> r.get("NAME") + ""));
        // No rollOnShutdown, so the file is still active when the run ends. Even with deferred
        // flushing, fw.offset equals the file's full size, past the third record.
        assertEquals(Files.size(file), Long.parseLong(HostRun.state(run.files("state", ".state").get(0)).getProperty("fw.offset")));
    }

    @Test
    void restartAppendsToTheActiveFileAndRollsItWhenTheSchemaChanged() {
        List<String> settings = List.of("format=avro_row_ocf", "avroCodec=deflate");
        assertEquals(0, HostRun.run(dir, settings, T1, "I|S.T1|1|a", "COMMIT").exitCode);
        // A second run with the same settings and directory appends to the still-active file from
        // the first run: there is still one file, now holding a then b.
        HostRun second = HostRun.run(dir, settings, T1, "I|S.T1|2|b", "COMMIT");
        assertEquals(0, second.exitCode, second.output);
        assertEquals(1, second.dataFiles().size());
        assertEquals("a,b", fields(second.dataFiles().get(0), r -> r.get("NAME") + ""));

        // Adding CITY changes the schema. The active file is finalized with a and b, and the new
        // row starts a second file that has a CITY field.
        HostRun changed = HostRun.run(dir, settings, "TABLE|S.T1|ID:key|NAME|CITY", "I|S.T1|3|c|x", "COMMIT");
        assertEquals(0, changed.exitCode, changed.output);
        List<Path> files = changed.dataFiles();
        assertEquals(2, files.size());
        assertTrue(RollTest.finalized(files.get(0)));
        assertEquals("a,b", fields(files.get(0), r -> r.get("NAME") + ""));
        assertEquals("x", fields(files.get(1), r -> r.get("CITY") + ""));
    }

    @Test
    void largeLobsGoToTheirOwnFilesAndAreRemovedAtFinalize() {
        List<String> settings = List.of("format=avro_row_ocf", "handleLargeLob=true", "maxInlineLobSize=10",
                "pathMappingTemplate=" + dir.resolve("data").resolve("${fullyQualifiedTableName}"));
        // Row 1 has a 5-character NOTE and a 10-byte DATA; row 2 has a 13-character NOTE and a
        // 1-byte DATA. The checks below show that a 10-byte value already leaves the row, while
        // the 5- and 1-byte values stay inline.
        HostRun run = HostRun.run(dir, settings, "TABLE|S.T1|ID:key|NOTE|DATA:binary",
                "I|S.T1|1|short|0123456789", "I|S.T1|2|a longer note|x", "COMMIT");
        assertEquals(0, run.exitCode, run.output);
        List<Path> files = run.dataFiles();
        // dataFiles walks subdirectories, so it counts the row file plus one LOB file each for row
        // 1's DATA and row 2's NOTE.
        assertEquals(3, files.size(), files.toString());
        Path data = files.stream().filter(f -> f.toString().endsWith(".tmp")).findFirst().orElseThrow();
        List<GenericRecord> records = read(data);
        assertEquals("short", records.get(0).get("NOTE").toString());
        assertNull(records.get(0).get("DATA"));
        assertNull(records.get(1).get("NOTE"));
        assertEquals("x", StandardCharsets.UTF_8.decode((ByteBuffer) records.get(1).get("DATA")).toString());
        String uuid = HostRun.state(run.files("state", ".state").get(0)).getProperty("fw.uuid");
        // LOB files sit beside the row file. The path is a directory named by the state's fw.uuid,
        // then the table, then the column, and each file is named by its key value plus .avro.
        Path lobs = data.getParent().resolve(uuid).resolve("S.T1");
        GenericRecord lob = read(lobs.resolve("DATA").resolve("1.avro")).get(0);
        assertEquals("1", lob.get("ID").toString());
        assertEquals("0123456789", StandardCharsets.UTF_8.decode((ByteBuffer) lob.get("DATA")).toString());
        assertEquals("a longer note", read(lobs.resolve("NOTE").resolve("2.avro")).get(0).get("NOTE").toString());

        // A run whose only input is a ROLL line finalizes the active file from its saved state,
        // and finalizing deletes the uuid directory with its LOB files.
        assertEquals(0, HostRun.run(dir, settings, "ROLL|0").exitCode);
        assertFalse(Files.exists(data.getParent().resolve(uuid)));
    }
}
