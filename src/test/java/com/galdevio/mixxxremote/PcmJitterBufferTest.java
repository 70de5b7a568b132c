/*
 * Checks the jitter buffer's behaviour from outside: more packets offered than it holds, the
 * backlog trimmed when playback starts, a crossfade into new audio after a drop or an underrun,
 * and an IOException once the network goes quiet. Each test feeds 1920-byte packets that repeat
 * one sample value and reads single frames back to check the blended values.
 */
package com.galdevio.mixxxremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class PcmJitterBufferTest {
  /** A 10 ms packet whose every sample is the given value. */
  private static byte[] packet(int sample) {
    // sample() reads frames 4 bytes apart, so 1920 bytes are 480 stereo 16-bit frames.
    byte[] packet = new byte[1920];
    for (int at = 0; at < packet.length; at += 2) {
      // Little-endian, low byte first: 14400 is 0x3840, stored as 0x40 then 0x38.
      packet[at] = (byte) sample;
      packet[at + 1] = (byte) (sample >> 8);
    }
    return packet;
  }

  private static short sample(byte[] packet, int frame) {
    // Reads the left channel of a frame; the low byte is masked so it does not sign-extend, while
    // the high byte keeps its sign, so -14400 reads back as -14400.
    return (short) ((packet[frame * 4] & 0xff) | (packet[frame * 4 + 1] << 8));
  }

  @Test public void dropsTheOldestWhenFullAndTrimsToFourOnStart() throws Exception {
    PcmJitterBuffer jitter = new PcmJitterBuffer();
    byte[][] sent = new byte[9][];
    // One drop after nine offers means the buffer held eight and the ninth displaced the oldest;
    // starting then trims to four, dropping sent[1] to sent[4], so sent[5] is played first.
    for (int index = 0; index < sent.length; ++index) jitter.offer(sent[index] = packet(1000 + index));
    assertEquals(1, jitter.dropped());
    jitter.awaitReady();
    jitter.start();
    assertEquals(5, jitter.dropped());
    assertSame(sent[5], jitter.take());
    assertEquals(0, jitter.rebuffers());
  }

  @Test public void crossfadesAfterStartDropAndUnderrunThenStalls() throws Exception {
    PcmJitterBuffer jitter = new PcmJitterBuffer();
    for (int index = 0; index < 4; ++index) jitter.offer(packet(14400));
    jitter.start();
    byte[] first = jitter.take();
    // 100 is 14400/144: a ramp up from silence over 144 frames reaches full level at frame 143.
    assertEquals(100, sample(first, 0));
    assertEquals(14400, sample(first, 143));
    assertArrayEquals(packet(14400), jitter.take());
    for (int index = 0; index < 9; ++index) jitter.offer(packet(-14400));
    byte[] afterDrop = jitter.take();
    // Crossfade from the last played value: 14400 + (-14400 - 14400)/144 = 14200; frame 144 is the
    // untouched new packet.
    assertEquals(14200, sample(afterDrop, 0));
    assertEquals(-14400, sample(afterDrop, 143));
    assertEquals(-14400, sample(afterDrop, 144));
    // Drains the eight packets left after the overflow, so the next take finds the buffer empty.
    for (int index = 0; index < 7; ++index) jitter.take();

    // Refills while the main thread is blocked in take(), which waits for four packets before
    // playing again.
    new Thread(() -> {
      try { Thread.sleep(100); } catch (InterruptedException ignored) { }
      for (int index = 0; index < 4; ++index) jitter.offer(packet(0));
    }).start();
    byte[] afterUnderrun = jitter.take();
    assertEquals(1, jitter.rebuffers());
    // -14400 + (0 - -14400)/144 = -14300, a crossfade from the last played packet into the refill.
    assertEquals(-14300, sample(afterUnderrun, 0));
    assertEquals(0, sample(afterUnderrun, 143));
    for (int index = 0; index < 3; ++index) jitter.take();
    // The four refill packets are used up and nothing else arrives, so take() gives up and counts
    // a second rebuffer.
    try {
      jitter.take();
      fail();
    } catch (IOException stalled) {
      assertEquals("Audio network stalled", stalled.getMessage());
    }
    assertEquals(2, jitter.rebuffers());
  }
}
