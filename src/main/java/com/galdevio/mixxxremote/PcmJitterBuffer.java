/*
 * A reader thread calls offer while one consumer calls awaitReady, start, then take in a loop;
 * every method synchronizes on the buffer, and offer's notifyAll wakes a waiting consumer. Packets
 * hold interleaved stereo 16-bit little-endian frames of 4 bytes.
 */
package com.galdevio.mixxxremote;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Bounded network jitter buffer. Playback starts with TARGET packets queued,
 * and after a dropped packet or an underrun the next packet is crossfaded
 * from the last played frame.
 */
final class PcmJitterBuffer {
  private static final int TARGET = 4;
  private static final int CAPACITY = 8;
  private static final int FADE_FRAMES = 144;

  private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
  private boolean running;
  private boolean fade;
  private int previousLeft;
  private int previousRight;
  private long dropped;
  private long rebuffers;

  synchronized void offer(byte[] packet) {
    // When full, the oldest packet is discarded; during playback that gap makes the next taken
    // packet fade in.
    if (packets.size() == CAPACITY) {
      packets.removeFirst();
      ++dropped;
      if (running) fade = true;
    }
    packets.addLast(packet);
    notifyAll();
  }

  synchronized void awaitReady() throws IOException, InterruptedException {
    // Waits at most two seconds in total, rechecking the remaining time after each wakeup;
    // Math.max keeps the timeout above zero, since wait(0) would block indefinitely.
    long deadline = System.nanoTime() + 2_000_000_000L;
    while (packets.size() < TARGET) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) throw new IOException("Audio network stalled");
      wait(Math.max(1L, remaining / 1_000_000L));
    }
  }

  synchronized void start() {
    // Trims any backlog gathered during setup so playback begins at TARGET packets of latency.
    while (packets.size() > TARGET) {
      packets.removeFirst();
      ++dropped;
    }
    running = true;
    fade = true;
  }

  synchronized byte[] take() throws IOException, InterruptedException {
    if (packets.isEmpty()) {
      ++rebuffers;
      awaitReady();
      fade = true;
    }
    byte[] packet = packets.removeFirst();
    if (fade) {
      // Blends at most 144 frames, fewer for a short packet; a 1920-byte packet has 480 frames, so
      // all 144 fade, with mix rising from 1/144 to 1.
      int frames = Math.min(FADE_FRAMES, packet.length / 4);
      for (int frame = 0; frame < frames; ++frame) {
        float mix = (frame + 1f) / frames;
        for (int channel = 0; channel < 2; ++channel) {
          int offset = frame * 4 + channel * 2;
          // The low byte is masked while the high byte keeps its sign, giving a signed sample.
          short sample = (short) ((packet[offset] & 0xff) | (packet[offset + 1] << 8));
          float previous = channel == 0 ? previousLeft : previousRight;
          // A weighted mix of two 16-bit values, so the result fits back into two bytes.
          int result = Math.round(previous * (1f - mix) + sample * mix);
          packet[offset] = (byte) result;
          packet[offset + 1] = (byte) (result >> 8);
        }
      }
      fade = false;
    }
    // Records the final frame as the starting point of any later fade; the packet must hold at
    // least one frame.
    int last = packet.length - 4;
    previousLeft = (short) ((packet[last] & 0xff) | (packet[last + 1] << 8));
    previousRight = (short) ((packet[last + 2] & 0xff) | (packet[last + 3] << 8));
    return packet;
  }

  synchronized long dropped() { return dropped; }
  synchronized long rebuffers() { return rebuffers; }
}
