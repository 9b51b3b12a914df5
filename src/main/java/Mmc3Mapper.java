/*
 * Handles the board whose getMapperId is 4. Writes at $8000 or above are decoded by region and
 * even/odd address: $8000 picks a target and mode bits, and $8001 fills the chosen PRG or CHR
 * bank. $A000/$A001 set mirroring and PRG RAM enable, and $C000-$E001 drive a scanline IRQ. Bank
 * numbers are kept in prgBank6/7 and chrBank0-7, and updatePrgBanks and updateChrBanks push them
 * to the console in the order given by bits 6 and 7 of registers[0]. saveState and loadState share
 * one byte layout for this state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc3Mapper extends Mapper
{
    private int irqCounter = 0;
    private boolean irqEnabled = false;
    private int irqLatch = 0;

    /**
     * Last value written to each decoded register; registers[0] also holds the mode bits read by
     * isChrInverted and isPrgSwapMode.
     */
    private int[] registers = new int[8];
    private int prgBank6 = 0;
    private int prgBank7 = 1;
    /**
     * chrBank0 and chrBank2 hold even 2 KB bases covering that bank and the next; chrBank4-7 are
     * single 1 KB banks.
     */
    private int chrBank0 = 0;
    private int chrBank2 = 0;
    private int chrBank4 = 0;
    private int chrBank5 = 0;
    private int chrBank6 = 0;
    private int chrBank7 = 0;

    public Mmc3Mapper()
    {
    }

    public final int getMapperId()
    {
        return 4;
    }

    public final void attach(Console console)
    {
        super.console = console;
        reset();
    }

    public final void reset()
    {
        for (int idx=0;idx<8;idx++) {
            registers[idx] = 0;
        }

        prgBank6 = 0;
        prgBank7 = 1;
        updatePrgBanks();

        if (getChrBankCount() > 0) {
            chrBank0 = 0;
            chrBank2 = 2;
            chrBank4 = 4;
            chrBank5 = 5;
            chrBank6 = 6;
            chrBank7 = 7;
            updateChrBanks();
        } else {
            chrBank0 = chrBank2 = chrBank4 = chrBank5 = chrBank6 = chrBank7 = 0;
        }

        irqEnabled = false;
        irqCounter = 0;
        irqLatch = 0;
        // Both CHR branches end with this identity mapping, so after reset slots 0-7 hold banks
        // 0-7 until the next CHR update.
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
    }

    public final void writeRegister(int address, int value)
    {
        if (address < 0x8000) return;

        // Masking with 0xE001 keeps the 8 KB region and the lowest address bit, so $9FFE acts as
        // $8000 and $BFFF as $A001.
        switch (address & 0xE001) {
            case 0x8000:
                registers[0] = value;
                // A new select value can flip the CHR or PRG mode bit, so both mappings are
                // rebuilt even though no bank number changed.
                updateChrBanks();
                updatePrgBanks();
                break;

            case 0x8001:
                registers[1] = value;
                final int data = registers[1];
                // The low three bits of the last $8000 write choose which bank this data fills.
                switch (registers[0] & 0x07) {
                    case 0x00: // Select 2KB CHR bank at PPU $0000 (or $1000)
                        // Clearing bit 0 keeps 2 KB banks even: data 7 becomes 6, covering banks 6
                        // and 7.
                        chrBank0 = data & 0xFE;
                        updateChrBanks();
                        break;

                    case 0x01: // Select 2KB CHR bank at PPU $0800 (or $1800)
                        chrBank2 = data & 0xFE;
                        updateChrBanks();
                        break;

                    case 0x02: // Select 1KB CHR bank at PPU $1000 (or $0000)
                        chrBank4 = data;
                        updateChrBanks();
                        break;

                    case 0x03: // Select 1KB CHR bank at PPU $1400 (or $0400)
                        chrBank5 = data;
                        updateChrBanks();
                        break;

                    case 0x04: // Select 1KB CHR bank at PPU $1800 (or $0800)
                        chrBank6 = data;
                        updateChrBanks();
                        break;

                    case 0x05: // Select 1KB CHR bank at PPU $1C00 (or $0C00)
                        chrBank7 = data;
                        updateChrBanks();
                        break;

                    case 0x06: // Select 8KB PRG ROM bank at $8000-$9FFF (or $C000-$DFFF)
                        prgBank6 = data ;
                        updatePrgBanks();
                        break;

                    case 0x07: // Select 8KB PRG ROM bank at $A000-$BFFF
                        prgBank7 = data;
                        updatePrgBanks();
                        break;
                }

                break;

            case 0xA000:
                registers[2] = value;
                // Cartridges with four-screen layout keep their mirroring; the value is still
                // recorded in registers[2].
                if (!super.console.cartridge.fourScreen) {
                    if ((value & 0x01) != 0) {
                        setHorizontalMirroring();
                    } else {
                        setVerticalMirroring();
                    }
                }
                break;

            case 0xA001:
                registers[3] = value;
                // Bit 7 of the value enables PRG RAM on the console.
                super.console.prgRamEnabled = (value & 0x80) == 0x80;
                break;

            case 0xC000:
                // IRQ reload value, loaded into the counter when it drops below zero
                registers[4] = value;
                irqLatch = registers[4];
                break;

            case 0xC001:
                // IRQ reload: the counter starts again from the reload value
                registers[5] = value;
                irqCounter = irqLatch;
                break;

            case 0xE000:
                // IRQ disable
                registers[6] = value;
                irqEnabled = false;
                break;

            case 0xE001:
                // IRQ enable
                registers[7] = value;
                irqEnabled = true;
                break;
        }
    }

    public final int clockIrqCounter(int scanline)
    {
        if (irqEnabled && (scanline >= 0 && scanline < 240) && ((super.console.ppu.mask & 0x18) != 0)) {
            // The decrement comes first. With a latch of 2, the counter goes 1, 0, -1 and fires on
            // the third counted line, then restarts from the latch; a latch of 0 fires on every
            // counted line.
            irqCounter--;
            if (irqCounter < 0) {
                irqCounter = irqLatch;
                return 3;
            }
        }
        return 0;
    }

    private void updatePrgBanks()
    {
        // With bit 6 set, $8000 is fixed to the second-last bank and prgBank6 moves to $C000;
        // otherwise $C000 holds that fixed bank. $A000 always gets prgBank7, and $E000 the last
        // bank.
        if (isPrgSwapMode()) {
            // $C000 swappable
            setPrgBanks(getPrgBankCount() - 2, prgBank7, prgBank6, getPrgBankCount() - 1);
        } else {
            // $8000 swappable
            setPrgBanks(prgBank6, prgBank7, getPrgBankCount() - 2, getPrgBankCount() - 1);
        }
    }

    private void updateChrBanks()
    {
        // Check if we have CHR RAM or ROM
        if (getChrBankCount() != 0) {
            // Bit 7 swaps the halves: the four 1 KB banks go to slots 0-3 and the two 2 KB pairs
            // to slots 4-7.
            if (isChrInverted()) {
                setChrBanks(chrBank4, chrBank5, chrBank6, chrBank7, chrBank0, chrBank0 + 1, chrBank2, chrBank2 + 1);
            } else {
                setChrBanks(chrBank0, chrBank0 + 1, chrBank2, chrBank2 + 1, chrBank4, chrBank5, chrBank6, chrBank7);
            }
        } else {
            // Without CHR ROM, the same ordering is applied to VRAM banks.
            if (isChrInverted()) {
                setVramBank(0, chrBank4);
                setVramBank(1, chrBank5);
                setVramBank(2, chrBank6);
                setVramBank(3, chrBank7);
                setVramBank(4, chrBank0 + 0);
                setVramBank(5, chrBank0 + 1);
                setVramBank(6, chrBank2 + 0);
                setVramBank(7, chrBank2 + 1);
            } else {
                setVramBank(0, chrBank0 + 0);
                setVramBank(1, chrBank0 + 1);
                setVramBank(2, chrBank2 + 0);
                setVramBank(3, chrBank2 + 1);
                setVramBank(4, chrBank4);
                setVramBank(5, chrBank5);
                setVramBank(6, chrBank6);
                setVramBank(7, chrBank7);
            }
        }
    }

    private boolean isChrInverted()
    {
        if ((registers[0] & 0x80) != 0)
            return true;
        else
            return false;
    }

    private boolean isPrgSwapMode()
    {
        if ((registers[0] & 0x40) != 0)
            return true;
        else
            return false;
    }

    //--------------------------------------------
    //  loadState
    //--------------------------------------------

    public final void loadState(InputStream stream) throws IOException
    {
        // Read in saveState's order after the mapper id; irqEnabled is true only for a stored
        // 0xFF.
        irqCounter = stream.read() & 0xFF;
        irqEnabled = (stream.read() == 0xFF);
        irqLatch = stream.read() & 0xFF;

        for (int idx=0;idx<registers.length;idx++) {
            registers[idx] = stream.read() & 0xFF;
        }

        prgBank6 = stream.read() & 0xFF;
        prgBank7 = stream.read() & 0xFF;
        chrBank0 = stream.read() & 0xFF;
        chrBank2 = stream.read() & 0xFF;
        chrBank4 = stream.read() & 0xFF;
        chrBank5 = stream.read() & 0xFF;
        chrBank6 = stream.read() & 0xFF;
        chrBank7 = stream.read() & 0xFF;
        // Rebuilds the PRG mapping from the restored bank numbers and mode bit.
        updatePrgBanks();
    }

    //--------------------------------------------
    //  saveState
    //--------------------------------------------

    public final void saveState(OutputStream stream) throws IOException
    {
        stream.write("MAP".getBytes());
        // 4 + 8 + 8 = 20 bytes follow: the id, three IRQ bytes, the eight registers and eight bank
        // numbers.
        StreamUtil.writeShort(stream, 4 + registers.length + 8);

        // Save mapper number
        stream.write(getMapperId() & 0xFF);
        stream.write(irqCounter & 0xFF);
        stream.write((irqEnabled) ? 0xFF : 0);
        stream.write(irqLatch & 0xFF);

        for (int idx=0;idx<registers.length;idx++) {
            stream.write(registers[idx] & 0xFF);
        }

        stream.write(prgBank6 & 0xFF);
        stream.write(prgBank7 & 0xFF);
        stream.write(chrBank0 & 0xFF);
        stream.write(chrBank2 & 0xFF);
        stream.write(chrBank4 & 0xFF);
        stream.write(chrBank5 & 0xFF);
        stream.write(chrBank6 & 0xFF);
        stream.write(chrBank7 & 0xFF);
    }
}
