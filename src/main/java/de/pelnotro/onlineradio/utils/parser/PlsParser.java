package de.pelnotro.onlineradio.utils.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses a PLS playlist. Its stream URLs are the values of the FileN entries, ordered by N.
 */
public class PlsParser implements PlaylistParser {

    private final List<String> mUrls = new ArrayList<>();

    public PlsParser(File file) throws FileNotFoundException {
        Map<Integer, String> entries = new TreeMap<>();
        for (String line : M3uParser.readLines(file)) {
            int equals = line.indexOf('=');
            // Keys are compared case-insensitively: "File1", "file1" and "FILE1" all count.
            if (equals > 4 && line.substring(0, 4).equalsIgnoreCase("file")) {
                String value = line.substring(equals + 1).trim();
                try {
                    int index = Integer.parseInt(line.substring(4, equals).trim());
                    if (value.length() > 0 && !entries.containsKey(index)) {
                        entries.put(index, value);
                    }
                } catch (NumberFormatException e) {
                    // not a FileN entry
                }
            }
        }
        mUrls.addAll(entries.values());
    }

    @Override
    public List<String> getUrls() {
        return mUrls;
    }
}
