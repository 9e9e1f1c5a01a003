/*
 * Drives the game from the outside through Phone, with one test per job. Each test brings the
 * running MIDlet to a state with enter or play, feeds it key taps, held arrows and frame steps,
 * then checks GameState, LevelLoader and the tile grid. Phone.start runs before every test but
 * keeps one MIDlet across them, so any static value a test depends on, such as the unlocked stage,
 * high score or cursor, is set explicitly. States are compared as the game's own numbers: play
 * shows as 4 and the main menu as 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** One test for each job in shared/JOBS.md, through the MIDlet as the emulator starts it. */
public class JobsTest
{
  /**
   * Routes in Phone.moves notation, each walked from a stage's start. STOCKING clears stage 0,
   * SANTA clears stage 2, ROCKS clears lesson -3 and SHUFFLE clears lesson -1. Each route depends
   * on the exact map in the level file, so changing a map breaks its route.
   */
  static final String STOCKING = "R3 D2 R2 U1 R1 U1 R2 D2 U2 L5 D2 L3 U1";
  static final String SANTA = "R37 D37 L37 U18";
  static final String ROCKS = "R8 D2 R1 L1 U2 L8 D2";
  static final String SHUFFLE = "R1 L1 U2 L2 R5 D2";

  /**
   * Key code the running canvas reports for FIRE, so it can only be looked up after start.
   */
  int fire;

  @Before
  public void start() throws Exception
  {
    Phone.start();
    fire = Phone.key(Canvas.FIRE);
  }

  /**
   * Taps DOWN to-from times or UP from-to times, and one of the two loops is always empty. The
   * count is not checked against the menu's length, so overshooting tests the clamp.
   */
  void cursor(int from, int to) throws Exception
  {
    for (int i = from; i < to; i++) Phone.tap(Phone.key(Canvas.DOWN));
    for (int i = to; i < from; i++) Phone.tap(Phone.key(Canvas.UP));
  }

  /**
   * Settling after the tap means the asserted state is the one the key led to, not one still
   * fading in.
   */
  void select(int code) throws Exception
  {
    Phone.tap(code);
    Phone.settle();
  }

  @Test
  public void start_picksFullCanvasLoadsMenuAndLevelCountThenSplashFadesToMenu() throws Exception
  {
    // At start the engine has picked the full-screen canvas, loaded the highlighted menu art and
    // read a stage count of 2.
    assertTrue(Engine.hasFullCanvas);
    assertTrue(Engine.canvas instanceof GameCanvas2);
    assertNotNull(ImageLoader.mainImageHighlight);
    assertEquals(2, GameState.maxLevel);

    // The splash is still up after 150 frames and has reached the menu within the next 100; a key
    // with no game action skips it at once.
    Phone.enter(8);
    Phone.frames(150);
    assertEquals(8, GameState.state);
    Phone.frames(100);
    assertEquals(0, GameState.state);

    Phone.enter(8);
    select(Phone.ACTION);
    assertEquals(0, GameState.state);
  }

  @Test
  public void mainMenu_cursorIsClampedAndEachEntryOpensItsScreen() throws Exception
  {
    Phone.enter(0);
    // Going to the top first makes the extra UP tap test the lower clamp; five downs from 0 then
    // stop at the last entry, 3.
    cursor(GameState.menuPos, 0);
    Phone.tap(Phone.key(Canvas.UP));
    assertEquals(0, GameState.menuPos);
    cursor(0, 5);
    assertEquals(3, GameState.menuPos);

    // Entries 0 to 2 lead to the states the stage-chooser, practice and credits tests enter; entry
    // 3 ends the MIDlet and is covered by the exit test.
    int[] screens = { 6, 7, 13 };
    for (int entry = 0; entry < 3; entry++)
    {
      Phone.enter(0);
      cursor(GameState.menuPos, entry);
      select(fire);
      assertEquals(screens[entry], GameState.state);
    }
  }

  @Test
  public void chooseStage_cursorStopsAtUnlockedStageAndStartsIt() throws Exception
  {
    // With stage 1 the highest unlocked, two downs stop at 1; the stale score of 99 and stage 0
    // show that starting a stage resets them.
    GameState.unlockedLevel = 1;
    GameState.levelIndex = 0;
    GameState.score = 99;
    Phone.enter(6);
    cursor(0, 2);
    assertEquals(1, GameState.menuPos);
    select(fire);

    assertEquals(4, GameState.state);
    assertEquals(1, GameState.levelIndex);
    assertEquals(0, GameState.score);
    assertEquals(4, GameState.lives);
    // Stage 1's header gives the name and a green tint, and the player tile 30 sits on the start
    // cell (1,1).
    assertEquals("Rudolph", LevelLoader.levelName);
    assertEquals(0x00FF00, GameState.tintColor);
    assertEquals(1, GameState.playerX);
    assertEquals(1, GameState.playerY);
    assertEquals(30, Phone.tile(1, 1));
    assertEquals(3, GameState.diamondsLeft);
  }

