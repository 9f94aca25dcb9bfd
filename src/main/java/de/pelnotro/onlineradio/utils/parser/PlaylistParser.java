package de.pelnotro.onlineradio.utils.parser;

import java.util.List;

/**
 * Parses a Playlist and provides the extracted stream-urls
 */
public interface PlaylistParser {

    /**
     * Stream URLs the implementation extracted from its playlist.
     */
    public List<String> getUrls();
}
