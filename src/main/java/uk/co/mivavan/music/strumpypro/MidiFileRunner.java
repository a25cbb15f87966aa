package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.view.View;

/**
 * Plays a MIDI file through MediaPlayer on its own thread. While it plays, the host's
 * updatePlaybackPosition gets the position in milliseconds on the UI thread (0 first, -1 when
 * playback ends), and on completion the host's onCompletion gets the player. A null host gets no
 * callbacks.
 */
public class MidiFileRunner implements Runnable, OnCompletionListener {

    private static final String TAG = "MidiFileRunner";
    private static final long POLL_MILLIS = 100;

    private final String filePath;
    private final Activity host;
    private MediaPlayer mediaPlayer = null;
    private volatile boolean playing = false;
    private boolean stopped = false;

    /**
     * The view is not used: callers pass findViewById of a layout id, which is null.
     */
    public MidiFileRunner(String filePath, Activity host, View view) {
        this.filePath = filePath;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                if (stopped)
                    return;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playing = true;
            }
            postPosition(0);
            while (true) {
                Thread.sleep(POLL_MILLIS);
                int position;
                synchronized (this) {
                    if (!playing)
                        break;
                    position = mediaPlayer.getCurrentPosition();
                }
                postPosition(position);
            }
        } catch (Exception e) {
            Log.e(TAG, "Playback of " + filePath + " failed", e);
            releaseMediaPlayer();
        }
        postPosition(-1);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (this) {
            playing = false;
        }
        if (host instanceof OnCompletionListener)
            ((OnCompletionListener) host).onCompletion(mp);
        releaseMediaPlayer();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Stops at once without calling the host's onCompletion.
     */
    public synchronized void stopPlayer() {
        stopped = true;
        if (mediaPlayer != null && playing) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.i(TAG, "Player already stopped");
            }
        }
        releaseMediaPlayer();
    }

    public synchronized void releaseMediaPlayer() {
        playing = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                Log.i(TAG, "Player already released");
            }
            mediaPlayer = null;
        }
    }

    private void postPosition(final int position) {
        if (host == null)
            return;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (host instanceof ManageTrackListActivity)
                    ((ManageTrackListActivity) host).updatePlaybackPosition(position);
                else if (host instanceof ConfigEditorActivity)
                    ((ConfigEditorActivity) host).updatePlaybackPosition(position);
            }
        });
    }
}