  @Test
  public void play_movesDigsCollectsOpensSafesAndPushesRocks() throws Exception
  {
    // Lesson -4: one step up, then seven right to x 8, collecting on the way and opening the safe
    // at (1,3).
    Phone.play(-4);
    Phone.moves("U1");
    assertEquals(1, GameState.playerY);
    Phone.moves("R7");
    assertEquals(8, GameState.playerX);
    assertEquals(2 * 50 + 4, GameState.score);
    assertEquals(1, Phone.tile(1, 3));          // the key opened the safe
    assertEquals(4, GameState.diamondsLeft);

    // Lesson -3: in the legend tile 0 is a rock and 6 is empty space, so these tiles show where
    // each rock ended up.
    Phone.play(-3);
    Phone.moves("R2");
    assertEquals(30, Phone.tile(3, 1));
    assertEquals(6, Phone.tile(4, 1));
    assertEquals(0, Phone.tile(4, 3));          // pushed right, then fell
    assertEquals(6, Phone.tile(7, 1));
    assertEquals(0, Phone.tile(8, 2));          // rolled off the round wall
  }

  @Test
  public void monsters_eggHatchesMonsterIsFlattenedOrChasesAndKills() throws Exception
  {
    // Lesson -2: the egg hatches at (5,4) as tile 47 while actor 0's phase runs; within 200 frames
    // the phase is back to 0.
    Phone.play(-2);
    Phone.moves("D2 R6");
    assertEquals(47, Phone.tile(5, 4));
    assertTrue(GameState.actors[0].phase > 0);
    Phone.frames(200);
    assertEquals(0, GameState.actors[0].phase);
    assertEquals(0, Phone.tile(5, 4));

    Phone.play(-2);
    Phone.moves("D2 R6 L2");                    // the rock is pushed off the hatching egg
    // Frames are stepped one at a time, up to 2000, because how long the monster takes to reach
    // the player depends on its path.
    for (int i = 0; i < 2000 && GameState.deathTimer == 0; i++) Phone.frames(1);
    assertTrue(GameState.deathTimer > 0);
    assertTrue(GameState.actors[0].phase >= 64);
  }

  @Test
  public void death_losesALifeAndTheLastOneEndsTheGameWithASavedHiScore() throws Exception
  {
    Phone.play(-3);
    Phone.moves("R8 D1 R1 D1");                 // digging down under a rock
    Phone.frames(4);
    assertTrue(GameState.deathTimer > 0);
    // 130 frames cover the death sequence. The death screen then shows one life fewer and the
    // player back on the start cell, and a no-action key resumes play with deathTimer cleared.
    Phone.frames(130);
    Phone.settle();
    assertEquals(9, GameState.state);
    assertEquals(3, GameState.lives);
    assertEquals(30, Phone.tile(1, 1));
    select(Phone.ACTION);
    assertEquals(4, GameState.state);
    assertEquals(0, GameState.deathTimer);

    Phone.play(-3);
    // On the last life with a zero high score, any positive score is a record, giving state 11.
    // Zeroing highScore and calling loadRecord proves the score was written to the record store.
    GameState.lives = 1;
    GameState.highScore = 0;
    Phone.moves("R8 D1 R1 D1");
    Phone.frames(130);
    Phone.settle();
    assertEquals(11, GameState.state);
    int score = GameState.score;
    assertTrue(score > 0);
    GameState.highScore = 0;
    KeyInput.loadRecord();
    assertEquals(score, GameState.highScore);
  }

  @Test
  public void clearing_unlocksAndLoadsTheNextStageAndTheLastCompletesTheGame() throws Exception
  {
    // Clearing stage 0 from a locked start must unlock stage 1; after 60 frames the clear screen
    // takes a key and loads that stage.
    GameState.unlockedLevel = 0;
    Phone.play(0);
    Phone.moves(STOCKING);
    Phone.settle();
    assertEquals(2, GameState.state);
    assertEquals(1, GameState.unlockedLevel);
    Phone.frames(60);
    select(Phone.ACTION);
    assertEquals(4, GameState.state);
    assertEquals("Rudolph", LevelLoader.levelName);

    // Stage 2 is the last one, so clearing it leads to state 14 and then to game over. That is 10
    // or 11, depending on whether the score beat the stored record, and a key from there returns
    // to the menu.
    Phone.play(2);
    Phone.moves(SANTA);
    Phone.settle();
    assertEquals(2, GameState.state);
    Phone.frames(60);
    select(Phone.ACTION);
    assertEquals(14, GameState.state);
    Phone.frames(200);
    select(Phone.ACTION);
    assertTrue(GameState.state == 10 || GameState.state == 11);
    select(Phone.ACTION);
    assertEquals(0, GameState.state);
  }

