/*
 * Maps PRG and CHR banks for the board whose getMapperId is 3. PRG stays as reset sets it. Any
 * write at $8000 or above selects a group of eight consecutive CHR banks. The written value is
 * kept in chrBank, so saveState can store it and loadState can replay it through writeRegister.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CnromMapper extends Mapper
{
    public int chrBank = 0;

    public CnromMapper()
    {
    }

    public final int getMapperId()
    {
        return 3;
    }

    public final void attach(Console console)
    {
        super.console = console;
        reset();
    }

    public final void writeRegister(int address, int value)
    {
        if (address < 0x8000) return;

        chrBank = value;
        // The mask is (getChrBankCount() >> 1) - 1. If getChrBankCount() returns 8, value 5
        // becomes 5 & 3 = 1, so bankBase is 8 and slots 0-7 get banks 8 through 15.
        value = value & ((getChrBankCount() >> 1)-1);
        int bankBase = value << 3;
        setChrBanks(bankBase + 0, bankBase + 1, bankBase + 2, bankBase + 3, bankBase + 4, bankBase + 5, bankBase + 6, bankBase + 7);
    }

    public final void reset()
    {
        // With two or fewer PRG banks, the first two are repeated in the upper half.
        if (getPrgBankCount() > 2) {
            setPrgBanks(0, 1, 2, 3);
        } else {
            setPrgBanks(0, 1, 0, 1);
        }
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
    }

    //--------------------------------------------
    //  loadState
    //--------------------------------------------

    public final void loadState(InputStream stream) throws IOException
    {
        chrBank = stream.read() & 0xFF;
        // Replaying the stored value through the register path rebuilds the CHR mapping; 0x8000
        // passes the address guard.
        writeRegister(0x8000, chrBank);
    }

    //--------------------------------------------
    //  saveState
    //--------------------------------------------

    public final void saveState(OutputStream stream) throws IOException
    {
        stream.write("MAP".getBytes());
        // The length 2 counts the bytes that follow it: the mapper id and chrBank.
        StreamUtil.writeShort(stream, 2);

        // Save mapper number
        stream.write(getMapperId() & 0xFF);
        stream.write(chrBank & 0xFF);
    }
}
