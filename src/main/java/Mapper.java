import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the cartridge mappers. PRG ROM is seen by the CPU through four 8 KB slots at $8000,
 * $A000, $C000 and $E000; CHR banks, pattern windows and nametables are handed on to the Ppu.
 */
public abstract class Mapper
{
    protected Console console;

    // Byte offsets into the cartridge's PRG ROM of the four 8 KB slots
    public int[] prgBanks = new int[4];

    public abstract int getMapperId();

    public abstract void attach(Console console);

    public abstract void reset();

    public abstract void writeRegister(int address, int value);

    public void writeExpansionRegister(int address, int value)
    {
    }

    public int clockIrqCounter(int scanline)
    {
        return 0;
    }

    // A nonzero result replaces the palette of the tile being fetched
    public int notifyFetch(int type, int address)
    {
        return 0;
    }

    public void tracePpuRead(int address)
    {
        console.cpuBus.log("PPU pattern read $" + Integer.toHexString(address));
    }

    public void loadState(InputStream stream) throws IOException
    {
    }

    public void saveState(OutputStream stream) throws IOException
    {
    }

    // Number of 8 KB PRG ROM banks
    public final int getPrgBankCount()
    {
        return console.cartridge.prgRom.length >> 13;
    }

    // Number of 4 KB CHR ROM banks, 0 with CHR RAM
    public final int getChrBankCount()
    {
        return console.cartridge.chrRom.length >> 12;
    }

    public final void setPrgBanks(int bank8000, int bankA000, int bankC000, int bankE000)
    {
        setPrgBank(0, bank8000);
        setPrgBank(1, bankA000);
        setPrgBank(2, bankC000);
        setPrgBank(3, bankE000);
    }

    public final void setPrgBank8000(int bank)
    {
        setPrgBank(0, bank);
    }

    public final void setPrgBankA000(int bank)
    {
        setPrgBank(1, bank);
    }

    private void setPrgBank(int slot, int bank)
    {
        prgBanks[slot] = (bank % getPrgBankCount()) << 13;
    }

    // 1 KB CHR ROM banks into the eight pattern windows
    public final void setChrBanks(int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7)
    {
        setChrBank0(b0);
        setChrBank1(b1);
        setChrBank2(b2);
        setChrBank3(b3);
        setChrBank4(b4);
        setChrBank5(b5);
        setChrBank6(b6);
        setChrBank7(b7);
    }

    public final void setChrBank0(int bank)
    {
        console.ppu.setChrBank(0, bank << 10);
    }

    public final void setChrBank1(int bank)
    {
        console.ppu.setChrBank(1, bank << 10);
    }

    public final void setChrBank2(int bank)
    {
        console.ppu.setChrBank(2, bank << 10);
    }

    public final void setChrBank3(int bank)
    {
        console.ppu.setChrBank(3, bank << 10);
    }

    public final void setChrBank4(int bank)
    {
        console.ppu.setChrBank(4, bank << 10);
    }

    public final void setChrBank5(int bank)
    {
        console.ppu.setChrBank(5, bank << 10);
    }

    public final void setChrBank6(int bank)
    {
        console.ppu.setChrBank(6, bank << 10);
    }

    public final void setChrBank7(int bank)
    {
        console.ppu.setChrBank(7, bank << 10);
    }

    // 1 KB CHR RAM bank into a pattern window
    public final void setVramBank(int window, int bank)
    {
        console.ppu.setPatternBank(window, bank);
    }

    public final void setNametableBanks(int t0, int t1, int t2, int t3)
    {
        console.ppu.setNametableBanks(t0, t1, t2, t3);
    }

    public final void setHorizontalMirroring()
    {
        setNametableBanks(0, 0, 1, 1);
    }

    public final void setVerticalMirroring()
    {
        setNametableBanks(0, 1, 0, 1);
    }

    public final void setSingleScreenLower()
    {
        setNametableBanks(0, 0, 0, 0);
    }

    public final void setSingleScreenUpper()
    {
        setNametableBanks(1, 1, 1, 1);
    }
}
