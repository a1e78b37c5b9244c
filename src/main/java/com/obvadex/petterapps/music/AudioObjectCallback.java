package com.obvadex.petterapps.music;

/**
 * Receives the tags a track-info lookup found, or AudioInfo.empty().
 */
interface AudioObjectCallback {
    void onAudioObject(AudioInfo audioInfo);
}
