/*
 * Builds the machine's parts and swaps cartridges into it. One PaletteGenerator is shared by the
 * Screen and the CpuBus. The Ppu is built after the bus because it is given it. State is saved as
 * the Ppu's part and then the mapper's part, and is read back as a run of tagged chunks in any
 * order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The machine: the video unit, the CPU's view of the cartridge side, the screen and the
 * inserted cartridge with its mapper.
 */
public final class Console
{
    public Ppu ppu;
    public CpuBus cpuBus;
    public Cartridge cartridge;
    public Screen screen;
    public FrameBuffer frameBuffer;
    /**
     * CpuBus checks this on each $6000-$7FFF access: when it is false, reads give 0 and writes are
     * dropped. The MMC3 test shows a mapper write clearing it.
     */
    public boolean prgRamEnabled = true;

    public Console()
    {
        PaletteGenerator palette = new PaletteGenerator();
        screen = new Screen(palette);
        frameBuffer = new FrameBuffer();
        cpuBus = new CpuBus(this, palette);
        ppu = new Ppu(cpuBus, this);
    }

    public final void insert(Cartridge cartridge)
    {
        Mapper mapper;
        switch (cartridge.mapperNumber)
        {
            case 1: mapper = new Mmc1Mapper(); break;
            case 3: mapper = new CnromMapper(); break;
            case 4: mapper = new Mmc3Mapper(); break;
            case 6: mapper = new FfeMapper(); break;
            case 118: mapper = new Mmc3Mapper2(); break;
            case 189: mapper = new Mapper189(); break;
            default: throw new IllegalArgumentException("Unsupported mapper " + cartridge.mapperNumber);
        }
        this.cartridge = cartridge;
        cpuBus.mapper = mapper;
        ppu.reset(cartridge.chrRom, cartridge.verticalMirroring, cartridge.fourScreen);
        // attach runs last because the Mapper's bank helpers read the cartridge's sizes and write
        // into the Ppu, so both must already be in place.
        mapper.attach(this);
    }

    public final void saveState(OutputStream stream) throws IOException
    {
        ppu.saveState(stream);
        cpuBus.mapper.saveState(stream);
    }

    // Reads chunks (a three-letter tag and a length) until the stream ends
    public final void loadState(InputStream stream) throws IOException
    {
        byte[] tag = new byte[3];
        while (stream.readNBytes(tag, 0, 3) == 3) {
            // The length is used only to skip unknown tags, so a prefix of X, Y, Z, 0, 2, 7, 7
            // skips two bytes. The PPU and MAP readers consume their own bodies.
            int length = StreamUtil.readShort(stream);
            String name = new String(tag);
            if (name.equals("PPU")) {
                ppu.loadState(stream);
            } else if (name.equals("MAP")) {
                int number = StreamUtil.readByte(stream);
                // The MAP body begins with the mapper id, so state saved under mapper 3 fails here
                // in an MMC1 console.
                if (number != cpuBus.mapper.getMapperId()) {
                    throw new IOException("State is for mapper " + number + ", not " + cpuBus.mapper.getMapperId());
                }
                cpuBus.mapper.loadState(stream);
            } else {
                stream.skipNBytes(length);
            }
        }
    }
}
