/**
 * The 64 sprites decoded by Ppu.renderSprites: 8x8 colours each, row by row.
 */
public final class FrameBuffer
{
    public boolean[] visible = new boolean[64];
    public int[][] pixels = new int[64][64];
}
