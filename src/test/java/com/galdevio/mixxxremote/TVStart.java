/*
 * Starts TVActivity against a real desktop given by system properties, pumps the main looper in
 * step with the wall clock for a set number of seconds, and writes everything played into
 * target/played.pcm. Each status change is printed as it happens, then the activity is destroyed
 * and the file size reported.
 */
package com.galdevio.mixxxremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * The TV's start, which plain mvn test leaves out: mvn test -Dtest=TVStart -Dpairing=KEY -Ddesktop=127.0.0.1
 * [-Dseconds=10] starts TVActivity as Android does, plays into target/played.pcm, then leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TVStart {
  @Test public void run() throws Exception {
    String desktop = System.getProperty("desktop");
    // Without a desktop the test returns at once, so an ordinary run passes.
    if (desktop == null) {
      System.out.println("Give -Ddesktop=ADDRESS: an unpaired start connects to the code's default desktop.");
      return;
    }
    // Sends the activity's log lines, statistics included, to the console.
    ShadowLog.stream = System.out;
    File file = new File("target/played.pcm");
    try (FileOutputStream played = new FileOutputStream(file)) {
      ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
        // An IOException from a write after the file is closed is swallowed.
        try { played.write(data); } catch (java.io.IOException closed) { }
      });
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVActivity.class)
          .putExtra("pairing", System.getProperty("pairing", "")).putExtra("desktop", desktop);
      ActivityController<TVActivity> activity = Robolectric.buildActivity(TVActivity.class, intent).setup();
      ViewGroup content = activity.get().findViewById(android.R.id.content);
      TextView status = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
      String shown = "";
      // Run length comes from -Dseconds, default 10.
      long now = System.nanoTime(), end = now + Long.getLong("seconds", 10) * 1_000_000_000L;
      for (long last = now; now < end; last = now, now = System.nanoTime(), Thread.sleep(10)) {
        // Advances looper time by the real time elapsed, so the looper clock tracks the wall
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
        // Prints only when the text differs from the last one printed.
        if (!shown.equals(status.getText().toString())) System.out.println("Status: " + (shown = status.getText().toString()));
      }
      // Destroyed inside the try so playback stops before the file closes and its length is read.
      activity.destroy();
      System.out.println("Status: " + status.getText());
    }
    System.out.println("Played " + file.length() + " bytes into " + file);
  }
}
