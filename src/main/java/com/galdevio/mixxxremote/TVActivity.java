/*
 * Plays a live 48 kHz stereo PCM stream from a paired computer on a TV. onCreate stores pairing
 * extras, builds the screen and calls start; start launches a worker thread that opens an
 * authorized HTTP stream, spawns a reader filling a PcmJitterBuffer, then writes packets to native
 * output or an AudioTrack. The generation counter is shared: stop increments it and disconnects
 * the connection, which ends both loops of the old session.
 */
package com.galdevio.mixxxremote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public final class TVActivity extends Activity {
  private Button listen;
  private TextView status;
  /**
   * Workers capture this value at start and stop looping or updating the UI once it differs.
   */
  private volatile int generation;
  /**
   * Published by the worker so stop can disconnect it from the UI thread, unblocking pending
   * reads.
   */
  private volatile HttpURLConnection connection;
  /**
   * Read and written only on the UI thread, including from the error handler via runOnUiThread.
   */
  private boolean playing;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SharedPreferences preferences = getSharedPreferences("tv_audio", MODE_PRIVATE);
    // Extras, when present, replace the stored key and host that start reads.
    if (getIntent().hasExtra("pairing")) {
      preferences.edit().putString("key", getIntent().getStringExtra("pairing"))
          .putString("host", getIntent().getStringExtra("desktop")).apply();
    }
    LinearLayout root = new LinearLayout(this);
    root.setPadding(70, 70, 70, 70);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(0xff0e1014);
    TextView title = new TextView(this);
    title.setText("CRYSTAL EARDRUM\nLIVE MIXXX");
    title.setTextSize(34);
    title.setTextColor(0xff30beef);
    title.setGravity(Gravity.CENTER);
    root.addView(title);
    status = new TextView(this);
    status.setTextColor(0xffdceef4);
    status.setTextSize(20);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, 30, 0, 30);
    root.addView(status);
    listen = new Button(this);
    listen.setText("STOP AUDIO");
    listen.setOnClickListener(v -> { if (playing) stop(); else start(); });
    root.addView(listen, new LinearLayout.LayoutParams(360, 90));
    TextView note = new TextView(this);
    note.setText("Direct Wi-Fi audio \u2022 Tablet controls Mixxx\nTV sound processing can add latency; Game mode may help.");
    note.setTextColor(0xff899daa);
    note.setTextSize(16);
    note.setGravity(Gravity.CENTER);
    note.setPadding(0, 35, 0, 0);
    root.addView(note);
    setContentView(root);
    listen.requestFocus();
    start();
  }

  private void stop() {
    // Bumping generation first makes the current worker and reader see a mismatch and exit
    // quietly.
    ++generation;
    playing = false;
    HttpURLConnection old = connection;
    connection = null;
    if (old != null) old.disconnect();
    listen.setText("START AUDIO");
    status.setText("Audio stopped");
  }

  private void start() {
    // Stopping first ensures only one session is live at a time.
    stop();
    playing = true;
    listen.setText("STOP AUDIO");
    status.setText("Connecting directly to Mixxx\u2026");
    final int current = generation;
    SharedPreferences preferences = getSharedPreferences("tv_audio", MODE_PRIVATE);
    String host = preferences.getString("host", "192.168.0.2"), key = preferences.getString("key", "");
    new Thread(() -> {
      HttpURLConnection http = null;
      AudioTrack output = null;
      long nativeOutput = 0;
      try {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        http = (HttpURLConnection) new URL("http://" + host + ":8766/pcm?bus=main")
            .openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(10000);
        http.setRequestProperty("Authorization", "Bearer " + key);
        // Published before getResponseCode, which blocks, so stop can abort a hanging request.
        connection = http;
        if (http.getResponseCode() != 200)
          throw new java.io.IOException("Pair the TV receiver with the computer first.");
        java.io.InputStream stream = http.getInputStream();
        PcmJitterBuffer jitter = new PcmJitterBuffer();
        Thread reader = new Thread(() -> {
          try {
            while (current == generation) {
              // 1920 bytes is 480 stereo 16-bit frames, 10 ms at 48 kHz.
              byte[] packet = new byte[1920];
              for (int received = 0; received < packet.length;) {
                int amount = stream.read(packet, received, packet.length - received);
                // End of stream ends the reader silently; the player then stalls in take, and
                // awaitReady's two-second timeout surfaces the error.
                if (amount < 0) throw new java.io.IOException();
                received += amount;
              }
              jitter.offer(packet);
            }
          } catch (Exception ignored) { }
        }, "tv-fresh-audio");
        // Daemon so a reader blocked on the socket cannot keep the process alive.
        reader.setDaemon(true);
        reader.start();
        // Output is opened only after TARGET packets arrive, so it never starts empty.
        jitter.awaitReady();
        // A zero handle means native output is absent or failed to open, and AudioTrack is used
        // instead.
        if (NativeAudio.AVAILABLE) nativeOutput = NativeAudio.open();
        String route = nativeOutput != 0 ? NativeAudio.description(nativeOutput) : "Android PCM output";
        if (nativeOutput == 0) {
          output = new AudioTrack.Builder()
              .setAudioAttributes(new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
              .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
                  .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                  .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
              .setBufferSizeInBytes(Math.max(3840,
                  AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO,
                      AudioFormat.ENCODING_PCM_16BIT)))
              .setTransferMode(AudioTrack.MODE_STREAM)
              .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
          // Requests 960 frames, two packets or 20 ms, to keep output latency low.
          output.setBufferSizeInFrames(960);
          output.play();
        }
        runOnUiThread(() -> {
          // Skips the update if the user stopped or restarted meanwhile.
          if (current == generation)
            status.setText("LIVE \u2022 " + route + "\nMain mix from " + host);
        });
        // Drops excess backlog and arms the fade-in for the first packet.
        jitter.start();
        // Direct buffer so native write receives samples outside the Java heap.
        ByteBuffer scratch = ByteBuffer.allocateDirect(1920);
        long lastStatistics = 0;

        while (current == generation) {
          byte[] packet = jitter.take();
          long now = SystemClock.elapsedRealtime();
          // Logs counters at most every five seconds; xruns reports -1 under AudioTrack.
          if (now - lastStatistics > 5000) {
            Log.i("CERemoteAudio", "xruns=" + (nativeOutput != 0 ? NativeAudio.xruns(nativeOutput) : -1)
                + " droppedPackets=" + jitter.dropped() + " rebuffers=" + jitter.rebuffers());
            lastStatistics = now;
          }
          if (nativeOutput != 0) {
            scratch.clear();
            scratch.put(packet);
          }
          // Loops until the whole packet is written or the session is superseded.
          for (int written = 0; written < packet.length && current == generation;) {
            // Native output counts frames of 4 bytes; AudioTrack counts bytes.
            int bytes = nativeOutput != 0 ? NativeAudio.write(nativeOutput, scratch, written, (packet.length - written) / 4) * 4
                : output.write(packet, written, packet.length - written,
                    AudioTrack.WRITE_BLOCKING);
            // Negative results signal that the output device failed or changed.
            if (bytes < 0) throw new java.io.IOException("TV audio output changed. Reconnect audio.");
            written += bytes;
          }
        }
      } catch (Exception error) {
        // Errors from a superseded session, such as the exception caused by stop's disconnect, are
        // not shown.
        runOnUiThread(() -> {
          if (current == generation) { playing = false; status.setText(error.getMessage()); listen.setText("START AUDIO"); }
        });
      } finally {
        // Releases whichever output was opened and the connection on every exit path.
        if (nativeOutput != 0) NativeAudio.close(nativeOutput);
        if (output != null) { output.pause(); output.flush(); output.release(); }
        if (http != null) http.disconnect();
      }
    }, "mixxx-direct-tv-audio").start();
  }

  /**
   * Bumps generation so the worker and reader end and release their resources.
   */
  @Override protected void onDestroy() { stop(); super.onDestroy(); }
}
