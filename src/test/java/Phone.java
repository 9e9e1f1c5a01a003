import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in this JVM with the emulator's headless runner, holds the game loop's
 * own logic steps, and steps MenuController.runFrame on the display's thread, as pumpFrame does.
 */
class Phone
{
  static final int ACTION = '0';   // a key with no game action

  static synchronized void start() throws Exception
  {
    // Starts once per JVM. After the exit test clears Engine.midlet, the next call starts the
    // MIDlet again.
    if (Engine.midlet == null)
    {
      // startGame sets randomSeed just after its own frameDeadline, so the hold below comes after.
      Engine.randomSeed = 0;
      // A phone starts a MIDlet with fresh class state; here a restart shares this JVM's classes,
      // so the level decoder's running state is put back as a new VM has it.
      LevelLoader.decodeIndex = 0;
      LevelLoader.decodeState = 0;
      // A file record store, under target/, so the record outlives a restart of the MIDlet.
      System.setProperty("user.home", new java.io.File("target/phone").getAbsolutePath());
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Repton" });
      // Waits up to 10 s (1000 × 10 ms) for startGame.
      for (int i = 0; i < 1000 && Engine.randomSeed == 0; i++) Thread.sleep(10);
      // A deadline 10^9 ms (about 11.6 days) ahead holds the loop, so only the frames a test steps
      // run.
      run(new Runnable() { public void run() { Engine.frameDeadline = System.currentTimeMillis() + 1000000000L; } });
    }
    // Cleared on every start so a key left held by one test does not reach the next.
    run(new Runnable() { public void run() { java.util.Arrays.fill(KeyInput.keyStates, (byte)0); } });
  }

  /** Runs r on the display's event thread, between the game loop's frames, and waits for it. */
  static void run(final Runnable r) throws Exception
  {
    final CountDownLatch done = new CountDownLatch(1);
    final Throwable[] failure = new Throwable[1];
    Engine.display.callSerially(new Runnable() {
      public void run()
      {
        // Any failure is kept and the latch counted down either way, so the test thread rethrows
        // it and never waits the full minute.
        try { r.run(); } catch (Throwable t) { failure[0] = t; }
        done.countDown();
      }
    });
    if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("display thread stuck");
    if (failure[0] != null) throw new AssertionError(failure[0]);
  }

  static void frames(final int n) throws Exception
  {
    run(new Runnable() { public void run() { for (int i = 0; i < n; i++) MenuController.runFrame(); } });
  }

  /** Steps frames until the requested state has faded fully in. */
  static void settle() throws Exception
  {
    // Gives up silently after 100 frames. The caller's assertions then catch a fade that never
    // finished.
    for (int i = 0; i < 100 && !(GameState.fadingIn && GameState.fadeLevel >= 256); i++) frames(1);
  }

  /** Replaces the loaded level's map with rows in the level file's legend (see LEGEND). */
  static void grid(final String... rows) throws Exception
  {
    run(new Runnable() { public void run() { setGrid(rows); } });
  }

  private static void setGrid(String[] rows)
  {
    // The width comes from the first row, so all rows must be as long. A character outside the
    // legend reads as 0, a rock, not empty (6), and one above 127 throws.
    LevelLoader.mapWidth = rows[0].length();
    LevelLoader.mapHeight = rows.length;
    LevelLoader.mapSize = LevelLoader.mapWidth * LevelLoader.mapHeight;
    LevelLoader.tiles = new byte[LevelLoader.mapSize];
    for (int y = 0; y < rows.length; y++)
      for (int x = 0; x < rows[y].length(); x++)
        LevelLoader.tiles[x + y * LevelLoader.mapWidth] = (byte)LEGEND[rows[y].charAt(x)];
  }

  static final int[] LEGEND = new int[128];
  static
  {
    String chars = "#()or.xSkePX d";
    int[] codes = { 10, 12, 13, 55, 0, 2, 5, 22, 25, 24, 30, 27, 6, 1 };
    for (int i = 0; i < codes.length; i++) LEGEND[chars.charAt(i)] = codes[i];
  }

  /** Paints one frame now, as the loop's repaint does. */
  static void paint() throws Exception
  {
    // serviceRepaints makes the paint happen before run returns.
    run(new Runnable() { public void run() { Engine.canvas.repaint(); Engine.canvas.serviceRepaints(); } });
  }

  static int tile(int x, int y)
  {
    return TileGrid.getTile(x, y);
  }

  static int key(int gameAction)
  {
    return Engine.canvas.getKeyCode(gameAction);
  }

  static void press(final int code, final boolean down) throws Exception
  {
    run(new Runnable() { public void run() { KeyInput.onKey(code, down ? 1 : 0); } });
  }

  /** Presses and releases a key with one frame between, as a tap. */
  static void tap(int code) throws Exception
  {
    press(code, true);
    frames(1);
    press(code, false);
  }

  /** Goes to a state through the game's own request and fade. */
  static void enter(final int state) throws Exception
  {
    run(new Runnable() { public void run() { StateMachine.requestState(state); } });
    settle();
  }

  /** Starts level levelIndex (stages 0.., lessons -4..-1) as the menus do, and fades it in. */
  static void play(int levelIndex) throws Exception
  {
    GameState.score = 0;
    GameState.lives = 4;
    // Lessons -4..-1 fit the byte.
    GameState.levelIndex = (byte)levelIndex;
    enter(65);
    // A lesson opens on its help screen (12), so a tap of ACTION goes on to play.
    if (GameState.state == 12) { tap(ACTION); settle(); }
  }

  /** Holds an arrow until the player has gone the given tiles (or stops), then lets go. */
  static void walk(int gameAction, int tiles) throws Exception
  {
    int code = key(gameAction);
    press(code, true);
    int moved = 0, lastX = GameState.playerX, lastY = GameState.playerY;
    // Allows 20 frames a tile plus 8 (R7: 148), and stops early on a death.
    for (int i = 0; i < 20 * tiles + 8 && moved < tiles && GameState.deathTimer == 0; i++)
    {
      frames(1);
      if (GameState.playerX != lastX || GameState.playerY != lastY) { moved++; lastX = GameState.playerX; lastY = GameState.playerY; }
    }
    press(code, false);
    // Lets the step in progress finish, so the next walk starts from rest.
    for (int i = 0; i < 20 && GameState.moveDirection != 0; i++) frames(1);
  }

  /** Plays moves such as "R7 D2 L3" (U, D, L, R and a count). */
  static void moves(String seq) throws Exception
  {
    String[] parts = seq.trim().split("\\s+");
    for (int i = 0; i < parts.length; i++)
    {
      char c = parts[i].charAt(0);
      // Any letter but U, D or L walks right. An empty sequence or a missing count throws.
      int action = c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT;
      walk(action, Integer.parseInt(parts[i].substring(1)));
    }
  }
}
