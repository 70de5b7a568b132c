/*
 * Wraps a native audio output library; callers open a handle, write frames, read its xruns count
 * and description, and close it, only when AVAILABLE is true.
 */
package com.galdevio.mixxxremote;

import android.os.Build;

import java.nio.ByteBuffer;

final class NativeAudio {
  /**
   * The && short-circuit skips loading before Android P, leaving AVAILABLE false.
   */
  static final boolean AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && loadLibrary();

  private static boolean loadLibrary() {
    try {
      System.loadLibrary("ce_audio");
      return true;
    } catch (UnsatisfiedLinkError error) {
      return false;
    }
  }

  static native String description(long handle);
  static native long open();
  static native int write(long handle, ByteBuffer samples, int offset, int frames);
  static native int xruns(long handle);
  static native void close(long handle);
}
