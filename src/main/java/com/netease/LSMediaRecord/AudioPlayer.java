/*
 * Plays one audio source through an Android MediaPlayer on the music stream, optionally looping,
 * and reports the end of playback through CompletionListener. startPlayback builds a fresh player,
 * asks it to prepare in the background and attaches listeners; sound only starts later, in the
 * prepared callback. The retrying flag is shared between the error listener and the prepared
 * callback and limits recovery to one rebuild per run of failures.
 */
package com.netease.LSMediaRecord;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer {
    MediaPlayer mediaPlayer;
    private String dataSource;
    private boolean looping;
    /**
     * Set by the error listener just before it rebuilds the player, and cleared by a successful
     * prepare, so a later failure may rebuild again.
     */
    private boolean retrying;
    CompletionListener completionListener;

    public interface CompletionListener {
        void onCompletion();
    }

    public AudioPlayer(String dataSource, boolean looping) {
        this.dataSource = dataSource;
        this.looping = looping;
    }

    /**
     * Returns true once preparation has been requested, not when sound is heard; returns false for
     * a null source or when setup throws, in which case the new player is released and the field
     * is left null.
     */
    public final boolean startPlayback() {
        if (dataSource == null)
            return false;

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public final void onPrepared(MediaPlayer mediaPlayer) {
                    retrying = false;
                    AudioPlayer.this.mediaPlayer.start();
                }
            });

            mediaPlayer.setLooping(looping);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    if (AudioPlayer.this.completionListener != null) {
                        AudioPlayer.this.completionListener.onCompletion();
                    }
                }
            });

            // On error, a playing player rewinds to the start. Otherwise the failed player is
            // released and a new one is built, once: a second failure in a row ends the music.
            // Returning false lets the completion listener fire too.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Checks the current field, which can differ from the player passed to this
                    // callback once a rebuild has replaced it.
                    if (AudioPlayer.this.mediaPlayer != null && AudioPlayer.this.mediaPlayer.isPlaying()) {
                        AudioPlayer.this.mediaPlayer.seekTo(0);
                    }
                    else {
                        mediaPlayer.release();
                        AudioPlayer.this.mediaPlayer = null;
                        if (!retrying) {
                            retrying = true;
                            // The recursive call assigns a new player to the field and registers
                            // these listeners on it again.
                            AudioPlayer.this.startPlayback();
                        }
                    }

                    return false;
                }
            });

            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;

            return false;
        }
    }
}
