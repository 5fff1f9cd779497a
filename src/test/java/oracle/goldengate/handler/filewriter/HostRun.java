package oracle.goldengate.handler.filewriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.goldengate.datasource.HostRunner;

/**
 * Runs the stand-in host on a handler configuration and input written into a directory, and
 * reads what the handler left there.
 */
final class HostRun {
    final Path dir;
    final int exitCode;
    final String output;
    final String log;

    private HostRun(Path dir, int exitCode, String output, String log) {
        this.dir = dir;
        this.exitCode = exitCode;
        this.output = output;
        this.log = log;
    }

    /**
     * @param dir Where the data (dir/data) and state (dir/state) go.
     * @param settings Handler properties as "prop=value"; "!prop" removes a default one.
     * @param input The input lines.
     */
    static HostRun run(Path dir, List<String> settings, String... input) {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("type", FileWriterHandlerFactory.class.getName());
        props.put("pathMappingTemplate", dir.resolve("data").toString());
        props.put("stateFileDirectory", dir.resolve("state").toString());
        props.put("fileNameMappingTemplate", "${fullyQualifiedTableName}_${currentTimestamp}.txt");
        props.put("fileWriteActiveSuffix", ".tmp");
        for (String setting : settings) {
            if (setting.startsWith("!")) {
                props.remove(setting.substring(1));
            } else {
                props.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
        }
        StringBuilder text = new StringBuilder("gg.handlerlist=fw\n");
        props.forEach((key, value) -> text.append(key.startsWith("gg.") ? key : "gg.handler.fw." + key)
                .append('=').append(value).append('\n'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("fw.properties"), text);
            Files.write(dir.resolve("input.lines"), Arrays.asList(input));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            int exitCode = HostRunner.run(dir.resolve("fw.properties").toString(), dir.resolve("input.lines").toString(),
                    new PrintStream(out, true, StandardCharsets.UTF_8));
            return new HostRun(dir, exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.setErr(stderr);
        }
    }

    /** @return The files under the directory, sorted by name (a timestamp in the name sorts by time). */
    List<Path> files(String sub, String ending) {
        Path root = dir.resolve(sub);
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(ending))
                    .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return The data files, sorted by name. */
    List<Path> dataFiles() {
        return files("data", "");
    }

    /** @return The records of a text data file without their timestamps: "code;table;pos;values". */
    static List<String> rows(Path file) {
        try {
            return Files.readAllLines(file).stream().map(line -> line.replaceFirst("^([^;]*;[^;]*;)[^;]*;", "$1"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return The one state file's properties. */
    static Properties state(Path stateFile) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(stateFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
