/*
 * Drives the console end to end with built ROMs in which each byte names its own bank, so a single
 * read shows which bank a CPU or PPU address maps to. The tests cover mapper selection, bank
 * switching, mirroring and line counters per mapper. They also check PPU register behaviour, a
 * drawn frame with a sprite, palette effects and save/load round trips.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class ConsoleTest
{
    // iNES bytes in which every PRG byte holds its 8 KB bank number and every CHR byte its 1 KB one
    static byte[] rom(int mapper, int prg16k, int chr8k)
    {
        int prgSize = prg16k * 0x4000;
        byte[] data = new byte[16 + prgSize + chr8k * 0x2000];
        data[0] = 'N';
        data[1] = 'E';
        data[2] = 'S';
        data[3] = 0x1A;
        data[4] = (byte)prg16k;
        data[5] = (byte)chr8k;
        // The mapper number is split into two header nibbles; 189 (0xBD) gives 0xD0 and 0xB0,
        // which Cartridge joins back into 0xBD.
        data[6] = (byte)(mapper << 4);
        data[7] = (byte)(mapper & 0xF0);
        for (int idx=16;idx<data.length;idx++) {
            // PRG byte p holds p >> 13 and CHR byte c holds c >> 10. With two 16 KB PRG banks, the
            // byte at PRG offset 0x4000 holds 2.
            data[idx] = (byte)(idx < 16 + prgSize ? (idx - 16) >> 13 : (idx - 16 - prgSize) >> 10);
        }
        return data;
    }

    static Console console(byte[] rom)
    {
        Console console = new Console();
        console.insert(new Cartridge(rom));
        return console;
    }

    static Console console(int mapper, int prg16k, int chr8k)
    {
        return console(rom(mapper, prg16k, chr8k));
    }

    // Writes one byte of PPU memory through $2006/$2007
    static void poke(Console console, int address, int value)
    {
        console.cpuBus.write(0x2006, address >> 8);
        console.cpuBus.write(0x2006, address & 0xFF);
        console.cpuBus.write(0x2007, value);
    }

    // Which of the four 1 KB nametable regions $2000, $2400, $2800 and $2C00 read, such as "0011"
    static String nametables(Console console)
    {
        String regions = "";
        // vram is written directly at each region's base, and the reads then go through mirroring.
        // "0011" means $2000 and $2400 both reach region 0.
        for (int t=0;t<4;t++) console.ppu.vram[0x2000 + (t << 10)] = t;
        for (int t=0;t<4;t++) regions += console.ppu.readMemory(0x2000 + (t << 10));
        return regions;
    }

    static int[] clock(Mapper mapper, int lines)
    {
        int[] results = new int[lines];
        // A nonzero result marks a line on which the mapper's counter signalled.
        for (int line=0;line<lines;line++) results[line] = mapper.clockIrqCounter(line);
        return results;
    }

    // MMC1 takes a register value one bit a write, low bit first
    static void serial(CpuBus bus, int address, int value)
    {
        // Each write carries one bit in bit 0, so 0x1F is five writes of 1.
        for (int bit=0;bit<5;bit++) bus.write(address, (value >> bit) & 1);
    }

    static void draw(Console console)
    {
        console.ppu.startFrame();
        for (int line=0;line<240;line++) {
            console.ppu.renderFrame();
            console.cpuBus.mapper.clockIrqCounter(line);
        }
    }

    // Background tile 1 (colour 1) everywhere and sprite 0, tile 2 (colour 2 in its left column
    // only), over lines 10-17 from x 100
    static Console frame()
    {
        byte[] rom = rom(3, 2, 1);
        for (int row=0;row<8;row++) {
            // Tile 1 is CHR bytes 16-31: its low plane is all ones and its high plane is zero, so
            // every pixel is colour 1. Tile 2's high plane sets only bit 7, which is the leftmost
            // pixel.
            rom[16 + 0x8000 + 16 + row] = (byte)0xFF;
            rom[16 + 0x8000 + 32 + 8 + row] = (byte)0x80;
        }
        Console console = console(rom);
        CpuBus bus = console.cpuBus;
        poke(console, 0x3F00, 0x0F);
        poke(console, 0x3F01, 0x16);
        // $3F12 is colour 2 of sprite palette 0.
        poke(console, 0x3F12, 0x2A);
        bus.write(0x2006, 0x20);
        bus.write(0x2006, 0x00);
        for (int idx=0;idx<960;idx++) bus.write(0x2007, 1);
        bus.write(0x2003, 0);
        bus.write(0x2004, 9);
        bus.write(0x2004, 2);
        bus.write(0x2004, 0);
        bus.write(0x2004, 100);
        bus.write(0x2005, 0);
        bus.write(0x2005, 0);
        // Zero puts background and sprite patterns both at $0000, where tiles 1 and 2 sit.
        bus.write(0x2000, 0);
        bus.write(0x2001, 0x1E);
        draw(console);
        return console;
    }

    @Test
    void insertPicksTheMapperAndRefusesOthers()
    {
        for (int number : new int[] { 1, 3, 4, 6, 118, 189 }) {
            assertEquals(number, console(number, 2, 1).cpuBus.mapper.getMapperId());
        }
        byte[] noHeader = rom(3, 2, 1);
        noHeader[3] = 0;
        assertThrows(IllegalArgumentException.class, () -> new Cartridge(noHeader));
        // Zeroing header byte 3 breaks the iNES tag, and mapper 2 is not among insert's cases.
        assertThrows(IllegalArgumentException.class, () -> console(2, 2, 1));
    }

    @Test
    void mmc1SwitchesBanksThroughItsSerialPort()
    {
        Console console = console(1, 8, 2);
        CpuBus bus = console.cpuBus;
        serial(bus, 0x8000, 0x1F); // 4 KB CHR, 16 KB PRG at $8000, horizontal mirroring
        serial(bus, 0xE000, 2);
        serial(bus, 0xA000, 3);
        // There are eight 16 KB banks (sixteen 8 KB banks). 16 KB bank 2 reads as 8 KB bank 4, and
        // $C000 is fixed to the last 16 KB, which starts at 14.
        assertEquals(4, bus.read(0x8000));
        assertEquals(14, bus.read(0xC000));
        // 4 KB CHR bank 3 covers 1 KB banks 12-15.
        assertEquals(12, console.ppu.readMemory(0x0000));
        assertEquals(15, console.ppu.readMemory(0x0C00));
        assertEquals("0011", nametables(console));
    }

    @Test
    void mmc1SwitchesLargePrgAndKeepsItsSizeInState() throws IOException
    {
        byte[] rom = rom(1, 32, 0);
        Console console = console(rom);
        CpuBus bus = console.cpuBus;
        serial(bus, 0x8000, 0x08); // 16 KB PRG at $C000, $8000 fixed to the first bank
        serial(bus, 0xE000, 5);
        assertEquals(0, bus.read(0x8000));
        // There are 64 8 KB banks here. 16 KB bank 5 starts at 8 KB bank 10.
        assertEquals(10, bus.read(0xC000));
        serial(bus, 0x8000, 0x00); // 32 KB PRG
        serial(bus, 0xE000, 2);
        // In 32 KB mode, 2 covers 8 KB banks 4-7, so $C000 holds 6.
        assertEquals(6, bus.read(0xC000));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        console.saveState(saved);
        Console restored = console(rom);
        restored.loadState(new ByteArrayInputStream(saved.toByteArray()));
        serial(restored.cpuBus, 0xA000, 0x10); // the upper 256 KB
        // The upper half adds 32 banks to bank 4, which shows the restored mapper kept 32 KB mode
        // and bank 2.
        assertEquals(36, restored.cpuBus.read(0x8000));
    }

    @Test
    void cnromSwitchesEightKilobytesOfChr()
    {
        Console console = console(3, 2, 4);
        console.cpuBus.write(0x8000, 6);
        // Value 6 wraps to 8 KB bank 2 of 4, which covers 1 KB banks 16-23.
        assertEquals(16, console.ppu.readMemory(0x0000));
        assertEquals(23, console.ppu.readMemory(0x1C00));
    }

    @Test
    void mmc3SwitchesBanksCountsLinesAndClosesPrgRam()
    {
        Console console = console(4, 8, 8);
        CpuBus bus = console.cpuBus;
        bus.write(0x8000, 6);
        bus.write(0x8001, 3);
        bus.write(0x8000, 2);
        bus.write(0x8001, 9);
        bus.write(0xA000, 1);
        assertEquals(3, bus.read(0x8000));
        // $C000 holds the second-to-last of sixteen 8 KB banks.
        assertEquals(14, bus.read(0xC000));
        assertEquals(9, console.ppu.readMemory(0x1000));
        assertEquals("0011", nametables(console));

        bus.write(0xC000, 2);
        bus.write(0xC001, 0);
        bus.write(0xE001, 0);
        assertArrayEquals(new int[] { 0, 0, 0 }, clock(bus.mapper, 3)); // rendering off
        bus.write(0x2001, 0x18);
        assertArrayEquals(new int[] { 0, 0, 3, 0, 0, 3 }, clock(bus.mapper, 6));

        bus.write(0x6000, 0x55);
        assertEquals(0x55, bus.read(0x6000));
        bus.write(0xA001, 0);
        assertEquals(0, bus.read(0x6000));
    }

    @Test
    void ffeSwitchesPrgAndMirroringAndCountsCycles()
    {
        Console console = console(6, 16, 0);
        CpuBus bus = console.cpuBus;
        bus.write(0x8000, 3 << 2);
        bus.write(0x42FF, 0x10);
        // 6 and 7 are the halves of 16 KB bank 3, and 14 starts 16 KB bank 7.
        assertEquals(6, bus.read(0x8000));
        assertEquals(7, bus.read(0xA000));
        assertEquals(14, bus.read(0xC000));
        assertEquals("0011", nametables(console));

        // These set the cycle counter that the second clocked line reports.
        bus.write(0x4502, 0x00);
        bus.write(0x4503, 0xFF);
        assertArrayEquals(new int[] { 0, 3 }, clock(bus.mapper, 2));
    }

    @Test
    void mmc3Mapper2SwitchesNametablesWithChrBanks()
    {
        Console console = console(118, 8, 8);
        CpuBus bus = console.cpuBus;
        bus.write(0x8000, 7);
        bus.write(0x8001, 5);
        bus.write(0x8000, 0x42); // PRG slots swapped, select 1 KB CHR bank at $1000
        bus.write(0x8001, 9);
        // With bit 6 set, $8000 takes the second-to-last bank and $C000 takes register 6, which
        // was never written, so it reads 0.
        assertEquals(14, bus.read(0x8000));
        assertEquals(5, bus.read(0xA000));
        assertEquals(0, bus.read(0xC000));
        assertEquals(9, console.ppu.readMemory(0x1000));
        // With bank value 9 all four regions read region 1. Setting bit 7 (0x89) moves them all to
        // region 0.
        assertEquals("1111", nametables(console));
        bus.write(0x8001, 0x89);
        assertEquals("0000", nametables(console));

        bus.write(0x2001, 0x18);
        bus.write(0xC000, 2);
        bus.write(0xC001, 0);
        bus.write(0xE001, 0);
        assertArrayEquals(new int[] { 0, 0, 3, 0, 0, 3 }, clock(bus.mapper, 6));
    }

    @Test
    void mapper189SwitchesPrgThroughItsExpansionPort()
    {
        Console console = console(189, 8, 8);
        CpuBus bus = console.cpuBus;
        bus.write(0x4100, 0x10);
        bus.write(0x8000, 2);
        bus.write(0x8001, 9);
        bus.write(0x8000, 6); // a PRG select, which this board takes from $4100
        bus.write(0x8001, 3);
        bus.write(0xA000, 0);
        // $4100 = 0x10 maps 8 KB banks 4-7 across the whole window, so $E000 reads 7.
        assertEquals(4, bus.read(0x8000));
        assertEquals(7, bus.read(0xE000));
        assertEquals(9, console.ppu.readMemory(0x1000));
        assertEquals(6, console.ppu.readMemory(0x1800));
        assertEquals("0101", nametables(console));

        bus.write(0x2001, 0x18);
        bus.write(0xC000, 3);
        bus.write(0xC001, 0);
        bus.write(0xE001, 0);
        assertArrayEquals(new int[] { 0, 0, 3, 0, 0, 3 }, clock(bus.mapper, 6));
        // Latch 0 makes every clocked line signal.
        bus.write(0xC000, 0);
        bus.write(0xC001, 0);
        assertArrayEquals(new int[] { 3, 3 }, clock(bus.mapper, 2));
    }

    @Test
    void ppuRegistersReachVideoMemory()
    {
        Console console = console(3, 2, 1);
        CpuBus bus = console.cpuBus;
        poke(console, 0x2108, 0x5A);
        bus.write(0x2006, 0x21);
        bus.write(0x2006, 0x08);
        // $2007 reads below the palette go through a buffer, so the first read returns the stale 0
        // and the next returns 0x5A.
        assertEquals(0, bus.read(0x2007)); // the buffer from before
        assertEquals(0x5A, bus.read(0x2007));

        // $3F10 shares storage with $3F00.
        poke(console, 0x3F10, 0x2A);
        assertEquals(0x2A, console.ppu.readMemory(0x3F00));

        console.ppu.status = 0x80;
        bus.write(0x2006, 0x3F); // first write of a pair, left open
        assertEquals(0x80, bus.read(0x2002) & 0x80);
        // Reading $2002 returns the vblank bit and then clears it. The read also resets the $2006
        // pair, so the poke below lands at $2000.
        assertEquals(0, bus.read(0x2002) & 0x80);
        poke(console, 0x2000, 0x33);
        assertEquals(0x33, console.ppu.readMemory(0x2000));
    }

    @Test
    void frameDrawsBackgroundAndSpriteWithSpriteZeroHit()
    {
        Console console = frame();
        int[] colors = console.screen.colors;
        BufferedImage image = console.screen.image;
        // Tile 1 colour 1 comes from $3F01 everywhere the sprite does not cover.
        assertEquals(colors[0x16], image.getRGB(0, 0));
        assertEquals(colors[0x16], image.getRGB(255, 239));
        assertEquals(colors[0x2A], image.getRGB(100, 10));
        assertEquals(colors[0x2A], image.getRGB(100, 17));
        // The sprite's transparent pixels let the background through.
        assertEquals(colors[0x16], image.getRGB(101, 10));
        assertEquals(colors[0x16], image.getRGB(100, 18));
        // Bit 6 (sprite-zero hit) is set because the sprite's opaque column overlaps opaque
        // background.
        assertEquals(0x40, console.ppu.status & 0x40);
    }

    @Test
    void renderSpritesFillsFrameBuffer()
    {
        Console console = frame();
        console.cpuBus.write(0x2003, 4);
        console.cpuBus.write(0x2004, 0xEF); // sprite 1 at line 240, off screen
        console.ppu.renderSprites();
        int[] colors = console.screen.colors;
        assertTrue(console.frameBuffer.visible[0]);
        assertFalse(console.frameBuffer.visible[1]);
        // Index 56 is row 7, column 0, the opaque column. Index 57 is transparent and shows the
        // backdrop colour.
        assertEquals(colors[0x2A], console.frameBuffer.pixels[0][56]);
        assertEquals(colors[0x0F], console.frameBuffer.pixels[0][57]);
    }

    @Test
    void emphasisAndGrayscaleChangeThePalette()
    {
        Console console = frame();
        int[] colors = console.screen.colors;
        int plain = colors[0x16];
        console.cpuBus.write(0x2001, 0x9E); // blue emphasis
        // The colors array is changed in place, so the reference taken earlier sees the new value.
        assertNotEquals(plain, colors[0x16]);
        draw(console);
        // The redrawn frame picks up the regenerated palette.
        assertEquals(colors[0x16], console.screen.image.getRGB(8, 8));

        console.screen.grayscale = true;
        console.cpuBus.write(0x2001, 0x1E);
        int gray = colors[0x16];
        // Grayscale makes the red, green and blue bytes equal.
        assertEquals(gray & 0xFF, (gray >> 8) & 0xFF);
        assertEquals(gray & 0xFF, (gray >> 16) & 0xFF);
    }

    static int[] pixels(Console console)
    {
        return console.screen.image.getRGB(0, 0, 256, 240, null, 0, 256);
    }

    @Test
    void loadedStateDrawsTheSameFrameAndBanks() throws IOException
    {
        byte[] rom = rom(1, 8, 2);
        Console console = console(rom);
        CpuBus bus = console.cpuBus;
        serial(bus, 0x8000, 0x1F);
        serial(bus, 0xE000, 2);
        serial(bus, 0xA000, 3);
        poke(console, 0x3F03, 0x16);
        bus.write(0x2006, 0x20);
        bus.write(0x2006, 0x00);
        for (int idx=0;idx<960;idx++) bus.write(0x2007, idx & 0xFF);
        // Fine scroll of 13 shifts tiles by part of a tile, so the comparison covers more than
        // tile-aligned output.
        bus.write(0x2005, 0x0D);
        bus.write(0x2005, 0x00);
        // 0x8A shows the background including its left column, with sprites off and blue emphasis
        // on.
        bus.write(0x2001, 0x8A);
        draw(console);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        saved.write(new byte[] { 'X', 'Y', 'Z', 0, 2, 7, 7 }); // a chunk no part reads
        console.saveState(saved);
        Console restored = console(rom);
        restored.loadState(new ByteArrayInputStream(saved.toByteArray()));
        draw(restored);
        // Same pixels after loading means Ppu memory, scroll and palette state all round-trip.
        assertArrayEquals(pixels(console), pixels(restored));
        assertEquals(4, restored.cpuBus.read(0x8000));
        assertEquals(12, restored.ppu.readMemory(0x0000));
    }

    @Test
    void stateChunksHoldTheirLengthsAndPrgBanks() throws IOException
    {
        for (int number : new int[] { 1, 3, 4, 118 }) {
            Console console = console(number, 8, 1);
            console.cpuBus.write(0x8000, 6);
            console.cpuBus.write(0x8001, 3);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            console.saveState(saved);
            ByteArrayInputStream chunks = new ByteArrayInputStream(saved.toByteArray());
            // Each chunk is a tag and a length, so skipping must end exactly at the stream's end
            // or skipNBytes throws.
            while (chunks.available() > 0) {
                chunks.skipNBytes(3);
                chunks.skipNBytes(StreamUtil.readShort(chunks));
            }
            Console restored = console(number, 8, 1);
            restored.loadState(new ByteArrayInputStream(saved.toByteArray()));
            assertEquals(console.cpuBus.read(0x8000), restored.cpuBus.read(0x8000));
        }
    }

    @Test
    void stateForAnotherMapperIsRefused() throws IOException
    {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        console(3, 2, 1).saveState(saved);
        Console other = console(1, 8, 2);
        // The MAP chunk carries mapper 3's id, which loadState refuses in an MMC1 console.
        assertThrows(IOException.class, () -> other.loadState(new ByteArrayInputStream(saved.toByteArray())));
    }
}
