/*
 * Turns key codes into five input slots using the canvas game actions and keeps two bits for each
 * slot. It also saves and restores the unlocked level and the high score as a 12-byte record in
 * the "Rep" record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class KeyInput
{
  // Key slots: 0 up, 1 down, 2 left, 3 right, 4 action
  static byte[] keyStates = new byte[5];
  
  /**
   * The record holds three big-endian ints: 4096 at offset 0, the unlocked level at 4 and the high
   * score at 8.
   */
  static final int RECORD_SIZE = 12;
  
  // Bit 0 is set while the key is down, bit 1 once it has been pressed
  private static void setKeyBit(int key, int value)
  {
    // A release clears only bit 0, so bit 1 still shows that a press happened after the key is let
    // go.
    if (value != 0) keyStates[key] |= 3;
    else keyStates[key] &= ~1;
  }
    
  static void onKey(int keyCode, int value)
  {
    int key = Engine.canvas.getGameAction(keyCode);      
    
    switch(key)
    {
      case Canvas.UP:
        setKeyBit(0, value);
        break;
      case Canvas.LEFT:
        setKeyBit(2, value);
        break;
      case Canvas.RIGHT:
        setKeyBit(3, value);
        break;
      case Canvas.DOWN:
        setKeyBit(1, value);
        break; 
      default:
        break;      
    }
    
    // FIRE counts as the action key in every state except 4, and keys with no game action (0)
    // count as action as well.
    if (GameState.state != 4 && key == Canvas.FIRE) 
        setKeyBit(4, value);
    
    if (key == 0) 
        setKeyBit(4, value);
    
    if (Engine.hasFullCanvas)
    {
      // Soft keys
      if (keyCode == -6) setKeyBit(4, value);
  
      // The -7 key, when pressed in state 4, asks for state 5. In any other state it sets the
      // action bit.
      if (keyCode == -7 && value != 0) 
      {
        switch(GameState.state)
        {
          case 4:
            StateMachine.requestState(5);
            break;
          default:
            setKeyBit(4, value);
            return;
        }
      }
    }        
  }
  
  // Closing on every path matches each open with a close.
  private static void closeStore(RecordStore rs)
  {
    try { if (rs!=null) rs.closeRecordStore(); } catch (RecordStoreException rse) {}
  }
  
  /**
   * Opening with create set to true means the first run finds an empty store and keeps the default
   * values. Only the first record is read.
   */
  static void loadRecord()
  {
    RecordStore rs = null;
    RecordEnumeration re;
    
    byte[] buf;
    
    try
    {      
      rs = RecordStore.openRecordStore("Rep", true);        
      if (rs==null) return;
      
      buf = new byte[RECORD_SIZE];
      
      re = rs.enumerateRecords(null, null, false);
      if (!re.hasNextElement()) return;
      
      rs.getRecord(re.nextRecordId(), buf, 0); 
      
      GameState.unlockedLevel = GameLoop.readInt(buf, 4);
      GameState.highScore = GameLoop.readInt(buf, 8);
    }
    catch (RecordStoreException rse) {}
    finally { closeStore(rs); }
  }
  
  static void saveRecord()
  {
    RecordStore rs = null;
    RecordEnumeration re;
    
    byte[] buf;
    
    try
    {
      rs = RecordStore.openRecordStore("Rep", true);        
      if (rs==null) return;
                
      buf = new byte[RECORD_SIZE];
      
      GameLoop.writeInt(buf, 0, 4096);      
      GameLoop.writeInt(buf, 4, GameState.unlockedLevel);
      GameLoop.writeInt(buf, 8, GameState.highScore); 
      
      re = rs.enumerateRecords(null, null, false);
      // The first record is overwritten if there is one, so the store holds a single record.
      if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), buf, 0, buf.length);
      else rs.addRecord(buf, 0, buf.length);
    }
    catch (RecordStoreException rse) {}
    finally { closeStore(rs); }
  }
}
