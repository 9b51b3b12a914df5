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
        mapper.attach(this);
    }
}
