// Stand-in for the desktop DJ program's audio server, which is not part of this project.
// Run: java stubs/DesktopAudioServer.java KEY FILE.wav
// Serves GET /pcm?bus=main on port 8766 to "Authorization: Bearer KEY" as the WAV file's raw PCM
// (48 kHz, stereo, 16-bit little-endian), one 1920-byte packet every 10 ms like a live mix; 401 otherwise.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class DesktopAudioServer {
  public static void main(String[] args) throws Exception {
    String key = args[0];
    File wav = new File(args[1]);
    AudioFormat format = AudioSystem.getAudioFileFormat(wav).getFormat();
    if (format.getSampleRate() != 48000 || format.getChannels() != 2 || format.getSampleSizeInBits() != 16
        || format.isBigEndian() || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
      System.err.println(wav + " is " + format + ": it must be 48 kHz stereo 16-bit PCM.");
      System.exit(1);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(8766), 0);
    server.createContext("/pcm", exchange -> {
      boolean paired = ("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"));
      System.out.println(exchange.getRequestURI() + (paired ? ": streaming" : ": wrong key"));
      if (!paired) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      exchange.sendResponseHeaders(200, 0);
      try (AudioInputStream audio = AudioSystem.getAudioInputStream(wav); OutputStream body = exchange.getResponseBody()) {
        byte[] packet = new byte[1920];
        long due = System.nanoTime();
        for (int length; (length = audio.readNBytes(packet, 0, packet.length)) > 0;) {
          body.write(packet, 0, length);
          body.flush();
          due += 10_000_000L;
          Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000L));
        }
      } catch (Exception gone) {
        System.out.println("Stream ended: " + gone);
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Desktop stand-in serving " + wav + " on port 8766");
  }
}
