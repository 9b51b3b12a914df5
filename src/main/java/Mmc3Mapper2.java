/*
 * Maps program and pattern memory banks from CPU writes at 0x8000 and above, and runs a
 * scanline-driven interrupt counter. writeRegister picks a handler from the address bits kept by
 * the 0xE001 mask. The bank-select value in registers[0] decides which bank variable the next
 * 0x8001 write sets, and its bits 6 and 7 decide how updatePrgBanks and updateChrBanks lay those
 * variables into setPrgBanks and setChrBanks. The caller calls clockIrqCounter once per scanline;
 * it needs attach to have set console, since it reads the picture processor's mask. saveState and
 * loadState write and read the same fields in the same order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc3Mapper2 extends Mapper {
 
               /**
                * irqCounter counts qualifying scanlines down. It is reloaded from irqLatch on a
                * 0xC001 write and each time it fires.
                */
               private int irqCounter;
               private boolean irqEnabled;
               private int irqLatch;
                       
               /**
                * writeRegister stores into indices 0, 1 and 4-7. Bits 0-2 of registers[0] select
                * the target of the next 0x8001 write, bit 6 swaps the PRG layout and bit 7 inverts
                * the CHR layout.
                */
               private int registers[];
               private int prgBank0, prgBank1;
               /**
                * Each "a/b" pair is set together from one even value, so the pair always covers
                * two consecutive banks. chrBank2 to chrBank5 are set one at a time.
                */
               private int chrBank0a, chrBank0b, chrBank1a, chrBank1b;
               private int chrBank2, chrBank3, chrBank4, chrBank5;
                      
    public final int getMapperId() {
        return 118;
    }
    
    /**
     * The constructor only sets defaults and applies no banks, so mapping first takes effect here
     * through reset.
     */
    public final void attach(Console console) {
        super.console = console;
        reset();
    }
      
    /**
     * Clearing registers[0] zeroes bits 6 and 7, so the first layout is unswapped and not
     * inverted. With CHR present, banks 0-7 map one to one.
     */
    public final void reset() {
        for (int i=0;i<8;i++) registers[i] = 0; 
        prgBank0 = 0;
        prgBank1 = 1;                       

        updatePrgBanks();
        
        if (getChrBankCount()>0) {
        chrBank0a = 0;
        chrBank0b = 1;
        chrBank1a = 2;
        chrBank1b = 3;
        chrBank2 = 4;
        chrBank3 = 5;
        chrBank4 = 6;
        chrBank5 = 7;
        updateChrBanks();
        } else {
        // With no CHR banks, all eight variables are zeroed and setChrBanks is not called.
        chrBank5 = (chrBank4 = (chrBank3 = (chrBank2 = (chrBank1b = (chrBank1a = (chrBank0b = (chrBank0a = 0))))))); 
        }
        
        irqEnabled=false;
        irqCounter=0;
        irqLatch=0;
    }
    
    public Mmc3Mapper2() {
        registers=new int[8];
        
        prgBank0 = 0;
        prgBank1 = 1;
       
        chrBank0a=(chrBank0b=(chrBank1a=(chrBank1b=(chrBank2=(chrBank3=(chrBank4=(chrBank5=0)))))));
       
       }
  
  public final void writeRegister(int address,int value)
  {
      if (address < 0x8000) return;
      
      // Only bits 15-13 and bit 0 pick the handler, so each register repeats through its 8 KB
      // range. For example, 0x9FFE & 0xE001 = 0x8000, and 0xFFFF gives 0xE001.
      switch (address & 0xE001) {
          case 0x8000:
              registers[0]=value;
              // Both layouts are reapplied because the new bank-select value may flip bit 6 or bit
              // 7.
              updateChrBanks();
              updatePrgBanks();
              break;
          
          case 0x8001:
              {
              registers[1] = value;
              int data=registers[1];
              // Only when the selected target is a CHR bank (0-5), bit 7 of the data also picks
              // single-screen lower (set) or upper (clear) mirroring.
              if ((registers[0] & 7) < 6) {
                  if ((value & 0x80)!=0) setSingleScreenLower(); else setSingleScreenUpper();
              }

              switch (registers[0]&7) {
                  case 0:
                      if (getChrBankCount() > 0) {
                      // Clearing bit 0 keeps the pair aligned. For example, data 0x13 gives
                      // chrBank0a = 0x12 and chrBank0b = 0x13.
                      int bank=data & 0xFE;
                      chrBank0a=bank;
                      chrBank0b=bank+1;
                      updateChrBanks();
                      } 
                      break;
                  case 1:
                      if (getChrBankCount() > 0) {
                      int bank=data & 0xFE;
                      chrBank1a=bank;
                      chrBank1b=bank+1;
                      updateChrBanks();
                      }
                      break;
                  case 2:
                      if (getChrBankCount() > 0) {
                      this.chrBank2 = data;
                      updateChrBanks();
                      }
                      break;
                  case 3:
                      if (getChrBankCount() > 0) {
                      this.chrBank3 = data;
                      updateChrBanks();
                      }
                      break;
                  case 4:
                      if (getChrBankCount() > 0) {
                      this.chrBank4 = data;
                      updateChrBanks();
                      }
                      break;
                  case 5:
                      if (getChrBankCount() > 0) {
                      this.chrBank5 = data;
                      updateChrBanks();
                      }
                      break;
                  // Targets 6 and 7 update PRG banks whether or not CHR banks exist.
                  case 6:
                      this.prgBank0 = data;
                      updatePrgBanks();
                      break;
                  case 7:
                      this.prgBank1 = data;
                      updatePrgBanks();
                      break;
                  }
              break;
              }
         case 0xC000:
             // The latch value only reaches irqCounter at the next reload.
             registers[4]=value;
             irqLatch=registers[4];
             break;
         case 0xC001:
             registers[5]=value;
             // Writing 0xC001 reloads the counter at once, whatever value is written.
             irqCounter=irqLatch;
             break;
         case 0xE000:
             registers[6]=value;
             // Writing 0xE000 disables counting, and writing 0xE001 enables it; the written value
             // itself is only recorded.
             irqEnabled=false;
             break;
         case 0xE001:
             registers[7]=value;
             irqEnabled=true;
             break;
             
      }
                    
  }    
    
    public final int clockIrqCounter(int scanlineNum) {
            if (irqEnabled && scanlineNum >= 0 && scanlineNum <= 239) {
             if ((super.console.ppu.mask & 0x18)!=0)
            if (irqCounter--==0) {
                irqCounter=irqLatch;
                return 3;
            }
        }
        return 0;
    }
      
    
   private void updatePrgBanks() {

        // With 16 PRG banks and bit 6 set, this becomes setPrgBanks(14, prgBank1, prgBank0, 15);
        // without bit 6 it becomes (prgBank0, prgBank1, 14, 15). The last bank stays fixed in both
        // layouts.
        if (isPrgModeSwapped()) {
            setPrgBanks(getPrgBankCount()-2,prgBank1,prgBank0,getPrgBankCount()-1);
       } else {
            setPrgBanks(prgBank0,prgBank1,getPrgBankCount()-2,getPrgBankCount()-1);
        }
   }
   
   private void updateChrBanks() {
       if (getChrBankCount()!=0) {
       
        // Inversion moves the four single banks into the first four slots and the two pairs into
        // the last four.
        if (isChrInversion()) {
             setChrBanks(chrBank2,chrBank3,chrBank4,chrBank5,chrBank0a,chrBank0b,
                             chrBank1a,chrBank1b);

        } else {
            setChrBanks( chrBank0a,chrBank0b,chrBank1a,chrBank1b,chrBank2,chrBank3,chrBank4,chrBank5);
        }
       }
   }
   
   private boolean isChrInversion() {
        if ((registers[0]&128)!=0) return true;
        return false;
   }
   
   private boolean isPrgModeSwapped() {
       if ((registers[0]&64)!=0) return true;
       return false;
   }
    
    
    
    /**
     * Reads start at the counter byte: the "MAP" tag, the length and the id byte that saveState
     * writes come before the counter. Only the value 255 restores irqEnabled as true.
     */
    public final void loadState(InputStream inputStream) throws IOException {
        irqCounter=inputStream.read()&255;
        irqEnabled=inputStream.read()==255;
        irqLatch=inputStream.read()&255;
        for (int i=0;i<registers.length;i++) registers[i] = inputStream.read() & 255;
        prgBank0=inputStream.read()&255;
        prgBank1=inputStream.read()&255;
        chrBank0a=inputStream.read()&255;
        chrBank0b=inputStream.read()&255;
        chrBank1a=inputStream.read()&255;
        chrBank1b=inputStream.read()&255;
        this.chrBank2=inputStream.read()&255;
        chrBank3=inputStream.read()&255;
        chrBank4=inputStream.read()&255;
        chrBank5=inputStream.read()&255;
        updatePrgBanks();
    }
    
    public final void saveState(OutputStream outputStream) throws IOException {
        outputStream.write("MAP".getBytes());
        // The length is 4 + 8 + 10 = 22 bytes: id, counter, enable flag, latch, eight registers,
        // then two PRG and eight CHR bank bytes.
        StreamUtil.writeShort(outputStream,4+registers.length+10);
        outputStream.write(getMapperId()&255);
        outputStream.write(irqCounter&255);
        outputStream.write(irqEnabled?255:0);
        outputStream.write(irqLatch&255);
        for (int i=0;i<registers.length;i++) outputStream.write(registers[i]&255);
        outputStream.write(prgBank0&255);
        outputStream.write(prgBank1&255);
        outputStream.write(chrBank0a&255);
        outputStream.write(chrBank0b&255);
        outputStream.write(chrBank1a&255);
        outputStream.write(chrBank1b&255);
        outputStream.write(chrBank2&255);
        outputStream.write(chrBank3&255);
        outputStream.write(chrBank4&255);
        outputStream.write(chrBank5&255);
    }

    
}
