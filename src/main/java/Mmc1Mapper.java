/*
 * Handles the board whose getMapperId is 1, whose registers are loaded one bit per write. Five
 * writes at $8000 or above fill shiftRegister, and the fifth commits it to one of four registers
 * chosen by address bits 13-14. Register 0 sets mirroring and the PRG/CHR modes. Registers 1 and 2
 * select CHR banks, or on large and medium images the upper PRG bits in prgBankHigh. Register 3
 * selects PRG banks. PRG choices are held in prgBank0-3 and reach the console through updateBanks,
 * which adds the 32-bank window from prgBankHigh.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc1Mapper extends Mapper
{
    /**
     * Address of the previous write; its bits 13-14 are compared to detect a change of target
     * register in mid-sequence.
     */
    public int lastWriteAddress = 0;
    public int shiftCount = 0;
    public int shiftRegister = 0;
    /**
     * The four committed five-bit registers, indexed by (address & 0x7FFF) >> 13.
     */
    public int[] regs = new int[4];
    public int prgBank0 = 0;
    public int prgBank1 = 0;
    public int prgBank2 = 0;
    public int prgBank3 = 0;
    public int sizeMode = 0;
    public int prgBankHigh = 0;
    /**
     * Toggles between 0 and 1 on large images. It is shared by the register 1 and register 2
     * branches, so the upper PRG bits apply on every second such write to either register.
     */
    public int pendingFlag = 0;
    /**
     * Fixed 8 KB banks placed at $C000-$FFFF in 16 KB mode with $8000 switchable; set in reset.
     */
    public int lastBankIndex = 0;
    public int lastBankIndexHigh = 0;

    /**
     * Compared against getPrgBankCount() * 8 in reset: 128 banks give SIZE_LARGE, 64 give
     * SIZE_MEDIUM, and any other count gives SIZE_SMALL.
     */
    public static int SIZE_LARGE = 1024;
    public static int SIZE_MEDIUM = 512;
    public static int SIZE_SMALL = 1;

    public Mmc1Mapper()
    {
    }

    public final void attach(Console console)
    {
        super.console = console;
        reset();
    }

    public final void writeRegister(int address, int value)
    {
        if (address < 0x8000) return;

        // Moving to another 8 KB register region before five bits are in discards the partial
        // value.
        if ((address & 0x6000) != (lastWriteAddress & 0x6000)) {
            shiftCount = 0;
            shiftRegister = 0;
        }

        lastWriteAddress = address;

        // Bit 7 aborts the sequence and sets bits 2-3 of register 0, which case 3 reads as 16 KB
        // mode with $8000 switchable. The PRG mapping itself changes only at the next register-3
        // commit.
        if ((value & 0x80) != 0) {
            shiftCount = 0;
            shiftRegister = 0;
            regs[0] |= 0x0C;
            return;
        }
        else
        {
            if ((value & 1) != 0)
            {
                // Bits arrive low bit first: values 1, 0, 1, 1, 0 over five writes build 0b01101 =
                // 13.
                shiftRegister |= (1 << shiftCount);
            }
            shiftCount++;
            if (shiftCount < 5)
            {
                return;
            }
        }

        // $8000-$9FFF gives register 0, $A000 gives 1, $C000 gives 2 and $E000 gives 3.
        int reg = (address & 0x7FFF) >> 13;
        regs[reg] = shiftRegister;
        shiftCount = 0;
        shiftRegister = 0;

        switch(reg)
        {
            case 0:
                // Mirroring (Bit 0) / One/Single Mirroring select (Bit 1)
                if ((regs[0] & 2) != 0)
                {
                    // Horizontal/Vertical Mirroring
                    if ((regs[0] & 1) != 0)
                    {
                        setHorizontalMirroring();
                    } else {
                        setVerticalMirroring();
                    }
                } else {
                   // One / Single screen mirroring
                    if ((regs[0] & 1) != 0)
                    {
                        setSingleScreenUpper();
                    } else {
                       setSingleScreenLower();
                    }

                }
                break;

            case 1:
                // CHR / PRG bank slot 0 (Bank 0 in 4k CHR mode)
                if (sizeMode == SIZE_LARGE)
                {
                    if ((regs[0] & 0x10) != 0)
                    {
                        // 4k CHR mode: the upper PRG bits are applied on every second write
                        if (pendingFlag != 0)
                        {
                            prgBankHigh = (regs[1] & 0x10) >> 4;
                            // Second upper bit comes from register 2 in 16k PRG mode
                            if ((regs[0] & 0x08) != 0)
                            {
                                prgBankHigh |= (regs[2] & 0x10) >> 3;
                            }
                            updateBanks();
                            pendingFlag = 0;
                        } else {
                            pendingFlag = 1;
                        }
                    }
                    else
                    {
                        // 8k CHR mode
                        prgBankHigh = (regs[1] & 0x10) != 0 ? 3 : 0;
                        updateBanks();
                    }
                }
                else if (sizeMode == SIZE_MEDIUM && getChrBankCount() == 0)
                {
                    // Medium images without CHR ROM use bit 4 of register 1 as a single window
                    // bit, giving 0 or 1.
                    prgBankHigh = (regs[1] & 0x10) >> 4;
                    updateBanks();
                } else {
                    // CHR Swapping mode 4k lower (bank 0), 4k higher (bank 1) or 8k (bank 0)
                    if (getChrBankCount() != 0)
                    {
                        if ((regs[0] & 0x10) != 0)
                        {
                            // Register 1 times 4 gives 1 KB bank indexes; regs[1] = 3 maps banks
                            // 12-15 into slots 0-3.
                            int bankIdx = regs[1] << 2;
                            setChrBank0(bankIdx + 0);
                            setChrBank1(bankIdx + 1);
                            setChrBank2(bankIdx + 2);
                            setChrBank3(bankIdx + 3);
                        }
                        else
                        {
                            int bankIdx = regs[1] << 2;
                            // All eight slots follow from the same base, so regs[1] = 3 maps banks
                            // 12-19.
                            setChrBanks(bankIdx + 0, bankIdx + 1, bankIdx + 2, bankIdx + 3, bankIdx + 4, bankIdx + 5, bankIdx + 6, bankIdx + 7);
                        }
                    }
                    else {
                        // Do swapping of PPU VRAM $0000
                        if ((regs[0] & 0x10) != 0)
                        {
                            // With CHR RAM, only 4 KB mode remaps VRAM; in 8 KB mode the slots
                            // keep their banks.
                            int bankIdx = regs[1] << 2;
                            setVramBank(0, bankIdx + 0);
                            setVramBank(1, bankIdx + 1);
                            setVramBank(2, bankIdx + 2);
                            setVramBank(3, bankIdx + 3);
                        }
                    }
                }
                break;

            case 2:
                // PRG / CHR bank (bank 1 in 4k CHR mode)
                if (sizeMode == SIZE_LARGE && (regs[0] & 0x08) != 0) {
                    if (pendingFlag != 0)
                    {
                        prgBankHigh = (regs[1] & 0x10) >> 4;
                        prgBankHigh |= (regs[2] & 0x10) >> 3;
                        updateBanks();
                        pendingFlag = 0;
                    } else {
                        pendingFlag = 1;
                    }
                }

                // Register 2 fills slots 4-7 only in 4 KB CHR mode, from VRAM without CHR ROM and
                // from CHR ROM otherwise.
                if (getChrBankCount() == 0 && (regs[0] & 0x10) != 0) {
                    int bankIdx = regs[2] << 2;
                    setVramBank(4, bankIdx + 0);
                    setVramBank(5, bankIdx + 1);
                    setVramBank(6, bankIdx + 2);
                    setVramBank(7, bankIdx + 3);
                } else {
                    if ((regs[0] & 0x10) != 0)
                    {
                        int bankIdx = regs[2] << 2;
                        setChrBank4(bankIdx + 0);
                        setChrBank5(bankIdx + 1);
                        setChrBank6(bankIdx + 2);
                        setChrBank7(bankIdx + 3);
                    }
                }
                break;

            case 3:
                // PRG bank
                if ((regs[0] & 0x08) != 0) {
                    // 16k PRG mode
                    int bankIdx = regs[3] << 1;
                    if ((regs[0] & 0x04) != 0) {
                        // Bank switch $8000-$BFFF, $C000 to last
                        prgBank0 = bankIdx;
                        prgBank1 = bankIdx + 1;
                        prgBank2 = lastBankIndex;
                        prgBank3 = lastBankIndexHigh;
                    } else {
                        // Bank switch $C000-$FFFF, $8000 to first
                        prgBank0 = 0;
                        prgBank1 = 1;
                        prgBank2 = bankIdx;
                        prgBank3 = bankIdx + 1;
                    }
                } else {
                    // 32k PRG mode
                    int bankIdx = regs[3] << 1;
                    prgBank0 = bankIdx;
                    prgBank1 = bankIdx + 1;
                    prgBank2 = bankIdx + 2;
                    prgBank3 = bankIdx + 3;
                }
                updateBanks();
                break;
        }
    }

    private void updateBanks() {
        // Each bank is cut to five bits and placed in the 32-bank window chosen by prgBankHigh
        // (0-3); prgBankHigh 1 and prgBank0 4 give bank 36.
        setPrgBanks((prgBankHigh<<5) + (prgBank0 & 0x1F), (prgBankHigh<<5) + (prgBank1 & 0x1F), (prgBankHigh<<5) + (prgBank2 & 0x1F), (prgBankHigh<<5) + (prgBank3 & 0x1F));
    }

    public final int getMapperId()
    {
        return 1;
    }

    public final void reset()
    {
        // Initialize flags
        shiftCount = 0;
        shiftRegister = 0;

        // Manually set registers to startup mode
        regs[0] = 0x0C;
        regs[1] = 0x00;
        regs[2] = 0x00;
        regs[3] = 0x00;

        // Determine prg/chr ROM size mode
        int size = getPrgBankCount() * 8;
        if (size == SIZE_LARGE)
        {
            // Large
            sizeMode = SIZE_LARGE;
        } else if (size == SIZE_MEDIUM) {
            sizeMode = SIZE_MEDIUM;
        } else {
            sizeMode = SIZE_SMALL;
        }
        prgBankHigh = 0;
        pendingFlag = 0;

        if (sizeMode == SIZE_SMALL) {
            // Small images fix their real last two banks. Larger ones use 30 and 31, which
            // updateBanks places in the current 32-bank window.
            lastBankIndex = getPrgBankCount() - 2;
            lastBankIndexHigh = getPrgBankCount() - 1;
        } else {
            lastBankIndex = 30;
            lastBankIndexHigh = 31;
        }

        prgBank0 = 0;
        prgBank1 = 1;
        prgBank2 = this.lastBankIndex;
        prgBank3 = this.lastBankIndexHigh;

        updateBanks();
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
    }

    //--------------------------------------------
    //  loadState
    //--------------------------------------------

    public final void loadState(InputStream stream) throws IOException
    {
        // Fields are read in saveState's order after the mapper id byte.
        lastWriteAddress = (stream.read() & 0xFF) << 8;
        lastWriteAddress |= stream.read() & 0xFF;
        shiftCount = stream.read() & 0xFF;
        shiftRegister = stream.read() & 0xFF;

        for (int idx=0;idx<regs.length;idx++) {
            regs[idx] = stream.read() & 0xFF;
        }

        prgBank0 = stream.read() & 0xFF;
        prgBank1 = stream.read() & 0xFF;
        prgBank2 = stream.read() & 0xFF;
        prgBank3 = stream.read() & 0xFF;
        // Two bytes, because SIZE_LARGE and SIZE_MEDIUM exceed 255.
        sizeMode = StreamUtil.readShort(stream);
        prgBankHigh = stream.read() & 0xFF;
        pendingFlag = stream.read() & 0xFF;
        lastBankIndex = stream.read() & 0xFF;
        lastBankIndexHigh = stream.read() & 0xFF;
        // Pushes the restored PRG bank numbers and window to the console.
        updateBanks();
    }

    //--------------------------------------------
    //  saveState
    //--------------------------------------------

    public final void saveState(OutputStream stream) throws IOException
    {
        stream.write("MAP".getBytes());
        // 5 + 4 + 10 = 19 bytes follow: id, two address bytes, shift count and register, four
        // regs, four PRG banks, two sizeMode bytes and four single bytes.
        StreamUtil.writeShort(stream, 5 + regs.length + 10);

        // Save mapper number
        stream.write(getMapperId() & 0xFF);
        stream.write((lastWriteAddress >> 8) & 0xFF);
        stream.write(lastWriteAddress & 0xFF);
        stream.write(shiftCount & 0xFF);
        stream.write(shiftRegister & 0xFF);

        for (int idx=0;idx<regs.length;idx++) {
            stream.write(regs[idx] & 0xFF);
        }

        stream.write(prgBank0 & 0xFF);
        stream.write(prgBank1 & 0xFF);
        stream.write(prgBank2 & 0xFF);
        stream.write(prgBank3 & 0xFF);
        StreamUtil.writeShort(stream, sizeMode);
        stream.write(prgBankHigh & 0xFF);
        stream.write(pendingFlag & 0xFF);
        stream.write(lastBankIndex & 0xFF);
        stream.write(lastBankIndexHigh & 0xFF);
    }
}
