/**
 * Banks PRG in 32 KB steps through expansion writes at $4100-$41FF. CHR is banked through a
 * command/data pair at $8000/$8001, and mirroring and a scanline IRQ are set at $A000-$E001.
 * writeRegister matches exact addresses only, so $8000 must be written first to choose which CHR
 * slot the next $8001 value fills. clockIrqCounter counts down once per visible rendered scanline
 * and reloads from irqLatch when it fires.
 */
public final class Mapper189 extends Mapper
{
    private int irqCounter = 0;
    private int irqLatch = 0;
    private boolean irqEnabled = false;
    private int commandRegister = 0;

    public int getMapperId()
    {
        return 189;
    }

    public void attach(Console console)
    {
        super.console = console;
        reset();
    }

    public void reset()
    {
        // Reset maps the first two and the last two 8 KB PRG banks; the first expansion write then
        // replaces all four.
        setPrgBanks(0, 1, getPrgBankCount()-2, getPrgBankCount()-1);
        commandRegister = 0;
        irqEnabled = false;
        irqLatch = 0;
        irqCounter = 0;
        if (getChrBankCount() > 0) {
            setChrBanks(0,1,2,3,4,5,6,7);
        }
    }

    public void writeExpansionRegister(int address, int value) {
        if (address >= 0x4100 && address <= 0x41FF) {
            // Select 32k PRG bank
            int latch = (value & 0x30) >> 4;
            setPrgBanks(latch*4, (latch*4+1), (latch*4+2), (latch*4+3));
        }
    }

    public void writeRegister(int address, int value)
    {
        switch (address)
        {
            case 0x8000: // select command register (ie which register is being configured next)
                commandRegister = value;
                break;

            case 0x8001:
                // OR-ing in 0x40 maps every three-bit command onto the labels 0x40-0x47, so each
                // command value has a case.
                switch ((commandRegister & 0x07) | 0x40) {
                    case 0x40:
                        // Commands 0 and 1 fill a 2 KB area with two consecutive 1 KB banks
                        // starting at value.
                        setChrBank0(value+0);
                        setChrBank1(value+1);
                        break;

                    case 0x41:
                        setChrBank2(value+0);
                        setChrBank3(value+1);
                        break;

                    case 0x42:
                        setChrBank4(value);
                        break;

                    case 0x43:
                        setChrBank5(value);
                        break;

                    case 0x44:
                        setChrBank6(value);
                        break;

                    case 0x45:
                        setChrBank7(value);
                        break;

                    case 0x46:
                    case 0x47:
                        // PRG is switched through $4100-$41FF on this board
                        break;
                }
                break;

            case 0xA000:
                // Set nametable mirroring
                if ((value & 0x01) != 0) {
                    setHorizontalMirroring();
                } else {
                    setVerticalMirroring();
                }
                break;

            case 0xC000:
                irqLatch = value;
                break;

            case 0xC001:
                // Only the counter is reloaded here, so a new latch takes effect at once rather
                // than after the next firing.
                irqCounter = irqLatch;
                break;

            case 0xE000:
                // Disable MMC3 IRQ
                irqEnabled = false;
                break;

            case 0xE001:
                // Enable MMC3 IRQ
                irqEnabled = true;
                break;
        }
    }

    public int clockIrqCounter(int scanline)
    {
        if (irqEnabled) {
            if (scanline >= 0 && scanline <= 239) {
                if ((super.console.ppu.mask & 0x18) != 0)
                {
                    // The decrement comes before the test. With a latch of 3, the counter goes 2,
                    // 1, 0 and fires on the third counted line; a latch of 0 fires on every
                    // counted line.
                    if (--irqCounter <= 0) {
                        irqCounter = irqLatch;
                        return 3;
                    }
                }
            }
        }

        return 0;
    }
}
