package de.pelnotro.onlineradio.utils.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an M3U playlist. Every line that is neither blank nor a comment ("#", which includes the
 * extended M3U tags) is a stream URL, kept in file order.
 */
public class M3uParser implements PlaylistParser {

    private final List<String> mUrls = new ArrayList<>();

    public M3uParser(File file) throws FileNotFoundException {
        for (String line : readLines(file)) {
            if (line.length() > 0 && !line.startsWith("#")) {
                mUrls.add(line);
            }
        }
    }

    /**
     * The file's lines, trimmed and without a byte-order mark, read at once. A read error keeps
     * the lines read before it.
     */
    static List<String> readLines(File file) throws FileNotFoundException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), Charset.forName("UTF-8")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.replace("\uFEFF", "").trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return lines;
    }

    @Override
    public List<String> getUrls() {
        return mUrls;
    }
}
