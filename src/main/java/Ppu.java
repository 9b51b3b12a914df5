/*
 * Emulates the picture processor one scanline at a time, building a 256-pixel line of palette
 * indices in bgPixels and then drawing it through console.screen. renderFrame renders one line per
 * call, and startFrame must be called at each frame start to reset the line count and reload the
 * scroll address. Background tiles are fetched first and sprites second, and the two share bgFlags
 * to settle sprite priority, sprite overlap and the sprite-0 hit. The CPU reaches the chip through
 * readRegister and writeRegister, which drive the control and mask bytes, the shared write toggle,
 * tempAddress, vramAddress and fineX. All memory goes through readMemory and writeVramData, where
 * memoryBanks maps each 1 KB window onto chrRom or vram.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Ppu {
    /**
     * bgPixels holds one line of palette indices, with 0x40 meaning nothing drawn. It has 272
     * entries because the 33 fetched tiles span 264 pixels before the fineX shift.
     */
    private int[] bgPixels;
    private Console console;
    private CpuBus cpuBus;
    public boolean chrRomPresent;
    public int paletteRam[];
    /**
     * bgFlags marks each pixel: bit 0 means an opaque background pixel, and bit 1 means a sprite
     * has already claimed the pixel.
     */
    private int bgFlags[];
    public int control;
    public int mask;
    public int status;
    public int bgPatternBase;
    private int spritePatternBase;
    /**
     * vramAddress and tempAddress share one layout: bits 0-4 hold coarse X, bits 5-9 coarse Y,
     * bits 10-11 the nametable, and bits 12-14 fine Y.
     */
    public int vramAddress;
    public int tempAddress;
    public int fineX;
    private int readBuffer;
    private int busLatch;
    private boolean lineOffScreen;
    public int oam[];
    public int oamAddress; 
    public int vram[];
    private boolean writeToggle;
    private int memoryBanks[];
    public boolean fourScreen;
    public boolean horizontalMirroring, verticalMirroring;
    private int vramIncrement;
    public int chrRom[];
    public int scanline;
    public boolean traceMemoryReads;
    
   
    /**
     * ntx and nty are the coarse tile column and row taken from vramAddress. The attribute byte
     * for a 4x4-tile block follows the 0x3C0 tile bytes of the same nametable.
     */
    private final void fetchBackgroundTiles() {
        // First, we need to read the attribute information which is stored in
        // the last 64 bytes of each nametable, following the nametable tile
        // data.
                
        int ntx = vramAddress & 31;
        int nty = (vramAddress & 0x3E0) >> 5;
        // For example, ntx = 6 and nty = 5 give attribute 0x23C0 + (4 << 1) + 1 = 0x23C9 and tile
        // 0x2000 + 6 + 160 = 0x20A6.
        int attributeAddress = 0x2000 + (vramAddress & 0xC00) + 0x3C0 + ((nty & 0xFFFC) << 1) + (ntx >> 2);
        int currentTileAddress = 0x2000 + (vramAddress & 0xC00) + (ntx & 31) + (nty << 5);
        int paletteBase=0;
        

        
        // Bit 1 of the row and of the column picks one of the four 2-bit fields in the attribute
        // byte, and that field is moved to bits 2-3. In the example above (nty&2 = 0, ntx&2 = 2),
        // the result is attr & 12.
        if ((nty & 2) == 0) {
            if ((ntx & 2) == 0) {
               
                paletteBase = (readMemory(attributeAddress) & 3) << 2;
            } else {
                paletteBase = readMemory(attributeAddress) & 12;
            }
        } else {
            if ((ntx & 2) == 0) {
                paletteBase = (readMemory(attributeAddress) & 48) >> 2;
            } else {
                paletteBase = (readMemory(attributeAddress) & 192) >> 4;
            }
        }
        
        // Starting at -fineX drops the first fineX pixels of the first tile. Writes begin only
        // once the index reaches 0, so 33 tiles still fill all 256 columns.
        int startX=-fineX;
        int flagIndex=-fineX;
        int tileAttributes=0;
        
        for (int tileColumn=0;tileColumn<33;tileColumn++) {
        
            int attrib;
            // A nonzero answer from the mapper replaces the palette bits for this tile with bits
            // 2-3 of that answer.
            if ((attrib=cpuBus.mapper.notifyFetch(1,currentTileAddress&0x3ff))!=0) paletteBase=attrib&12;
        
            
        // A tile's pattern is 16 bytes: 8 rows of the low plane, then 8 rows of the high plane at
        // +8. Fine Y from bits 12-14 picks the row.
        int pixelAddress = (bgPatternBase+(readMemory(currentTileAddress)<<4)+((vramAddress&0x7000)>>12));
        int patternByte1 = readMemory(pixelAddress);
        int patternByte2 = readMemory(pixelAddress+8);
            
        if (traceMemoryReads) cpuBus.mapper.tracePpuRead(pixelAddress);
        
        // The mask runs from bit 7 down, so bit 7 is the leftmost pixel. The two plane bits form
        // colour 0-3, which is combined with the palette bits.
        for (int rx=0x80;rx>0;rx>>=1) {
        int bgTemp = paletteBase;
        if ((patternByte1 & rx)!=0) bgTemp = bgTemp | 1;
        if ((patternByte2 & rx)!=0) bgTemp = bgTemp | 2;
        if ((bgTemp&3)!=0) {
            if (flagIndex>=0) bgFlags[flagIndex]=1;         
            if (startX>=0) bgPixels[startX]=bgTemp;
        } else {
            if (flagIndex>=0) bgFlags[flagIndex]=0;  
            if (startX>=0) bgPixels[startX]=0;
        }
        flagIndex++;  
        startX++;              
        }
        
        ntx++;
        currentTileAddress++;
        // After 32 tiles, continue in the horizontally adjacent nametable
        if ((ntx & 1) == 0) {
            if ((ntx & 3) == 0) {
                if ((ntx & 31) == 0) {
                    currentTileAddress = currentTileAddress ^ 0x400;
                    attributeAddress = attributeAddress ^ 0x400;
                    currentTileAddress -= 32;
                    attributeAddress -= 0x8;
                    ntx -= 32;
                }
                attributeAddress++;
            }
           
        if ((nty & 2) == 0) {
            if ((ntx & 2) == 0) {
                paletteBase = (readMemory(attributeAddress) & 3) << 2;
            } else {
                paletteBase = readMemory(attributeAddress) & 12;
            }
        } else {
            if ((ntx & 2) == 0) {
                paletteBase = (readMemory(attributeAddress) & 48) >> 2;
            } else {
                paletteBase = (readMemory(attributeAddress) & 192) >> 4;
            }
        }
        
        }
        }
                             
        // With mask bit 1 clear, the first and last 8 entries of the line are reset to 0x40.
        if ((mask&2)==0) {
            for (int i=0;i<8;i++) {
                bgPixels[i]=0x40;
                bgPixels[255-i]=0x40;
            }
        }
    }
    
    
    private final void evaluateSprites(int scanline) {
        int sprites=0;
        // Control bit 5 selects 16-line sprites. Clearing status bit 5 restarts the overflow flag
        // on every line.
        int height = ((control & 32) != 0) ? 16 : 8;
        status = status & 0xDF;
                
        // Evaluate sprites for this scanline
        // Notify the mapper of a sprite tile fetch
        cpuBus.mapper.notifyFetch(0,0);
        for (int i=0;i<64;i++) {            
            // The stored Y is one less than the first line the sprite covers.
            int sy = oam[i*4]+1;            
            
            int dy = scanline - sy;
            // Check Y range.
            if (dy >= 0 && dy < height) {
            // The flag is set when the eighth sprite is found on a line. All in-range sprites are
            // still drawn after that.
            if (++sprites>=8) this.status|=0x20;
                int tile = oam[(i*4)+1];
                int attributes = oam[(i*4)+2];
                int sx=oam[(i*4)+3];
                
                int flipY = (attributes & 128) != 0?1:0; 
                int flipX = (attributes & 64) != 0?1:0;
                int priority = (attributes & 32) != 0?1:0;
                
                int pixelX = 0;
                int pixelEndX = 8;
                int xDirection = 1;
                int pixel = 0;
                                
                // Attribute bits 1 and 0 become palette bits 3 and 2. Adding 16 later selects the
                // sprite half of paletteRam.
                if ((attributes&2)!=0) pixel=8;
                if ((attributes&1)!=0) pixel|=4;
                
                // Calculate how many pixels to draw if sprite is partially off-screen.
                if (sx+7>255) pixelEndX -= (sx + 7 - 255);
                
                // pixelY is the row inside the sprite, from 0 to height - 1. For example, scanline
                // 50 with stored Y 40 gives sy 41 and row 9.
                int pixelY = scanline-sy;
                int pixelOriginX = sx;
                int pixelFlagIndex = sx;
                
                // Check if we need to flip the sprite
                if (flipX!=0) {
                    // For example, with sx = 250, pixelEndX first becomes 6. Unflipped, pixelX
                    // runs 0..5; flipped, it runs 7 down to 2 (end 7 - 6 = 1). The number of
                    // pixels drawn and the screen columns stay the same.
                    xDirection = -1;
                    pixelX = 7;
                    pixelEndX = pixelX - pixelEndX;          
                }
                
                if (flipY!=0) {
                    pixelY = height-1-pixelY;
                }
       
                if (traceMemoryReads) {
                    cpuBus.mapper.tracePpuRead(tile << 4);
                }
                
                for (;pixelX!=pixelEndX;pixelX+=xDirection) {
                    // Skip pixels already covered by an earlier sprite.
                    if ((bgFlags[pixelFlagIndex]&2)==0) {
                        int pixelAddress;
                        int spriteMask;
                        if (height == 16) 
                        {                            
                            // In 16-line mode, tile bit 0 picks the 0x1000 table instead of
                            // spritePatternBase. The top half uses the even tile and the bottom
                            // half the odd tile. For example, tile 0x05 at row 3 gives 0x50 +
                            // 0x1000 - 0x10 = 0x1040.
                            pixelAddress = tile << 4;                       
                            if ((tile&1)!=0) {                               
                                pixelAddress+=0x1000; 
                                if (pixelY<8) pixelAddress-=0x0010;
                                                      
                            } else {
                                                              
                                if (pixelY>=8) pixelAddress+=0x0010;                            
                            }
                        pixelAddress = pixelAddress + (pixelY & 7);
                        spriteMask = 0x80 >> (pixelX & 7);                                    
                        } 
                        else
                        {
                        pixelAddress = tile << 4;
                        pixelAddress += (pixelY & 7);
                        pixelAddress += spritePatternBase;
                        spriteMask = 0x80 >> (pixelX & 7);
                        }                    

                        // Only palette bits 2-3 are kept, so colour bits left over from the
                        // previous pixel are cleared first.
                        pixel = pixel&12;
                        if ((readMemory(pixelAddress) & spriteMask)!=0) pixel = pixel | 1;
                        pixelAddress += 8;
                        
                        if ((readMemory(pixelAddress) & spriteMask)!=0) pixel|=2;   
                        
                        if ((pixel&3)!=0) {
                        // The sprite-0 hit needs a flag value of exactly 1, meaning an opaque
                        // background pixel not yet claimed by a sprite. It is tested before the
                        // left-edge and right-edge clipping below.
                        if (i == 0 && bgFlags[pixelFlagIndex]==1) {
                                status|=64;
                            }
                        // Sprite pixels whose starting column is below 8 or at or above 248 are
                        // drawn only when mask bit 2 is set.
                        if ((mask & 4)!=0 || (pixelOriginX>=8&&pixelOriginX<248)) {
                            if (priority!=0) {
                            // A behind-background sprite still claims the pixel, so later sprites
                            // cannot show there even when this one is hidden.
                            bgFlags[pixelFlagIndex]|=2;
                            if ((bgFlags[pixelFlagIndex]&1)==0) {
                                bgPixels[pixelOriginX] = 16 + pixel;
                            }
                        } else {
                                bgPixels[pixelOriginX]= 16 + pixel;
                                bgFlags[pixelFlagIndex]|=2;
                            }
                        }
                        }                
                    
                }
                // Both indices advance on every step, including skipped and transparent pixels, so
                // columns stay aligned with pixelX.
                pixelOriginX++;
                pixelFlagIndex++;
            }
            }
            }

    }
    
    public Ppu(CpuBus cpuBus,Console console) {
        paletteRam = new int[32];
        // chrRom is not assigned here; reset must run before any pattern-table access, since
        // readPatternTable reads chrRom.length.
        bgPixels = new int[272];
        bgFlags = new int[280];
        control = 0;
        mask = 0;
        status = 0;
        bgPatternBase=0;
        spritePatternBase=0x1000;
        vramAddress = 0;
        tempAddress = 0;
        fineX = 0;
        readBuffer = 0;
        busLatch = 0;
        lineOffScreen=false;
        oam=new int[256];
        oamAddress=0;
        vram=new int[0x4000];
        chrRomPresent=false;
        writeToggle = false;
        memoryBanks=new int[12];
        fourScreen=false;
        horizontalMirroring=false;
        verticalMirroring=false;
        vramIncrement=1;
        this.console=console;
        this.cpuBus=cpuBus;

    }
       
    public final boolean isNmiEnabled() {
        if ((control & 128) != 0) return true; 
        return false;
    }
    
    public final void renderFrame() {
        
        // Renders one scanline per call. bgPixels is reset to 0x40 so that columns nothing draws
        // into are left marked as empty.
        boolean backgroundActive=true;
                            
        for (int i=0;i<bgPixels.length;i++) bgPixels[i]=0x40;    
        
       if ((mask & 0x18)==0) backgroundActive=false;
              
       if (backgroundActive) {
           // When background or sprites are on, the horizontal scroll bits are reloaded from
           // tempAddress before the fetch, and fine or coarse Y is advanced after it.
           copyHorizontalBits();
           backgroundActive=renderScanline();
           incrementVramY();
       } else backgroundActive=renderScanline();
      
       scanline++;
       
       //Send picture to graphics engine
       try {
       // A line is converted and drawn only when checkScanline reported it on screen. Each entry
       // other than 0x40 becomes a 6-bit colour from paletteRam, and 0x40 is passed through
       // unchanged.
       if (!backgroundActive) {
            for (int i=0;i<bgPixels.length;i++) {
            if (bgPixels[i]!=0x40) bgPixels[i]= paletteRam[bgPixels[i]]&63;
            }   
           console.screen.drawLine(bgPixels);    
       }
            
       } 
        catch (Exception ex) 
        {
            
        // Any exception raised while drawing is caught here and only logged.
        cpuBus.log("Graphics Engine not initialised and PPU write was attempted");
        }
        
    }
    
    // Restarts the scanline count and reloads the VRAM address when rendering is on
    public final void startFrame() {
        scanline = 0;
        if ((mask & 0x18) != 0) {
            vramAddress = tempAddress;
        }
    }
    
    private final boolean renderScanline() {

      lineOffScreen=console.screen.checkScanline(scanline);
       
      // Flags are cleared for every line. Sprites run after the background so they can read its
      // bit-0 flags for priority and the sprite-0 hit.
      for (int i=0;i<bgFlags.length;i++) bgFlags[i]=0;
       
        if ((mask&8)!=0) fetchBackgroundTiles();
        if ((mask&16)!=0) evaluateSprites(scanline);
        return lineOffScreen;
    }
    
    public final void loadState(InputStream inputStream) throws IOException {
   
    // Reads fields in the order saveState writes them, starting after the "PPU" tag and length.
    // chrRom and chrRomPresent are not part of the saved state.
    for (int i=0;i<paletteRam.length;i++) paletteRam[i]=inputStream.read()&255;    
    
    control=StreamUtil.readByte(inputStream);
    mask=StreamUtil.readByte(inputStream);
    status=StreamUtil.readByte(inputStream);
    bgPatternBase=StreamUtil.readInt(inputStream);
    spritePatternBase=StreamUtil.readInt(inputStream);
    vramAddress=StreamUtil.readShort(inputStream);
    tempAddress=StreamUtil.readShort(inputStream);
    fineX=StreamUtil.readByte(inputStream);
    readBuffer=StreamUtil.readByte(inputStream);
    busLatch=StreamUtil.readByte(inputStream);
    
    
    for (int i=0;i<memoryBanks.length;i++) memoryBanks[i]=StreamUtil.readInt(inputStream); 
    for (int i=0;i<vram.length;i++) vram[i] = StreamUtil.readByte(inputStream);
    
    writeToggle=StreamUtil.readByte(inputStream)==255;
    fourScreen=StreamUtil.readByte(inputStream)==255;
    horizontalMirroring=StreamUtil.readByte(inputStream)==255;
    verticalMirroring=StreamUtil.readByte(inputStream)==255;
    vramIncrement=StreamUtil.readByte(inputStream);
    for (int i=0;i<oam.length;i++) oam[i] = StreamUtil.readByte(inputStream);
    oamAddress=StreamUtil.readByte(inputStream);
    // The palette is regenerated with the restored mask so the colour emphasis matches the loaded
    // state.
    cpuBus.paletteGenerator.generate(console.screen.chromaticity,console.screen.hueTint,console.screen.grayscale,mask);
    }
        
    public final void saveState(OutputStream outputStream) throws IOException {
        
    outputStream.write("PPU".getBytes());         
        
    // 32 palette bytes, 3 register bytes, 15 bytes for two ints, two shorts and three bytes, 48
    // for the bank ints, 16384 for VRAM, 5 for four flags and the increment, 256 for OAM and 1 for
    // its address add up to 16744.
    StreamUtil.writeShort(outputStream,paletteRam.length+3+15+memoryBanks.length*4+vram.length+5+oam.length+1);    
    
    for (int i=0;i<paletteRam.length;i++) {
    StreamUtil.writeByte(outputStream, paletteRam[i]);
    }
    
    StreamUtil.writeByte(outputStream, control);
    StreamUtil.writeByte(outputStream, mask);
    StreamUtil.writeByte(outputStream, status);
    StreamUtil.writeInt(outputStream, bgPatternBase);
    StreamUtil.writeInt(outputStream, spritePatternBase);      
    StreamUtil.writeShort(outputStream, vramAddress);
    StreamUtil.writeShort(outputStream, tempAddress);
    StreamUtil.writeByte(outputStream, fineX);
    StreamUtil.writeByte(outputStream, readBuffer);
    StreamUtil.writeByte(outputStream, busLatch);
    
    for (int i=0;i<memoryBanks.length;i++) StreamUtil.writeInt(outputStream, memoryBanks[i]);
    for (int i=0;i<vram.length;i++) {
    StreamUtil.writeByte(outputStream, vram[i]);    
    }
    
    outputStream.write(writeToggle?255:0);
    outputStream.write(fourScreen?255:0);
    outputStream.write(horizontalMirroring?255:0);
    outputStream.write(verticalMirroring?255:0);
    StreamUtil.writeByte(outputStream, vramIncrement);
    
    for (int i=0;i<oam.length;i++) {
    StreamUtil.writeByte(outputStream, oam[i]);
     }
    StreamUtil.writeByte(outputStream, oamAddress);
    
    }
    
    public final void writeRegister(int reg,int value) {
        
        // busLatch keeps the last written byte, which reads of write-only registers return. Only
        // the low 3 bits of reg matter, so the eight registers repeat every 8 addresses.
        busLatch = value & 255;
        reg = 0x2000 + (reg & 7);
        switch (reg & 7) {
            case 0:
                control = value;
                // For example, value 0x13 sets bgPatternBase to 0x1000 and spritePatternBase to 0.
                // It leaves the increment at 1 and puts nametable 3 into tempAddress bits 10-11
                // (0xC00).
                bgPatternBase = ((value & 16) != 0) ? 0x1000 : 0;
                spritePatternBase = ((value & 8) != 0) ? 0x1000 : 0;
                // An increment of 32 steps one tile row through a nametable per data access, and
                // an increment of 1 steps one tile column.
                vramIncrement = ((value & 4) != 0) ? 32 : 1;
                tempAddress &= 0xF3FF;
                tempAddress |= ((value & 0x03) << 10);
                break;              
            case 1:
               
                // The palette is generated again only when bits 5-7 of the new value differ
                // from the current mask (colour emphasis).
                if ((mask&224)!=(value&224)) cpuBus.paletteGenerator.generate(console.screen.chromaticity,console.screen.hueTint,console.screen.grayscale,value);
                mask=value;
                break;
            case 2:
                // 0x2002
            // NOT USED
                break;
            case 3:
                //0x2003
            oamAddress = value;          
                break;
            case 4:
                //0x2004
            oam[oamAddress] = (value & 0xFF);
            // OAM writes advance the address and wrap from 255 to 0.
            oamAddress++;
            oamAddress = oamAddress & 0xFF;
                 
            break;
            case 5:
                //0x2005
                writeScroll(value);
                break;
            case 6:
                writeAddress(value);
                //0x2006
                break;
            case 7:
                //0x2007
                writeVramData(value);
                break;
        }     
        
        
    }
    
    
    /**
     * memoryBanks entries 0-7 give the start of each 1 KB pattern window (0x0000-0x1FFF), and
     * entries 8-11 give the four nametables from 0x2000. updateMirroring rewrites 8-11 right
     * after. An empty chrRom makes pattern reads and writes go to vram.
     */
    public final void reset(int chrRom[],boolean vertmirroring,boolean fourscreenmirroring) {
        control = 0;
        mask = 0;
        status = 0;
        
        // Clear the VRAM
        for (int i=0;i<vram.length;i++) vram[i]=0;
        
        // Entries 0-7 start out as the identity layout, so pattern address n maps to offset n.
        memoryBanks[0]=0x0;
        memoryBanks[1]=0x400;
        memoryBanks[2]=0x800;
        memoryBanks[3]=0xC00;
        
        memoryBanks[4]=0x1000;
        memoryBanks[5]=0x1400;
        memoryBanks[6]=0x1800;
        memoryBanks[7]=0x1C00;

        memoryBanks[8]=0x2000;
        memoryBanks[9]=0x2000;
        memoryBanks[10]=0x2000;
        memoryBanks[11]=0x2000;

        fourScreen=fourscreenmirroring;
        verticalMirroring=vertmirroring;
        horizontalMirroring=!vertmirroring;

        // This must follow the three flag assignments, because updateMirroring reads them to fill
        // entries 8-11.
        updateMirroring();

                
        this.chrRom=chrRom;
        
        oamAddress=0;
        for (int i=0;i<oam.length;i++) oam[i]=0;
        
        
        bgPatternBase=0;
        spritePatternBase=0;
        scanline=0;
        
        clearWriteToggle();
        
        vramAddress = 0;
        tempAddress = 0;
        fineX = 0;
        readBuffer = 0;
        busLatch = 0;
        vramIncrement = 1;
        cpuBus.paletteGenerator.generate(console.screen.chromaticity,console.screen.hueTint,console.screen.grayscale,0);
       
        if (chrRom.length==0) {
            chrRomPresent=false;    
        } else {
            chrRomPresent=true;
        }
    }
    
    private final void copyHorizontalBits() {
        // Only coarse X and the horizontal nametable bit (mask 0x41F) are copied, so the vertical
        // position advanced by incrementVramY is kept.
        vramAddress = vramAddress & 0xFBE0;
        vramAddress |= (tempAddress&0x41F);
        
    }
    
    private final void incrementVramY() {
        // Check if fine Y is at its last row.
        if ((vramAddress&0x7000)==0x7000) {
            // Reset fine bits
            vramAddress = vramAddress & 0x8FFF;
            // Check if coarse Y == 29
            if ((vramAddress & 0x3E0) == 928) {
                // switch vertical nametable
                vramAddress ^= 0x800;
                // reset coarse Y
                vramAddress = vramAddress & 0xFC1F;
            } else {
                // Check if coarse Y == 31
                if ((vramAddress & 0x3E0) == 992) {
                    // reset coarse Y
                    vramAddress = vramAddress & 0xFC1F;
                } else {
                    // increment coarse Y
                   vramAddress += 0x20;
                }
           }
        } else {

           vramAddress += 0x1000;
        }
      }
    
    
    public final int readRegister(int reg) {
      // 0x2000, 0x2001, 0x2003, 0x2005 and 0x2006 are PPU Write only
     
        switch (reg & 7) {
          case 0:
            return busLatch & 255;
          case 1:
            return busLatch & 255;
          case 2:
              // 0x2002 (Status) returns the top 3 status bits combined with the bus latch's lower 5 bits.
              // Reading it clears the write toggle and the VBlank flag.
             clearWriteToggle();
             // For example, status 0xC0 with busLatch 0x1F returns 0xDF, and status becomes 0x40.
             int result = status;
             status = status & 0x7F;
             return ((result & 0xE0) | (busLatch & 0x1F));
          case 3:
            return busLatch & 255;
          case 4:
            // OAM reads do not advance oamAddress.
            return oam[oamAddress];
          case 5:
            return busLatch & 255;
          case 6:
            return busLatch & 255;
          case 7:
              // 0x2007 (Read on VRAM) is buffered: the previous buffer contents are returned
              // and the buffer is refilled from the current VRAM address.
            busLatch = readBuffer;
            readBuffer = readVramData();
            return busLatch;                    
        }        
        return 0;
    }
    
    public final int readVramData() {
        int addr = vramAddress;
        // vramAddress grows by the increment before masking and is not itself kept within 14 bits.
        // Every access masks it with 0x3FFF instead.
        vramAddress += vramIncrement; 
        
        addr = addr & 0x3FFF;
        return readMemory(addr);
    }
     
    public final int readMemory(int addr) {
        if (addr < 0x2000) {
            return readPatternTable(addr);
        } else if (addr >= 0x3000) {
            // From the range 0x3000 to 0x3EFF, anything read is mirrored.
            // From the range 0x3F00 to 0x3FFF, the palette RAM is read.
            if (addr >= 0x3F00) {
                return paletteRam[addr & 31];
            }
            // Clearing bit 12 folds 0x3000-0x3EFF onto 0x2000-0x2EFF; for example, 0x3123 reads
            // 0x2123.
            addr = addr & 0xEFFF;
        }
        return readVram(addr);

    }
    
    private final int readPatternTable(int addr) {
        addr = addr & 0x1FFF;
        
        if (chrRom.length!=0) {
        // addr >> 10 picks the 1 KB window and the low 10 bits give the offset. For example,
        // 0x1234 reads memoryBanks[4] + 0x234.
        return chrRom[memoryBanks[(addr>>10)]+(addr&0x3FF)];
        }
        return vram[memoryBanks[(addr>>10)]+(addr&0x3FF)];
    }
    
    public final void clearWriteToggle() {
        writeToggle = false;
    }
    
    public final void writeScroll(int value) {
        // The toggle is shared with writeAddress and cleared by a status read, so writes to the
        // two registers alternate through one sequence.
        writeToggle = !writeToggle;
        // Write 1
        if (writeToggle) {            
            tempAddress = tempAddress & 0xFFE0;
            // For example, a first write of 0x7D gives coarse X 15 (0x78 >> 3) and fineX 5.
            tempAddress = tempAddress | ((value & 0xF8) >> 3);
            fineX = (value & 7);
        } else {
            // Write 2
            tempAddress = tempAddress & 0xFC1F;
            // The second write places the top 5 bits into coarse Y (bits 5-9) and the low 3 bits
            // into fine Y (bits 12-14).
            tempAddress = tempAddress | ((value & 0xF8) << 2);
            
            tempAddress = tempAddress & 0x8FFF;
            tempAddress = tempAddress | ((value & 7) << 12);
        }
    }
    
    public final void writeAddress(int value) {
        writeToggle = !writeToggle;
        // Write 1
        if (writeToggle) {
            // Clear the high byte
            tempAddress = tempAddress & 0xFF;
            // Only 6 bits are kept, and the earlier mask also clears bit 14.
            tempAddress = tempAddress | ((value & 0x3F) << 8);
        } else {
            // Write 2, lower 8 bits
            tempAddress = tempAddress & 0xFF00;
            // vramAddress changes only on this second write. For example, writing 0x21 then 0x08
            // yields 0x2108.
            tempAddress = tempAddress | value;
            // Update vram Address after second write
            vramAddress = tempAddress;
                                              
        }
    }
    
    private final void updateMirroring() {
        if (fourScreen) {
            // Four-screen mirroring
            setNametableBanks(0,1,2,3);
        } else {
            // 2-Screen mirroring
            if (horizontalMirroring) {
                // The arguments are the vram nametables used for the 0x2000, 0x2400, 0x2800 and
                // 0x2C00 windows. Horizontal mirroring pairs the first two windows and the last
                // two.
                setNametableBanks(0,0,1,1);
            } else if (verticalMirroring) {
                setNametableBanks(0,1,0,1);
            } else {
                setNametableBanks(0,1,2,3);
            }
        }        
    }
    
    public final void setNametableBanks(int t0,int t1,int t2,int t3) {
        t0 = t0 & 3;
        t1 = t1 & 3;
        t2 = t2 & 3;
        t3 = t3 & 3;
        
        // An address then resolves as memoryBanks[8 + window] + offset. For example, 0x2C05 under
        // horizontal mirroring reaches vram[0x2405].
        memoryBanks[8] = 0x2000 + (t0 << 10);
        memoryBanks[9] = 0x2000 + (t1 << 10);
        memoryBanks[10] = 0x2000 + (t2 << 10);
        memoryBanks[11] = 0x2000 + (t3 << 10);
    }
    
    public final void writeVramData(int value) {
            int addr = vramAddress;
            vramAddress += vramIncrement;  
            
            addr = addr & 0x3FFF;
            
            if (addr >= 0x3000) {
                // From the range 0x3000 to 0x3EFF, anything written is mirrored.
                // From the range 0x3F00 to 0x3FFF, the palette RAM is mapped.
                if (addr >= 0x3F00) {
                   // A palette address with low 4 bits 0 writes both entry 0 and entry 16. All
                   // palette values are cut to 6 bits.
                   if ((addr&15)==0) {
                       paletteRam[0]= value & 63;
                       paletteRam[16]= value & 63;
                       
                       
                   } else {
                       paletteRam[(addr & 31)]=(value & 63);
                       
                   }
                   return;
                }
                addr = addr & 0xEFFF;
            }
            
            // Pattern tables are read-only when CHR ROM is present
            if (!chrRomPresent || addr>=0x2000) vram[memoryBanks[(addr>>10)]+(addr&0x3FF)]=value; 

    }
        
      private final int readVram(int addr) {
        return vram[memoryBanks[(addr>>10)]+(addr&0x3FF)];
    }
    
      public final void setChrBank(int bank,int memoryAddress) {
          // The bank index is ignored unless it is below the number of 1 KB units in chrRom. An
          // empty chrRom rejects every bank, so the modulo is never taken with zero.
          if (bank>=chrRom.length>>10) return;
          // For example, with an 8 KB chrRom, an address of 0x2400 becomes 0x400.
          if (memoryAddress>=chrRom.length) memoryAddress=memoryAddress%chrRom.length;
          this.memoryBanks[bank] = memoryAddress;
          
      }  
      
      public final void setPatternBank(int bank,int pattern) {
        if (bank <8) {
            // Windows 0-7 take one of 16 1 KB vram pages, and windows 8-11 take one of 4
            // nametables; indices of 12 and above change nothing.
            memoryBanks[bank] = 0x0000 + ((pattern & 15) << 10);
        } else if (bank <12) {
            memoryBanks[bank] = 0x2000 + ((pattern & 3) << 10);
        }
    }
      
      public final void renderSprites() {
            int y = 0;
            int color = 0;
            int xDirection = 0;
            int pixel = 0;
            int pixelEnd = 0;
            int pixelBase = 0;

            // Decodes each of the 64 sprites as an 8x8 block of screen colours into
            // frameBuffer.pixels[i], in row-major order, reading from spritePatternBase. Sprites
            // whose stored Y + 1 is 240 or more are marked not visible and keep their old pixels.
            FrameBuffer frameBuffer = console.frameBuffer;
            
            for (int i = 0; i < 64; i++) {
                y = oam[(i * 4)] + 1;
                // Check if the sprite is on-screen  
                if (y < 240) {

                    frameBuffer.visible[i] = true;

                    int tile = oam[(i * 4) + 1];
                    int attrs = oam[(i * 4) + 2];
                    int tx = 0;

                    int flipY = (attrs & 128) != 0 ? 1 : 0;
                    int flipX = (attrs & 64) != 0 ? 1 : 0;

                    pixelBase = 16;
                    if ((attrs & 2) != 0) {
                        pixelBase = 24;
                    }
                    if ((attrs & 1) != 0) {
                        pixelBase |= 4;
                    }

                    // Colour index 0 is looked up like indices 1-3, so a transparent pattern bit
                    // is stored as the palette's first sprite colour.
                    int[] colors={console.screen.colors[paletteRam[pixelBase+0]],console.screen.colors[paletteRam[pixelBase+1]],console.screen.colors[paletteRam[pixelBase+2]],console.screen.colors[paletteRam[pixelBase+3]]};
                    
                    for (int py = 0; py < 8; py++) {

                        if (flipY != 0) {
                            // With flipY, output row py reads pattern row 7 - py.
                            y= 7-py;
                        } else y = py;

                        if (flipX != 0) {
                            pixel = 7;
                            pixelEnd = -1;
                            xDirection = -1;
                        } else {
                            pixel = 0;
                            pixelEnd = 8;
                            xDirection = 1;
                        }

                        for (; pixel != pixelEnd; pixel += xDirection) {
                            color = 0;

                            int pixelAddress = tile << 4;
                            pixelAddress = pixelAddress + (y & 7);
                            pixelAddress += spritePatternBase;

                            // Read a pixel color index from CHR ROM / RAM
                            tx = 0x80 >> (pixel & 7);
                            if ((readMemory(pixelAddress) & tx) != 0) {
                                color = 1;
                            }
                            pixelAddress += 8;

                            if ((readMemory(pixelAddress) & tx) != 0) {
                                color = color | 2;
                            }

                            // The loop order and the 7 - pixel column cancel in effect: with
                            // flipX, output column c reads pattern bit 0x80 >> (7 - c), so the row
                            // comes out mirrored.
                            frameBuffer.pixels[i][py*8+(flipX != 0 ? 7-pixel : pixel)] = colors[color];
                        }
                    }
                } else {
                    frameBuffer.visible[i] = false;
                }

            }
        }  

}
