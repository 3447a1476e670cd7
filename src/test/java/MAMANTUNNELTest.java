/*
 * Drives one live MAMANTUNNEL sketch through its show in a fixed order, and each test relies on
 * the state the one before left behind. The class registers itself as a draw and pause listener,
 * so its draw() runs after every sketch frame on the animation thread. Tests put work there
 * through eachFrame, which runs every frame, or through nextFrame, which queues a one-shot task
 * and blocks until it has run. Sound reaches the sketch by writing generated 16-bit stereo waves
 * to Java Sound until a condition on the sketch's readings holds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

/**
 * The real sketch, run as main runs it, under Xvfb with stubs/sound-card as its sound card. One
 * sketch for the whole suite, taken through the show in order: title, click, tunnel, end, exit.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MAMANTUNNELTest {
  /**
   * Upper bound in milliseconds for every wait: polling, frame tasks, latches and playback.
   */
  static final long WAIT = 60000;
  /**
   * Counted down by the overridden exitActual, so the sketch's exit only releases this latch and
   * the suite can check that it happened.
   */
  final CountDownLatch exited = new CountDownLatch(1);
  final CountDownLatch paused = new CountDownLatch(1);
  /**
   * Filled by nextFrame on the test thread and drained by draw() on the animation thread.
   */
  final ConcurrentLinkedQueue<Runnable> onAnimationThread = new ConcurrentLinkedQueue<>();
  /**
   * Volatile because tests replace it from their own thread while draw() reads it on the animation
   * thread.
   */
  volatile Runnable eachFrame = () -> {};
  /**
   * Holds {frequency, MIDI note} as last copied by hear's eachFrame; the array is replaced whole,
   * never edited in place.
   */
  volatile int[] heard = {0, 0};
  MAMANTUNNEL sketch;

  @BeforeAll
  void runSketch() {
    sketch = new MAMANTUNNEL() {
      @Override
      public void exitActual() {
        exited.countDown();
      }
    };
    // registerMethod looks up a public method of that name on this object, which is why draw() and
    // pause() are public.
    sketch.registerMethod("draw", this);
    sketch.registerMethod("pause", this);
    PApplet.runSketch(new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "MAMANTUNNEL" }, sketch);
  }

  /** Called by the sketch after each draw(), on its animation thread. */
  public void draw() {
    eachFrame.run();
    // Taking the size first means a task added while draining waits for the next frame; poll
    // cannot return null here because only this thread removes items.
    for (int n = onAnimationThread.size(); n > 0; n--) onAnimationThread.poll().run();
  }

  /** Fired by PApplet.stop(). */
  public void pause() {
    paused.countDown();
  }

  /** Runs the action after the sketch's next draw(), on its animation thread, and waits for it. */
  void nextFrame(Runnable action) throws Exception {
    // The FutureTask makes get rethrow anything the action threw on the animation thread, and a
    // TimeoutException if no frame runs it within WAIT.
    FutureTask<Void> task = new FutureTask<>(action, null);
    onAnimationThread.add(task);
    task.get(WAIT, TimeUnit.MILLISECONDS);
  }

  /**
   * Checks every 20 ms and returns false rather than failing, so callers choose the message.
   */
  static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
    return true;
  }

  /** Plays the wave (time in s to -1..1) into the room, through Java Sound, until the sketch hears it. */
  static boolean playUntil(DoubleUnaryOperator wave, BooleanSupplier heard) throws Exception {
    // 44100 Hz, 16-bit, two channels, signed, little-endian, which makes each frame 4 bytes.
    AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
      line.open(format);
      line.start();
      // 2205 frames, 0.05 s of audio, giving 8820 bytes per write.
      byte[] buffer = new byte[4 * 2205];
      long end = System.currentTimeMillis() + WAIT;
      // The condition is checked once per chunk, so sound stops within a chunk of being heard;
      // flush then drops what is still queued.
      for (int n = 0; !heard.getAsBoolean(); n++) {
        if (System.currentTimeMillis() > end) return false;
        for (int i = 0; i < 2205; i++) {
          // Time comes from the running frame index so the wave stays continuous across chunks;
          // for example n = 1, i = 0 gives 0.05 s. Scaling by 16000 keeps the peak near half of
          // the 16-bit range.
          short s = (short) (wave.applyAsDouble((n * 2205 + i) / 44100.0) * 16000);
          // c = 0 is the left channel and c = 2 the right, each written low byte first.
          for (int c = 0; c < 4; c += 2) {
            buffer[4 * i + c] = (byte) s;
            buffer[4 * i + c + 1] = (byte) (s >> 8);
          }
        }
        line.write(buffer, 0, buffer.length);
      }
      line.flush();
      return true;
    }
  }

  /** Plays a sine into the room until the sketch finds the dominant frequency; gives it and the MIDI note. */
  int[] hear(double hz, int frequency) throws Exception {
    eachFrame = () -> heard = new int[] { (int) sketch.frequency, sketch.midiNote };
    // A one-element array lets the lambda keep the last reading it saw.
    int[][] got = new int[1][];
    // The expected value is the top hertz of the bin the tone falls in, not the tone itself: 440
    // Hz reads as 452.
    assertTrue(playUntil(t -> Math.sin(2 * Math.PI * hz * t), () -> (got[0] = heard)[0] == frequency),
        hz + " Hz heard as " + heard[0]);
    return got[0];
  }

  @Test
  @Order(1)
  void startsOnTheTitleScreen() throws Exception {
    assertTrue(waitFor(() -> sketch.frameCount > 5), "no frames");
    assertEquals(1024, sketch.width);
    assertEquals(768, sketch.height);
    assertInstanceOf(PGraphicsOpenGL.class, sketch.g);
    assertEquals(1024, sketch.in.bufferSize());
    assertEquals(2, sketch.in.type());
    assertFalse(sketch.player.isPlaying());
    assertNotNull(sketch.model);
    // The title screen must hold for at least five more frames, with squares still at their
    // starting size.
    int frame = sketch.frameCount;
    assertTrue(waitFor(() -> sketch.frameCount > frame + 5));
    assertTrue(sketch.premiere);
    assertEquals(300, sketch.sq1Size);
  }

  @Test
  @Order(2)
  void recommencerLoopsAgain() throws Exception {
    // Stopping the loop first keeps draw() from changing the sizes between reading them and
    // calling recommencer.
    nextFrame(sketch::noLoop);
    float sq1 = sketch.sq1Size, sq2 = sketch.sq2Size, sq3 = sketch.sq3Size;
    sketch.recommencer();
    assertEquals(1, sketch.phase);
    assertEquals(sq1 + 3, sketch.sq1Size);
    assertEquals(sq2 + 3, sketch.sq2Size);
    assertEquals(sq3 + 3, sketch.sq3Size);
    int frame = sketch.frameCount;
    assertTrue(waitFor(() -> sketch.frameCount > frame + 2), "not looping");
  }

  @Test
  @Order(3)
  void findNoteHearsTheDominantFrequency() throws Exception {
    assertEquals(69, hear(440, 452)[1]);
    // 870 Hz falls in the bin whose highest hertz is 882, just over an octave above 440.
    assertEquals(81, hear(870, 882)[1]);
    assertTrue(waitFor(() -> heard[0] == 22049), "silence heard as " + heard[0]);
  }

  @Test
  @Order(4)
  void lowThumpsSetKick() throws Exception {
    CountDownLatch kicked = new CountDownLatch(1);
    // kick is reset on the animation thread so a value left over from earlier sound is not
    // counted.
    nextFrame(() -> {
      sketch.kick = false;
      eachFrame = () -> {
        if (sketch.kick) kicked.countDown();
      };
    });
    // A 100 Hz thump every 0.3 s, fading in 0.15 s.
    assertTrue(playUntil(t -> Math.sin(2 * Math.PI * 100 * t) * Math.exp(-20 * (t % 0.3)), () -> kicked.getCount() == 0), "no kick");
  }

  @Test
  @Order(5)
  void clickStartsTheShow() throws Exception {
    // The title has been up for 80 s, as when the installation waits for its visitor.
    Field millisOffset = PApplet.class.getDeclaredField("millisOffset");
    millisOffset.setAccessible(true);
    // Lowering millisOffset by 80000 makes millis() read 80 s higher, so the click stamps start at
    // 80000 or more.
    millisOffset.setLong(sketch, millisOffset.getLong(sketch) - 80000);
    MouseEvent click = new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, 512, 384, PApplet.LEFT, 1);
    sketch.postEvent(click);
    assertTrue(waitFor(() -> !sketch.premiere), "still on the title");
    assertTrue(waitFor(() -> sketch.start >= 80000), "start not set");
    assertTrue(waitFor(() -> sketch.player.position() > 0), "maman.wav does not play");
    // A second click leaves the running show as it is.
    float start = sketch.start;
    sketch.postEvent(click);
    // Two frames pass so the posted second click has been handled before start is compared.
    nextFrame(() -> {});
    nextFrame(() -> {});
    assertEquals(start, sketch.start, "a second click restarts the show");
  }

  @Test
  @Order(6)
  void sphereMovesDeeperAfterALateClick() throws Exception {
    float[] sphereZ = new float[2];
    nextFrame(() -> sphereZ[0] = sketch.sphereZ);
    nextFrame(() -> sphereZ[1] = sketch.sphereZ);
    assertTrue(sphereZ[1] < sphereZ[0], "sphereZ stays at " + sphereZ[0]);
  }

  @Test
  @Order(7)
  void squaresGrowAndWrapAdvancingPhase() throws Exception {
    List<String> faults = new CopyOnWriteArrayList<>();
    int[] frames = {0}, wraps = {0};
    float[][] previous = {null};
    // Each frame, every square should grow by 2 and drop to 0 once past 768; for example 767
    // becomes 769, which is over 768, so 0 is expected. The phase should rise by one for each
    // wrap.
    eachFrame = () -> {
      float[] now = { sketch.sq1Size, sketch.sq2Size, sketch.sq3Size, sketch.phase };
      float[] before = previous[0];
      if (before != null) {
        int wrapped = 0;
        for (int i = 0; i < 3; i++) {
          float expected = before[i] + 2 > 768 ? 0 : before[i] + 2;
          if (expected == 0) wrapped++;
          if (now[i] != expected) faults.add("square " + (i + 1) + ": " + before[i] + " then " + now[i]);
        }
        if (now[3] != before[3] + wrapped) faults.add("phase " + before[3] + " then " + now[3] + " on " + wrapped + " wraps");
        wraps[0] += wrapped;
        frames[0]++;
      }
      previous[0] = now;
    };
    // Waits for at least one wrap and more than twenty compared frames.
    assertTrue(waitFor(() -> wraps[0] > 0 && frames[0] > 20), "no square wrapped");
    // The checker is removed before the assertion so no faults are added while comparing.
    eachFrame = () -> {};
    assertEquals(List.of(), faults);
  }

  @Test
  @Order(8)
  void departarriveeWritesArriveeInStencil() throws Exception {
    nextFrame(() -> {
      // Runs on the animation thread, where the sketch's drawing calls are made.
      sketch.phase = 20;
      sketch.departarrivee();
    });
    assertEquals(48, sketch.g.textFont.getSize());
    assertEquals(64, sketch.g.textSize);
  }

  @Test
  @Order(9)
  void endDrawsTheModelRecedingThenExits() throws Exception {
    // Puts the show 80 s in, where modelDepth should grow by one each frame.
    sketch.start = sketch.millis() - 80000;
    float[] depth = new float[2];
    int[] frame = new int[2];
    nextFrame(() -> { depth[0] = sketch.modelDepth; frame[0] = sketch.frameCount; });
    nextFrame(() -> { depth[1] = sketch.modelDepth; frame[1] = sketch.frameCount; });
    // Comparing against the frame difference keeps the check valid when frames run between the two
    // tasks.
    assertEquals(frame[1] - frame[0], depth[1] - depth[0]);
    assertEquals(1, exited.getCount(), "exited before 91 s");
    // Moving start to 92 s ago passes the 91 s point at which the sketch should exit.
    sketch.start = sketch.millis() - 92000;
    assertTrue(exited.await(WAIT, TimeUnit.MILLISECONDS), "no exit after 91 s");
  }

  @Test
  @Order(10)
  void exitRunsStop() throws Exception {
    // With exitActual replaced by the latch, exit still reaches stop(), which fires the registered
    // pause().
    sketch.exit();
    assertTrue(paused.await(WAIT, TimeUnit.MILLISECONDS), "stop() not run on exit");
  }
}
