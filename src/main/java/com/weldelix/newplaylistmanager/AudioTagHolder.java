package com.weldelix.newplaylistmanager;

/**
 * Each holder builds its own MediaStoreHelper at construction and keeps no other state.
 */
public class AudioTagHolder {
    private MediaStoreHelper tagHelper = new MediaStoreHelper();

    public AudioTagHolder() {}

}
