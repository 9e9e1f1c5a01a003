/*
 * Checks single game rules on small hand-made maps. Each test starts stage 0 through Phone.play,
 * lays a grid over the loaded level with Phone.grid, and calls that rule's routine on the display
 * thread. The player and its target are parked at (99,99), off every grid, so they touch no cell
 * unless a test places them. Other tests check the level header, the byte and CRC helpers, the
 * palette tint and the key mapping.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on small maps laid into a loaded level. */
public class RulesTest
{
  @Before
  public void start() throws Exception
  {
    Phone.start();
    Phone.play(0);
    GameState.playerX = GameState.targetX = 99;
    GameState.playerY = GameState.targetY = 99;
  }

  /**
   * Runs one pass of the falling rule over the whole grid.
   */
  static void fall() throws Exception
  {
    Phone.run(new Runnable() { public void run() { Physics.fallAll(); } });
  }

  /**
   * Places the player at (x,y) and lets computeMove judge a move in the given direction. The tests
   * use 1 up, 2 down, 3 left and 4 right. It returns the direction left behind, which is 0 when
   * the move is blocked.
   */
  static int tryMove(int x, int y, final int direction) throws Exception
  {
    GameState.playerX = x;
    GameState.playerY = y;
    Phone.run(new Runnable() { public void run() {
      GameState.moveDirection = (byte)direction;
      TileGrid.computeMove();
    } });
    return GameState.moveDirection;
  }

  /**
   * Reads the top-left pixel and drops its alpha byte, giving 0xRRGGBB.
   */
  static int rgb(Image image)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  @Test
  public void falling_dropsIntoSpaceRollsOffRoundThingsLeftFirstAndNotIntoTheCellBeingEntered() throws Exception
  {
    // The legend maps 'r' to tile 0 and ' ' to tile 6, so after the fall the top cell is empty and
    // the rock is one row lower.
    Phone.grid("r  ", "   ", "###");
    fall();
    assertEquals(6, Phone.tile(0, 0));
    assertEquals(0, Phone.tile(0, 1));

    Phone.grid("   ", " r ", " r ", "###");
    fall();
    assertEquals(0, Phone.tile(0, 2));          // both sides open: left
    Phone.grid(".r ", ".r ", "###");
    fall();
    assertEquals(0, Phone.tile(2, 1));          // left blocked: right

    Phone.grid(" r  r  r  r ", " (  )  o  # ", "############");
    fall();
    assertEquals(0, Phone.tile(0, 1));          // 12 sends it left
    assertEquals(0, Phone.tile(5, 1));          // 13 sends it right
    assertEquals(0, Phone.tile(6, 1));          // 55 either way, left first
    assertEquals(0, Phone.tile(10, 0));         // a flat wall holds it

    // With the player's target on the gap below, the rock stays put instead of falling into the
    // cell being entered.
    Phone.grid("r", " ", "#");
    GameState.targetX = 0;
    GameState.targetY = 1;
    fall();
    assertEquals(0, Phone.tile(0, 0));
  }

  @Test
  public void landing_aRockAboveThePlayerKillsAndAnEggThatLandsHatches() throws Exception
  {
    // A rock two rows above the player falls onto it and sets deathTimer to 1.
    Phone.grid("r", " ", "P");
    GameState.playerX = 0;
    GameState.playerY = 2;
    fall();
    assertEquals(1, GameState.deathTimer);

    // The egg, tile 24, is still falling after one pass. It lands on the second pass, where it
    // becomes tile 47 and actor 0 starts at phase 1 with homeY 2.
    Phone.grid("e", " ", " ", "#");
    GameState.deathTimer = 0;
    fall();
    assertEquals(24, Phone.tile(0, 1));         // still falling: no hatch
    fall();
    assertEquals(47, Phone.tile(0, 2));
    assertEquals(1, GameState.actors[0].phase);
    assertEquals(2, GameState.actors[0].homeY);
  }

  @Test
  public void moving_pushesOnlySidewaysIntoSpaceAndCrushesAMonster() throws Exception
  {
    // Pushing left moves the rock into the space beyond it; earth beyond it, or a push upward,
    // blocks the move.
    Phone.grid(" rP", "   ");
    assertEquals(3, tryMove(2, 0, 3));
    assertEquals(0, Phone.tile(0, 0));

    Phone.grid(".rP", "   ");
    assertEquals(0, tryMove(2, 0, 3));          // earth behind the rock
    Phone.grid(" ", "r", "P");
    assertEquals(0, tryMove(0, 2, 1));          // never upwards

    // A rock pushed right onto the monster at (2,0) sets actor 0's phase to 0, and the player's
    // move still goes ahead.
    Phone.grid("Pr ", "###");
    Enemy.spawn(2, 0);
    GameState.actors[0].phase = 40;
    GameState.monstersLeft = 1;
    assertEquals(4, tryMove(0, 0, 4));
    assertEquals(0, GameState.actors[0].phase);
  }

