/**
 * Drives the frames and provides byte helpers. run pumps one frame and queues itself again with
 * callSerially, so each frame after the first runs on the display's event thread. The helpers read
 * and write big-endian ints, build the CRC-32 table, checksum byte ranges and search byte arrays
 * for a pattern.
 */
class GameLoop extends Thread
{
  static int[] crcTable = null;  
  
  public void run()
  {        
    Engine.pumpFrame();
    Engine.display.callSerially(this);    
  }
  
  /**
   * Writes big-endian: 0x12345678 becomes the bytes 12 34 56 78 starting at offset, and readInt
   * reverses this.
   */
  static void writeInt(byte[] buf, int offset, int value)
  {
    buf[offset+3] = (byte)value;
    value>>=8;
    buf[offset+2] = (byte)value;
    value>>=8;
    buf[offset+1] = (byte)value;
    value>>=8;
    buf[offset] = (byte)value;
  }  
  
  /**
   * Maps a signed byte to the range 0-255, so -1 becomes 255.
   */
  static int unsigned(byte b)
  {
    if (b >=0) return b;
    return b + 256;
  }
      
  static int readInt(byte[] buf, int offset)
  {
    int a = unsigned(buf[offset]);
    int b = unsigned(buf[offset+1]);
    int c = unsigned(buf[offset+2]);
    int d = unsigned(buf[offset+3]);      
    return (((a << 8) | b) << 8 | c) << 8 | d;
  }  
  
  // Initialize CRC calculation lookup table
  static void initCrcTable()
  {
    // This is the reflected CRC-32 table with polynomial 0xEDB88320, as used by PNG.
    crcTable = new int[256];
    
    for(int n=0; n<256; n++)
    {  
      int c = n;
      
      for(int k=0; k<8; k++)
      {
        if ((c & 1) != 0)
        {
          c = 0xEDB88320 ^ (c >>> 1);
        }
        else
        {
          c = c >>> 1;
        }   
      }
      
      crcTable[n] = c;
    }   
  }
  
  // Calculate checksum between start and end offsets given 
  // an initial checksum value (used for appending calculations
  // after an initial allocation of bytes).
  static int crc32(int crc, byte[] buf, int start, int end)
  {
    int c;
    
    if (crcTable == null) return 0;
    
    if (end > buf.length) end = buf.length;
    
    // A start value of 0 gives a standard CRC-32, and passing an earlier result continues the
    // checksum over a further range.
    c = ~crc;    
    
    for(int n=start; n<end; n++)    
      c = crcTable[(c ^ buf[n]) & 0xFF] ^ (c >>> 8);   
    
    return ~c;
  }   
      
  // Find a byte pattern in a buffer - return -1 if not found 
  static int indexOf(byte[] haystack, int start, byte[] needle)
  {      
    int match = 0;
    
    for(int i=start; i < haystack.length; i++)
    {
      if (haystack[i] != needle[match])
      {
        if (match > 0)
        {
          // After a partial match fails, the scan restarts one byte after where that match began.
          // For example, needle "ab" in "aab" fails at index 1, scans again from index 1 and
          // returns 1.
          i -= match;
          match=0;
        }
        continue;      
      }
      
      match++;
        
      if (match >= needle.length)
        return i+1-match; 
    }      
    
    return -1;
  }  
}