  @Test
  public void practice_lessonShowsHelpPlaysAndGoesOnToTheNextThenToStageOne() throws Exception
  {
    Phone.enter(7);
    cursor(0, 5);
    select(fire);
    assertEquals(0, GameState.state);           // the fifth entry is back

    // Practice entry 1 is lesson -3: its help comes first, a key starts play, and clearing it
    // shows the next lesson's help.
    Phone.enter(7);
    cursor(0, 1);
    select(fire);
    assertEquals(12, GameState.state);
    assertEquals(-3, GameState.levelIndex);
    assertEquals("Rocks", LevelLoader.levelName);
    select(Phone.ACTION);
    assertEquals(4, GameState.state);
    Phone.moves(ROCKS);
    Phone.settle();
    assertEquals(12, GameState.state);
    assertEquals("Monsters", LevelLoader.levelName);

    // Clearing the last lesson, -1, skips any help screen and starts stage 0 straight in play.
    Phone.play(-1);
    Phone.moves(SHUFFLE);
    Phone.settle();
    assertEquals(4, GameState.state);
    assertEquals(0, GameState.levelIndex);
    assertEquals("Stocking", LevelLoader.levelName);
  }

  @Test
  public void status_showsInPlayAndItsEntriesContinueMapRestartAndQuit() throws Exception
  {
    // A no-action key in play opens the status menu on entry 2, continue. Entry 3 opens the map,
    // and FIRE there returns to play.
    Phone.play(0);
    select(Phone.ACTION);
    assertEquals(1, GameState.state);
    assertEquals(2, GameState.menuPos);
    select(fire);
    assertEquals(4, GameState.state);

    select(Phone.ACTION);
    cursor(2, 3);
    select(fire);
    assertEquals(5, GameState.state);
    select(fire);

    // Entry 1 restarts the stage: play resumes, then after 130 frames the death screen shows with
    // a life taken.
    select(Phone.ACTION);
    cursor(2, 1);
    Phone.tap(fire);
    assertEquals(4, GameState.state);
    Phone.frames(130);
    Phone.settle();
    assertEquals(9, GameState.state);
    assertEquals(3, GameState.lives);

    // The first key leaves the death screen, the second opens the status menu, and entry 0 quits
    // to the main menu.
    select(Phone.ACTION);
    select(Phone.ACTION);
    cursor(2, 0);
    select(fire);
    assertEquals(0, GameState.state);
  }

  @Test
  public void map_opensFromTheSoftKeyOnTheLastStagePansWithArrowsWithinItsEdgesAndReturnsToPlay() throws Exception
  {
    // Soft key -7 opens the map. Panning toward the top-left first shows the view already at that
    // edge; five frames right and down then move it 10 each way.
    Phone.play(2);
    Phone.press(-7, true);
    Phone.press(-7, false);
    Phone.settle();
    assertEquals(5, GameState.state);
    int x = GameState.viewX, y = GameState.viewY;
    pan(Canvas.LEFT, Canvas.UP);                // the view starts at the map's top left edges
    assertEquals(x, GameState.viewX);
    assertEquals(y, GameState.viewY);
    pan(Canvas.RIGHT, Canvas.DOWN);
    assertEquals(x + 10, GameState.viewX);
    assertEquals(y + 10, GameState.viewY);
    pan(Canvas.LEFT, Canvas.UP);
    assertEquals(x, GameState.viewX);
    assertEquals(y, GameState.viewY);
    select(fire);
    assertEquals(4, GameState.state);
  }

  /** Holds two arrows for five frames, then paints, where the map view keeps to the map. */
  void pan(int across, int down) throws Exception
  {
    Phone.press(Phone.key(across), true);
    Phone.press(Phone.key(down), true);
    Phone.frames(5);
    Phone.press(Phone.key(across), false);
    Phone.press(Phone.key(down), false);
    Phone.paint();
  }

  @Test
  public void credits_scrollAndReturnToTheMenu() throws Exception
  {
    // Credits start at the top; five frames with DOWN held scroll viewY by 10.
    Phone.enter(13);
    assertEquals(0, GameState.viewY);
    Phone.press(Phone.key(Canvas.DOWN), true);
    Phone.frames(5);
    Phone.press(Phone.key(Canvas.DOWN), false);
    assertEquals(10, GameState.viewY);
    select(fire);
    assertEquals(0, GameState.state);
  }

  @Test
  public void exit_savesTheRecordEndsTheMidletAndTheRestartReadsItBack() throws Exception
  {
    // Menu entry 3 ends the MIDlet. Frames are stepped, up to 100, until Engine.midlet is cleared,
    // and the level's tiles are released as well.
    GameState.unlockedLevel = 1;
    GameState.highScore = 4321;
    Phone.enter(0);
    cursor(GameState.menuPos, 3);
    Phone.tap(fire);
    for (int i = 0; i < 100 && Engine.midlet != null; i++) Phone.frames(1);
    assertNull(Engine.midlet);
    assertNull(LevelLoader.tiles);

    // The in-memory values are zeroed before the restart, so 4321 and stage 1 can only come from
    // the saved record. The stage chooser then opens on the unlocked stage.
    GameState.unlockedLevel = 0;
    GameState.highScore = 0;
    GameState.levelIndex = 0;
    Phone.start();
    assertEquals(4321, GameState.highScore);
    assertEquals(1, GameState.unlockedLevel);
    Phone.enter(6);
    assertEquals(1, GameState.menuPos);
  }
}
