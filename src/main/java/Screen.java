import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * The picture: a 256x240 image indexed by 6-bit colour (64 is black), with the palette settings
 * the PaletteGenerator is run with.
 */
public final class Screen
{
    public float chromaticity = 128;
    public float hueTint = 128;        // 128 = no shift
    public boolean grayscale = false;
    public int[] colors;
    public BufferedImage image;
    private PaletteGenerator palette;
    private int line;

    public Screen(PaletteGenerator palette)
    {
        this.palette = palette;
        colors = palette.palette;
    }

    // Keeps the line to draw; lines outside 0-239 are not drawn
    public final boolean checkScanline(int scanline)
    {
        line = scanline;
        return scanline < 0 || scanline > 239;
    }

    public final void drawLine(int[] pixels)
    {
        if (palette.paletteReady) {
            IndexColorModel model = new IndexColorModel(8, 65, palette.toRgbBytes(), 0, false);
            WritableRaster raster = (image != null) ? image.getRaster() : model.createCompatibleWritableRaster(256, 240);
            image = new BufferedImage(model, raster, false, null);
            palette.paletteReady = false;
        }
        image.getRaster().setPixels(0, line, 256, 1, pixels);
    }
}
