// Stand-in for the buihha audiorecorder's Mp3Recorder (com.buihha.audiorecorder), which no registry
// serves. No MP3 encoder is served either, so this records AAC (MPEG-4 audio) into the file it is
// given, whatever its name ends in; Android's MediaPlayer plays it. Every 100 ms it reports the
// loudest sample since the last report (0-32767) and that level in decibels (20*log10, 0-90).
package com.buihha.audiorecorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

public class Mp3Recorder {

    public interface OnRecordListener {
        void onStart();

        void onRecording(int volume, double dB);

        void onStop();
    }

    private static final int REPORT_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private OnRecordListener listener;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            int volume = recorder.getMaxAmplitude();
            if (listener != null) {
                listener.onRecording(volume, volume > 0 ? 20 * Math.log10(volume) : 0);
            }
            handler.postDelayed(this, REPORT_MS);
        }
    };

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startRecording(String dir, String name) throws IOException {
        if (recorder != null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(new File(folder, name).getAbsolutePath());
            r.prepare();
            r.start();
        } catch (RuntimeException e) {
            r.release();
            throw new IOException(e.getMessage(), e);
        }
        recorder = r;
        if (listener != null) {
            listener.onStart();
        }
        handler.postDelayed(report, REPORT_MS);
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(report);
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
            // stopped before any audio was taken: the file is left empty
        }
        recorder.release();
        recorder = null;
        if (listener != null) {
            listener.onStop();
        }
    }
}
