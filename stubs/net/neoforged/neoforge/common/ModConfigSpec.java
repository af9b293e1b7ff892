// Stand-in for NeoForge's ModConfigSpec: reads and writes a flat "key = value" config file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

public final class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host side: a value missing, unreadable or out of range takes its default. */
    public void load(Path file) throws IOException {
        Properties stored = new Properties();
        // Read as java.util.Properties rather than TOML as in NeoForge, so only flat key = value
        // lines count and TOML sections are not understood.
        if (Files.exists(file)) stored.load(new StringReader(Files.readString(file)));
        StringBuilder text = new StringBuilder();
        for (ConfigValue<?> value : values) {
            value.set(stored.getProperty(value.key));
            text.append(value.comment).append(value.key).append(" = ").append(value.value);
            text.append("\n\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        loaded = true;
    }

    /** Host side: the world has closed. */
    public void unload() {
        loaded = false;
    }

    private static <N extends Comparable<N>> N inRange(N value, N min, N max) {
        if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
            throw new IllegalArgumentException(value + " is out of range");
        }
        return value;
    }

    public static class ConfigValue<T> {

        private String key;
        private String comment;
        private T defaultValue;
        private Function<String, T> parser;
        private ModConfigSpec spec;
        private T value;

        public T get() {
            if (!spec.loaded) {
                throw new IllegalStateException(key + " was read before the config was loaded");
            }
            return value;
        }

        private void set(String text) {
            try {
                value = text == null ? defaultValue : parser.apply(text.trim());
            } catch (IllegalArgumentException unreadableOrOutOfRange) {
                value = defaultValue;
            }
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {}

    public static final class IntValue extends ConfigValue<Integer> {}

    public static final class DoubleValue extends ConfigValue<Double> {}

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        /** The comment of the next entry. */
        public Builder comment(String... lines) {
            comment = "# " + String.join("\n# ", lines) + "\n";
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(), key, defaultValue, text -> {
                if (!text.matches("true|false")) throw new IllegalArgumentException(text);
                return Boolean.valueOf(text);
            });
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(), key, defaultValue,
                    text -> inRange(Integer.valueOf(text), min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(), key, defaultValue,
                    text -> inRange(Double.valueOf(text), min, max));
        }

        private <T, V extends ConfigValue<T>> V add(
                V value, String key, T defaultValue, Function<String, T> parser) {
            ConfigValue<T> entry = value;
            entry.key = key;
            entry.comment = comment;
            entry.defaultValue = defaultValue;
            entry.parser = parser;
            comment = "";
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }
}
