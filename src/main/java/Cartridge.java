/**
 * A cartridge read from the bytes of an iNES file.
 */
public final class Cartridge
{
    public int[] prgRom;
    public int[] chrRom;
    public int mapperNumber;
    public boolean verticalMirroring;
    public boolean fourScreen;

    public Cartridge(byte[] data)
    {
        if (data.length < 16 || data[0] != 'N' || data[1] != 'E' || data[2] != 'S' || data[3] != 0x1A) {
            throw new IllegalArgumentException("Not an iNES file");
        }

        int flags6 = data[6] & 0xFF;
        mapperNumber = (flags6 >> 4) | (data[7] & 0xF0);
        verticalMirroring = (flags6 & 1) != 0;
        fourScreen = (flags6 & 8) != 0;

        // A 512-byte trainer, when present, sits between the header and PRG ROM
        int offset = 16 + ((flags6 & 4) != 0 ? 512 : 0);
        prgRom = new int[(data[4] & 0xFF) * 0x4000];
        chrRom = new int[(data[5] & 0xFF) * 0x2000];
        for (int idx=0;idx<prgRom.length;idx++) {
            prgRom[idx] = data[offset++] & 0xFF;
        }
        for (int idx=0;idx<chrRom.length;idx++) {
            chrRom[idx] = data[offset++] & 0xFF;
        }
    }
}
