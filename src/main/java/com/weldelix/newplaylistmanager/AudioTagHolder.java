package com.weldelix.newplaylistmanager;

/**
 * Each holder builds its own AudioFileFilter at construction and keeps no other state.
 */
public class AudioTagHolder {
    private AudioFileFilter tagHelper = new AudioFileFilter();

    public AudioTagHolder() {}

}
