/*
 * Runs TVActivity under Robolectric against a local HTTP server in the role of the desktop, which
 * checks the bearer key and bus query and then streams numbered 1920-byte packets every 10 ms. A
 * ShadowAudioTrack listener collects every byte the activity plays. Each test launches the
 * activity by intent, then pumps the main looper until the status text matches, and checks
 * launcher registration, labels and focus, the order of played packets, the statistics log, the
 * stop and start button, and that the server sees each stream closed by the client.
 */
package com.galdevio.mixxxremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/** TVActivity as Android starts it, against a desktop on 127.0.0.1:8766 that the test plays. */
@RunWith(RobolectricTestRunner.class)
public class TVActivityTest {
  /**
   * Status text the activity shows while streaming from 127.0.0.1.
   */
  private static final String LIVE = "LIVE \u2022 Android PCM output\nMain mix from 127.0.0.1";
  /**
   * Counts streams whose writes failed, which happens when the activity closes the connection
   * before the server is done.
   */
  private final AtomicInteger closedStreams = new AtomicInteger();
  /**
   * Written from the audio callback and read by the test, so both sides lock on it.
   */
  private final ByteArrayOutputStream played = new ByteArrayOutputStream();
  private HttpServer desktop;
  /**
   * Packets per stream before the server ends the response on its own; volatile because tests
   * change it while server threads read it.
   */
  private volatile int packets = 1000;
  private ActivityController<TVActivity> activity;

  @Before public void startDesktop() throws Exception {
    // Fixed loopback port 8766, the desktop address the activity is given.
    desktop = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
    desktop.createContext("/pcm", this::serve);
    desktop.setExecutor(Executors.newCachedThreadPool());
    desktop.start();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      synchronized (played) { played.write(data, 0, data.length); }
    });
  }

  @After public void stopDesktop() {
    desktop.stop(0);
  }

  private void serve(HttpExchange exchange) throws java.io.IOException {
    // Any other key or bus gets 401 with no body, which the activity reports as unpaired.
    if (!"Bearer KEY".equals(exchange.getRequestHeaders().getFirst("Authorization"))
        || !"bus=main".equals(exchange.getRequestURI().getQuery())) {
      exchange.sendResponseHeaders(401, -1);
      return;
    }
    // Length 0 sends a chunked body of unknown length, as a live stream has.
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream body = exchange.getResponseBody()) {
      // A write fails once the client disconnects, landing in the catch; a stream that runs out of
      // packets ends without counting.
      for (int index = 0; index < packets; ++index, Thread.sleep(10)) body.write(packet(index));
    } catch (Exception gone) {
      closedStreams.incrementAndGet();
    }
  }

  private static byte[] packet(int index) {
    byte[] packet = new byte[1920];
    // Bytes depend on both index and position, so any played packet can be matched back to its
    // index.
    for (int at = 0; at < packet.length; ++at) packet[at] = (byte) (index * 7 + at);
    return packet;
  }

  private void launch(String key) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVActivity.class);
    // With a null key the intent carries no extras; the first test expects such a launch to still
    // reach LIVE.
    if (key != null) intent.putExtra("pairing", key).putExtra("desktop", "127.0.0.1");
    activity = Robolectric.buildActivity(TVActivity.class, intent).setup();
  }

  private TextView view(int child) {
    ViewGroup content = activity.get().findViewById(android.R.id.content);
    // Child 0 is the title, 1 the status and 2 the button, as the tests read them.
    return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(child);
  }

  /** Runs the main looper, its clock five times faster than real time, until the condition holds. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // The real-time limit of 15 s fails the test instead of hanging it.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  private void waitForStatus(String status) throws InterruptedException {
    waitFor(() -> view(1).getText().toString().equals(status));
  }

  @Test public void launcherStartsPairedReceiverThatPlaysTheMainMix() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setPackage(application.getPackageName());
    assertEquals(TVActivity.class.getName(),
        application.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
    assertEquals(R.mipmap.ic_launcher, application.getApplicationInfo().icon);
    assertEquals(R.drawable.tv_banner, application.getApplicationInfo().banner);
    assertEquals(R.style.AppTheme, application.getApplicationInfo().theme);

    // 300 packets make about three seconds of stream, after which the server closes normally and
    // the activity should report a stall.
    packets = 300;
    launch("KEY");
    assertEquals("CRYSTAL EARDRUM\nLIVE MIXXX", view(0).getText());
    assertEquals("STOP AUDIO", view(2).getText());
    assertTrue(view(2).isFocused());
    assertTrue((activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    waitForStatus(LIVE);
    waitForStatus("Audio network stalled");
    assertEquals("START AUDIO", view(2).getText());
    byte[] audio;
    synchronized (played) { audio = played.toByteArray(); }
    assertEquals(0, audio.length % 1920);
    // 576 bytes are the 144 crossfaded frames of 4 bytes, so packets are compared from there on;
    // index skips ahead over packets the buffer dropped and fails if it runs past the last one.
    assertTrue(audio.length >= 100 * 1920);
    // The stream's packets in order; only a packet's first 144 frames may be crossfaded.
    for (int at = 0, index = 0; at < audio.length; at += 1920, ++index) {
      while (!Arrays.equals(audio, at + 576, at + 1920, packet(index), 576, 1920)) assertTrue(++index < packets);
    }
    // xruns=-1 is expected as the first entry under the tag.
    String statistics = ShadowLog.getLogsForTag("CERemoteAudio").get(0).msg;
    assertTrue(statistics, statistics.matches("xruns=-1 droppedPackets=\\d+ rebuffers=\\d+"));
    activity.destroy();

    // A long stream again, so the second launch stays live until destroyed.
    packets = 1000;
    launch(null);
    waitForStatus(LIVE);
    activity.destroy();
  }

  @Test public void refusedOrFailedConnectionOffersToStartAgain() throws Exception {
    // The server answers a wrong key with 401.
    launch("WRONG");
    waitForStatus("Pair the TV receiver with the computer first.");
    assertEquals("START AUDIO", view(2).getText());
    // With the server gone, the retry gets a refused connection.
    desktop.stop(0);
    view(2).performClick();
    waitForStatus("Connection refused");
    assertEquals("START AUDIO", view(2).getText());
    activity.destroy();
  }

  @Test public void buttonStopsAndStartsTheStreamAndLeavingEndsIt() throws Exception {
    launch("KEY");
    waitForStatus(LIVE);
    view(2).performClick();
    // The click sets status and label at once, so no waiting is needed.
    assertEquals("Audio stopped", view(1).getText());
    assertEquals("START AUDIO", view(2).getText());
    // The server only learns of the close on its next write, so this waits for it.
    waitFor(() -> closedStreams.get() == 1);
    view(2).performClick();
    assertEquals("STOP AUDIO", view(2).getText());
    waitForStatus(LIVE);
    activity.destroy();
    // Leaving the activity must close the second stream too.
    waitFor(() -> closedStreams.get() == 2);
  }
}
