/*
 * Holds one track's id, name, url and lyrics in final fields set once by the constructor. Being
 * Serializable lets a list of these travel as an intent extra, as the tests pass it to
 * PlayerService under "SONGS".
 */
package com.brisania.mystyle.waktukaca.russia.timati;

import java.io.Serializable;

/**
 * One track of the list that a start intent hands to PlayerService under "SONGS".
 */
public class ItemListTrack implements Serializable {
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
