/**
 * The cartridge side of the CPU's address space, as a CPU core reads and writes it.
 */
public final class CpuBus
{
    /**
     * Set by Console.insert. Reads at $8000 and up use its prgBanks, and writes at $4020 and up go
     * to it, so it must be set first.
     */
    public Mapper mapper;
    public PaletteGenerator paletteGenerator;
    private Console console;
    private int[] prgRam = new int[0x2000];

    public CpuBus(Console console, PaletteGenerator paletteGenerator)
    {
        this.console = console;
        this.paletteGenerator = paletteGenerator;
    }

    public final void log(String message)
    {
        System.err.println(message);
    }

    public final int read(int address)
    {
        if (address >= 0x8000) {
            // Bits 13-14 pick the slot ($C005 goes to slot 2). The slot's byte offset plus the low
            // 13 bits index PRG ROM, so an offset of 0x1C000 reads prgRom[0x1C005].
            return console.cartridge.prgRom[mapper.prgBanks[(address >> 13) & 3] + (address & 0x1FFF)];
        } else if (address >= 0x6000) {
            return console.prgRamEnabled ? prgRam[address & 0x1FFF] : 0;
        } else if (address >= 0x2000 && address < 0x4000) {
            return console.ppu.readRegister(address);
        }
        return 0;
    }

    public final void write(int address, int value)
    {
        if (address >= 0x8000) {
            mapper.writeRegister(address, value);
        } else if (address >= 0x6000) {
            if (console.prgRamEnabled) prgRam[address & 0x1FFF] = value & 0xFF;
        } else if (address >= 0x4020) {
            mapper.writeExpansionRegister(address, value);
        } else if (address >= 0x2000 && address < 0x4000) {
            console.ppu.writeRegister(address, value);
        }
    }
}