  @Test
  public void moving_wallsAndTheMapEdgeBlockAnd27IsSolidWhileDiamondsRemain() throws Exception
  {
    Phone.grid("P#", "X ");
    assertEquals(0, tryMove(0, 0, 4));
    assertEquals(0, tryMove(0, 0, 3));          // off the map reads as tile 53
    assertEquals(0, tryMove(0, 0, 1));
    GameState.diamondsLeft = 1;
    assertEquals(0, tryMove(0, 0, 2));
    GameState.diamondsLeft = 0;
    assertEquals(2, tryMove(0, 0, 2));
  }

  @Test
  public void death_blinkEndsInState64AfterItsTicksAndNoNewHiScoreGivesPlainGameOver() throws Exception
  {
    // With deathTimer started at 1, the fade is still on after 126 frames and ends on the 127th
    // with state 64 requested. On the last life without a new record, game over is state 10.
    GameState.playerX = LevelLoader.startX;
    GameState.playerY = LevelLoader.startY;
    GameState.deathTimer = 1;
    Phone.frames(126);
    assertTrue(GameState.fadingIn);
    Phone.frames(1);
    assertFalse(GameState.fadingIn);
    assertEquals(64, GameState.pendingState);

    GameState.lives = 1;
    GameState.highScore = GameState.score + 1;
    Phone.settle();
    assertEquals(10, GameState.state);
  }

  @Test
  public void levelFile_headerGivesColourNameAndSizeTilesAreStoredLastFirstAnd31IsEmpty() throws Exception
  {
    assertEquals(2, GameState.maxLevel);        // the count byte less the four lessons
    Phone.play(-1);
    assertEquals("Shuffle", LevelLoader.levelName);
    assertEquals(0x0000FF, GameState.tintColor);
    assertEquals(9, LevelLoader.mapWidth);
    assertEquals(5, LevelLoader.mapHeight);
    assertEquals(4, LevelLoader.startX);
    assertEquals(3, LevelLoader.startY);
    assertEquals(0, Phone.tile(4, 2));
    assertEquals(1, Phone.tile(2, 1));
    assertEquals(6, Phone.tile(1, 3));          // stored as 31
    Phone.play(-2);
    assertEquals(0x00FFFF, GameState.tintColor);
  }

  @Test
  public void gameLoop_readsAndWritesBigEndianComputesCrc32AndFindsAfterAPartialMatch()
  {
    // 4096 is 0x00001000, written high byte first. FF FF FF FE reads back as -2. 0xCBF43926 is the
    // standard CRC-32 check value for "123456789". PLTE is found at 3 after a partial match of PL
    // at 1.
    byte[] buf = new byte[4];
    GameLoop.writeInt(buf, 0, 4096);
    assertArrayEquals(new byte[] { 0, 0, 0x10, 0 }, buf);
    assertEquals(-2, GameLoop.readInt(new byte[] { -1, -1, -1, -2 }, 0));
    assertEquals(0xCBF43926, GameLoop.crc32(0, "123456789".getBytes(), 0, 9));
    assertEquals(3, GameLoop.indexOf("xPLPLTE".getBytes(), 0, "PLTE".getBytes()));
    assertEquals(-1, GameLoop.indexOf("PLTx".getBytes(), 0, "PLTE".getBytes()));
  }

  @Test
  public void tint_recoloursBlueDominantPaletteEntries() throws Exception
  {
    // The placeholder art is (40,40,200): plain menu white, highlight yellow, Stocking red.
    assertEquals(0xEFEFC7, rgb(ImageLoader.mainImage));
    assertEquals(0xEFE300, rgb(ImageLoader.mainImageHighlight));
    assertEquals(0x808080, rgb(ImageLoader.nameImage));
    assertEquals(0xEF2800, rgb(ImageLoader.skinTiles[6]));
  }

  @Test
  public void keys_fireIsIgnoredInPlayAKeyWithNoActionActsAndSoftKeysServeTheFullCanvas() throws Exception
  {
    // In play, FIRE leaves slot 4 of keyStates at 0, while the no-action key and soft key -6 set
    // it to 3. In the main menu, both -7 and FIRE set it to 3.
    Phone.press(Phone.key(Canvas.FIRE), true);
    assertEquals(0, KeyInput.keyStates[4]);
    Phone.press(Phone.ACTION, true);
    assertEquals(3, KeyInput.keyStates[4]);
    Phone.press(Phone.ACTION, false);
    Phone.press(-6, true);
    assertEquals(3, KeyInput.keyStates[4]);
    Phone.press(-6, false);
    Phone.press(-7, true);
    assertEquals(5, GameState.pendingState);    // in play -7 asks for the map

    Phone.enter(0);
    Phone.press(-7, true);
    assertEquals(3, KeyInput.keyStates[4]);
    Phone.press(-7, false);
    Phone.press(Phone.key(Canvas.FIRE), true);
    assertEquals(3, KeyInput.keyStates[4]);
  }
}
