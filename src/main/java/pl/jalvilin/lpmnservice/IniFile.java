/*
 * Parses the whole file once, in the constructor, into a map of sections, each mapping keys to
 * values. Lines before any header go into a section stored under an empty name. Lookups return a
 * default supplied by the caller when the section or key is missing.
 */
package pl.jalvilin.lpmnservice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ini file of [section] headers and key=value lines.
 */
public class IniFile {

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public IniFile(String path) throws IOException {
        Map<String, String> section = new HashMap<>();
        sections.put("", section);
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A repeated header reopens the same section, so its keys merge and later
                    // values replace earlier ones.
                    section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new HashMap<>());
                } else if (line.indexOf('=') > 0) {
                    int i = line.indexOf('=');
                    section.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        }
    }

    public String getString(String section, String key, String defaultvalue) {
        Map<String, String> values = sections.get(section);
        if (values == null || !values.containsKey(key)) {
            return defaultvalue;
        }
        return values.get(key);
    }

    public int getInt(String section, String key, int defaultvalue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultvalue;
        }
        // A present but non-numeric value throws NumberFormatException instead of returning the
        // default.
        return Integer.parseInt(value);
    }
}
