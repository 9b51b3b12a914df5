import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Draws one frame of a cartridge's pattern tiles, with one sprite, into a PNG. It does only the
 * CPU core's part: writes to the PPU registers through CpuBus and the scanline loop.
 * Usage: java -cp target/classes example/ShowTiles.java game.nes tiles.png
 */
public class ShowTiles
{
    public static void main(String[] args) throws Exception
    {
        Console console = new Console();
        console.insert(new Cartridge(Files.readAllBytes(Paths.get(args[0]))));
        CpuBus bus = console.cpuBus;

        // Palette: backdrop and the first background and sprite palettes
        int[] palette = { 0x0F, 0x16, 0x27, 0x30, 0x0F, 0x12, 0x22, 0x32 };
        bus.write(0x2006, 0x3F);
        bus.write(0x2006, 0x00);
        for (int idx=0;idx<32;idx++) {
            bus.write(0x2007, palette[idx & 7]);
        }

        // Nametable 0: tile numbers 0-255, then again; the first attribute byte picks palette 1
        bus.write(0x2006, 0x20);
        bus.write(0x2006, 0x00);
        for (int idx=0;idx<960;idx++) {
            bus.write(0x2007, idx & 0xFF);
        }
        bus.write(0x2007, 0x55);

        // One sprite: Y, tile, attributes, X
        bus.write(0x2003, 0);
        bus.write(0x2004, 100);
        bus.write(0x2004, 1);
        bus.write(0x2004, 0);
        bus.write(0x2004, 120);

        // No scroll, nametable 0, background tiles from $0000 and sprites from $1000, all shown
        bus.write(0x2005, 0);
        bus.write(0x2005, 0);
        bus.write(0x2000, 0x08);
        bus.write(0x2001, 0x1E);

        console.ppu.startFrame();
        for (int line=0;line<240;line++) {
            console.ppu.renderFrame();
            bus.mapper.clockIrqCounter(line);
        }
        ImageIO.write(console.screen.image, "png", new File(args[1]));
    }
}
