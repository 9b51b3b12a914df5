/*
 * Handles banking and an IRQ for the board whose getMapperId is 6. One write at $8000 or above
 * picks a 16 KB PRG pair and an 8 KB page of VRAM banks. Expansion writes at $42FE-$4503 set
 * mirroring and load and enable the IRQ counter. clockIrqCounter advances that counter while it is
 * enabled and reports 3 when it passes 0xFFFF. irqCounter and irqEnabled are the state that
 * saveState and loadState carry.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FfeMapper extends Mapper {

    private int irqCounter = 0;
    private boolean irqEnabled = false;

    public FfeMapper() {
    }

    public void attach(Console console) {
        super.console = console;
        reset();
    }

    public void reset() {
        // The upper PRG slots are fixed to 8 KB banks 14 and 15; later register writes change only
        // the lower two.
        setPrgBanks(0, 1, 14, 15);
        if (getChrBankCount() > 0) {
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        } else {
            // Without CHR ROM, the eight pattern slots point at VRAM banks 0-7 instead.
            setVramBank(0,0);
            setVramBank(1,1);
            setVramBank(2,2);
            setVramBank(3,3);
            setVramBank(4,4);
            setVramBank(5,5);
            setVramBank(6,6);
            setVramBank(7,7);
        }
    }

    public void writeRegister(int address, int value) {
        if (address < 0x8000) return;

        // Select 16k PRG ROM at $8000, 8k CHR ROM bank
        int bank = (value & 0x3C) >> 2;
        int page = value & 3;

        setPrgBank8000(bank*2 + 0);             /* bank 0 is 8000-9fff */
        setPrgBankA000(bank*2 + 1);             /* bank 1 is a000-bfff */

        setVramBank(0, page*8 + 0);       /* ppu bank 0  */
        setVramBank(1, page*8 + 1);       /* ppu bank 1  */
        setVramBank(2, page*8 + 2);       /* ppu bank 2  */
        setVramBank(3, page*8 + 3);       /* ppu bank 3  */
        setVramBank(4, page*8 + 4);       /* ppu bank 4  */
        setVramBank(5, page*8 + 5);       /* ppu bank 5  */
        setVramBank(6, page*8 + 6);       /* ppu bank 6  */
        setVramBank(7, page*8 + 7);       /* ppu bank 7  */
    }

    public void writeExpansionRegister(int address, int value)
    {
        switch(address) {
            case (0x42FE): // One-screen mirroring select
                if ((value & 0x10) != 0) {
                    setSingleScreenUpper();
                } else {
                    setSingleScreenLower();
                }
                break;

            case (0x42FF): // Horizontal / vertical mirroring
                if ((value & 0x10) != 0) {
                    setHorizontalMirroring();
                } else {
                    setVerticalMirroring();
                }
                break;

            case (0x4501): // IRQ enable off
                irqEnabled = false;
                break;

            case (0x4502): // IRQ counter low byte
                // Writing the low byte keeps the high byte, so the halves can be written in either
                // order; only the high-byte write turns the IRQ on.
                irqCounter = (irqCounter & 0xFF00) | (value & 0xFF);
                break;

            case (0x4503): // IRQ counter high byte, IRQ enable on
                irqCounter = (irqCounter & 0x00FF) | (value<<8);
                irqEnabled = true;
                break;
            default: break;
        }
    }

    public int getMapperId() {
        return 6;
    }

    public int clockIrqCounter(int scanline) {
        if (irqEnabled) {
            // Each call adds 133. Starting from 0xFF00 (65280), the counter reaches 65413 and then
            // 65546, so it fires on the second call and restarts at 0.
            irqCounter += 133;
            if (irqCounter >= 0xFFFF) {
                irqCounter = 0;
                return 3;
            }
        }
        return 0;
    }

    public void loadState(InputStream stream) throws IOException {
        // Reads fields in the order saveState writes them after the mapper id: counter high byte,
        // low byte, then 0xFF for enabled.
        irqCounter = (stream.read()<<8) + stream.read();
        irqEnabled = (stream.read() == 0xFF);
    }

    public void saveState(OutputStream stream) throws IOException {
        stream.write("MAP".getBytes());
        // 4 counts the mapper id plus the three IRQ bytes that follow it.
        StreamUtil.writeShort(stream, 4); // 1 + 1 + 1 + 1

        // Save mapper number
        stream.write(getMapperId() & 0xFF);
        stream.write((irqCounter & 0xFF00) >> 8);
        stream.write(irqCounter & 0xFF);           // low byte
        stream.write( (irqEnabled) ? 0xFF : 0);
    }
}
