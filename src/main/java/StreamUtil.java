/*
 * Encodes 8-, 16- and 32-bit values high byte first. Each wider size is built from two of the next
 * smaller one, so the write and read orders match. Each written byte keeps only the low 8 bits of
 * its part.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes state values, high byte first.
 */
public final class StreamUtil
{
    public static void writeByte(OutputStream stream, int value) throws IOException
    {
        stream.write(value & 0xFF);
    }

    public static void writeShort(OutputStream stream, int value) throws IOException
    {
        writeByte(stream, value >> 8);
        writeByte(stream, value);
    }

    public static void writeInt(OutputStream stream, int value) throws IOException
    {
        writeShort(stream, value >> 16);
        writeShort(stream, value);
    }

    public static int readByte(InputStream stream) throws IOException
    {
        return stream.read() & 0xFF;
    }

    public static int readShort(InputStream stream) throws IOException
    {
        // Java evaluates the left operand first, so the first byte read becomes the high byte.
        return (readByte(stream) << 8) | readByte(stream);
    }

    public static int readInt(InputStream stream) throws IOException
    {
        return (readShort(stream) << 16) | readShort(stream);
    }
}
