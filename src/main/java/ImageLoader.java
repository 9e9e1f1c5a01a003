/*
 * Loads PNG resources as raw bytes and recolours them before decoding. The PLTE palette is tinted
 * in place and its chunk CRC recomputed, so the decoder still accepts the file. The tinted skin
 * sheet is cut into 64 tiles of 28 pixels and the map sheet into 64 tiles of 6 pixels. The menu
 * images come in plain and highlighted variants.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageLoader
{
  static final int TILE_SIZE = 28;
  static final int SKIN_TILE_SIZE = 28;
  
  static Image[] skinTiles;
  static Image[] mapTiles;
  static Image titleImage;
  static Image nameImage;
  static Image mainImage;
  static Image mainImageHighlight;
  static Image statusImage;
  static Image statusImageHighlight;
  static Image pracImage;
  static Image pracImageHighlight;
  
  static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
  
  /**
   * These are the cells used for tiles 48-63 when the skin sheet has no fourth row. For example,
   * tile 52 uses entry 4, which is 7, so it is drawn from row 0, column 7.
   */
  static final byte[] TILE_INDEX_REMAP = { 8, 9, 10, 11, 7, 7, 21, 21, 2, 0, 0, 0, 0, 0, 0, 0 };
   
  private static void tintPalette(byte[] data, int color)
  {	   
    int blue;
    int palLength;
	
    int red;
    int green;
	
    int plteOffset;	
                 
    int palBlue;
    int palRed;
    
    int palGreen;
    
    // On displays with fewer than 4 colours a light grey tint is used. A colour of 0xFF means the
    // image is left untinted.
    if (Engine.display.numColors() < 4) color = 0xE0E0E0;	    
    if (color == 0xFF) return;
      		
    // Find the PLTE chunk
    if ((plteOffset = GameLoop.indexOf(data, 0, new byte[] { 80, 76, 84, 69 })-4) < 0) return;
    	    	
    // indexOf finds the chunk type, and the 4 bytes before it hold the chunk length, so plteOffset
    // points at the length field and the palette data starts 8 bytes later.
    palLength = GameLoop.readInt(data, plteOffset);
    // A palette holds at most 256 entries of 3 bytes each.
    if (palLength > 768) return; 
                                              	    
    red = (color >>> 16);
    green = ((color >>> 8) & 0xFF);
	
    blue = (color & 0xFF);
	               	       
    for (int i=plteOffset+8; i < (plteOffset+8+palLength); i+=3)
    {          	    	
      palRed = data[i];
      if (palRed < 0) palRed += 256;
    	
      palGreen = data[i+1];    	    	
      if (palGreen < 0) palGreen += 256;
    	    	
      palBlue = data[i+2];    	        
      if (palBlue < 0) palBlue += 256;
    	    	
      // Only blue-dominant entries change: blue must be at least twice red and twice green. Blue
      // is scaled into each channel of the tint. For example, (20,30,200) with 0xFFF000 gives red
      // 20+199=219, green 30+187=217 and blue 0.
      if (palBlue >= (palRed << 1) && palBlue >= (palGreen << 1))
      {    	      	    	  
        palRed = palRed + ((palBlue*red) >> 8);
        if (palRed > 255) palRed = 255;
        
        palGreen = palGreen + ((palBlue*green) >> 8);
        if (palGreen > 255) palGreen = 255; 
        
        palBlue = (palBlue*blue) >> 8; 
        
        data[i] = (byte)palRed;
        data[i+1] = (byte)palGreen;
        data[i+2] = (byte)palBlue;
      }    	    	
    }
    // Update the chunk CRC
    GameLoop.writeInt(data, plteOffset+palLength+8, GameLoop.crc32(0, data, plteOffset+4, plteOffset+palLength+8));      
  }
  
  /**
   * Copies the resource one byte at a time and returns null if the resource does not exist. An
   * IOException partway through keeps the bytes read so far.
   */
  private static byte[] readResource(String resourceName)
  {
    ByteArrayOutputStream rout;
    InputStream midletInputStream;
    byte[] b;   
    
    midletInputStream = Engine.midlet.getClass().getResourceAsStream(resourceName);    	
    if (midletInputStream==null) return null;
    
    rout = new ByteArrayOutputStream();
    
    try
    {
      int read;
      
      while ((read=midletInputStream.read())>=0) rout.write(read);
            
      midletInputStream.close();
    }
    catch(IOException iex) { }
	      	
    b = rout.toByteArray();
	      	
    try { rout.close(); }
    catch(IOException iex) { }	    
	    
    return b;  	
  }  
  
  /**
   * Returns null if the resource is missing, shorter than 4 bytes or rejected by the decoder.
   * Tinting has to happen before decoding because images decoded this way are immutable.
   */
  static Image loadImage(String filename, int tintColor)
  {
    byte[] bytes;
    Image i;
    
    bytes = readResource(filename);    
    if (bytes == null) return null;
    
    if (bytes.length < 4) return null;
    
    tintPalette(bytes, tintColor);
    
    i=null;
    
    try
    {
      i = Image.createImage(bytes,0,bytes.length);
    }
    catch (IllegalArgumentException ae) { }
      	      
    return i;  	      	        
  }
  
  /**
   * The 64 tile images are created once and then reused. Each call redraws them from the skin
   * sheet chosen by skinIndex, tinted with the level colour. Returns 1 if the sheet fails to load.
   */
  private static int loadSkinTiles()
  {
    Image skinImage;
    Graphics g;
    int h;
    int index;
    int tileIndex; 
    
    // Init array if necessary    
    if (skinTiles==null) skinTiles = new Image[64];
    
    // Create any images that don't already exist
    for(int i=0; i<skinTiles.length; i++)
	{
      if (skinTiles[i]==null)
        skinTiles[i] = Image.createImage(SKIN_TILE_SIZE,SKIN_TILE_SIZE);      	
	}
     
    skinImage = loadImage("/data/skin"+GameState.skinIndex+".png", GameState.tintColor);
    if (skinImage==null) return 1;
    
    h = skinImage.getHeight();
    
    for(int i=0; i<skinTiles.length; i++)
    {
      tileIndex = i;
      
      if (tileIndex >= 48 && h < SKIN_TILE_SIZE*4)
        tileIndex = TILE_INDEX_REMAP[tileIndex & 0x0F];
        
      g = skinTiles[i].getGraphics();     
      // Drawing the sheet at a negative offset puts one 28-pixel cell at the tile's origin. The
      // column comes from the low 4 bits and the row from bits 4-5, so index 37 is column 5, row
      // 2, drawn at (-140,-56).
      g.drawImage(skinImage, -(tileIndex & 0x0F)*SKIN_TILE_SIZE, -((tileIndex >> 4) & 0x03)*SKIN_TILE_SIZE, ANCHOR_TOP_LEFT);
    }    
    
    return 0;  	
  }    
  
  /**
   * Cuts the map sheet the same way, with 6-pixel cells.
   */
  private static int loadMapTiles()
  {
    Image mapImage;
    Graphics g;
    
    // Init array if necessary    
    if (mapTiles==null) mapTiles = new Image[64];
    
    // Create any images that don't already exist
    for(int i=0; i<skinTiles.length; i++)
    {
      if (mapTiles[i]==null)
        mapTiles[i] = Image.createImage(6,6);      	
    }
     
    mapImage = loadImage("/data/map.png", GameState.tintColor);
    if (mapImage==null) return 1;

    for(int i=0; i<mapTiles.length; i++)
    {
      g = mapTiles[i].getGraphics();     
      g.drawImage(mapImage, -(i & 0x0F)*6, -((i >> 4) & 0x03)*6, ANCHOR_TOP_LEFT);
    }      
    
    return 0;    	
  }
  
  static int loadAllImages()
  {
    // The map tiles are only loaded once the skin has loaded. A result of 1 means either one
    // failed.
    if (loadSkinTiles()!= 0) return 1;
    if (loadMapTiles() != 0) return 1;
    return 0;
  }
  
  static void clearImages()
  {    
  }
  
  static void loadMenuImages()
  {
    // The highlighted variants are tinted 0xFFF000 where the plain ones use white.
    nameImage = loadImage("/data/name.png", 0xFF);
    mainImage = loadImage("/data/main.png", 0xFFFFFF);
    mainImageHighlight = loadImage("/data/main.png", 0xFFF000);
    statusImage = loadImage("/data/status.png", 0xFFFFFF);
    statusImageHighlight = loadImage("/data/status.png", 0xFFF000);
    pracImage = loadImage("/data/prac.png", 0xFFFFFF);
    pracImageHighlight = loadImage("/data/prac.png", 0xFFF000);      
  }    
}
