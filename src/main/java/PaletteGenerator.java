/**
 * Builds a 64-color ARGB palette from luma/chroma pairs. generate walks four brightness columns by
 * sixteen hue rows and stores each clamped RGB result at index col*16 + row. It can then scale
 * every color by an emphasis factor set and finally convert it to gray. Entry 64 is set to opaque
 * black after those passes, so it is never emphasized or grayed. toRgbBytes packs whatever palette
 * holds, dropping alpha.
 */
public final class PaletteGenerator
{
    /**
     * 64 generated colors plus one opaque black at index 64, each stored as 0xAARRGGBB.
     */
    public int[] palette = new int[65];
    public boolean paletteReady = true;

    public PaletteGenerator()
    {
    }

    public final byte[] toRgbBytes()
    {
        // Three bytes per entry, 195 in all, in red, green, blue order.
        byte[] rgb = new byte[palette.length * 3];

        for (int idx=0;idx<palette.length;idx++) {
            rgb[(idx*3)+0] = (byte)((palette[idx]&0xFF0000)>>16);
            rgb[(idx*3)+1] = (byte)((palette[idx]&0x00FF00)>>8);
            rgb[(idx*3)+2] = (byte)((palette[idx]&0x0000FF)>>0);
        }

        return rgb;
    }

    public final void generate(float chromaticity, float hueTint, boolean grayscaleMode, int colorEmphasis)
    {
        float saturation = chromaticity / 256.0f;
        // Phase of the color burst, shifted by the hue setting
        float tint = 332.0f + (hueTint - 128.0f) * 0.078125f;

        int [] angles = { 0, 240, 210, 180, 150, 120, 90, 60, 30, 0, 330, 300, 270, 0, 0, 0 };
        float [] amplitude = { 0.5f, 0.75f, 1.0f, 1.0f };
        float [] levels = { 0.29f, 0.45f, 0.73f, 0.9f };
        float [] levels2 = { 0.0f, 0.24f, 0.47f, 0.77f };
        float r, g, b;
        float r_f, g_f, b_f;
        float hue;
        float chroma, luma;

        for (int col=0; col<4;col++) {
            for (int row=0;row<16;row++) {
                chroma = saturation;
                luma = levels[col];

                // Row 0 is gray with brightness from amplitude, row 0xD is gray from levels2, and
                // rows 0xE and 0xF are black; all other rows take chroma from saturation.
                if (row == 0)
                {
                    chroma = 0;
                    luma = amplitude[col];
                }

                if (row == 0xD)
                {
                    chroma = 0;
                    luma = levels2[col];
                }
                else if (row == 0xE || row == 0xF)
                {
                    chroma = 0;
                    luma = 0;
                }

                // Degrees to radians.
                hue = (float)Math.PI * ((angles[row] + tint) / 180.0f);

                r = luma + chroma * (float)Math.sin(hue);
                g = luma - 0.509434f * chroma * (float)Math.sin(hue) + 0.18867925f * chroma * (float)Math.cos(hue);
                b = luma - chroma * (float)Math.cos(hue);

                // Scaling by 256 and then clamping: row 0 of column 3 has luma 1.0, giving 256,
                // which is clamped to 255, so white is 0xFFFFFFFF. Column 0 gives luma 0.5, which
                // is 128, gray 0xFF808080.
                r *= 256.0f;
                g *= 256.0f;
                b *= 256.0f;

                // Check Gamut
                if (r > 255) r = 255;
                if (g > 255) g = 255;
                if (b > 255) b = 255;
                if (r < 0) r = 0;
                if (g < 0) g = 0;
                if (b < 0) b = 0;

                int index = (col*16+row);

                // Alpha is fixed at 255, and float channels are truncated toward zero.
                palette[index] = (255<<24);
                palette[index] |= ((int)r) << 16;
                palette[index] |= ((int)g) << 8;
                palette[index] |= ((int)b) << 0;
            }
        }

        // Bits 5-7 of colorEmphasis pick one of seven multiplier sets; with all three bits set,
        // every channel is scaled by 0.68, so 255 becomes 173.
        if ((colorEmphasis & 0xE0) != 0)
        {
            for (int idx=0;idx<64;idx++)
            {
                r_f = (palette[idx]&0xFF0000)>>16;
                g_f = (palette[idx]&0x00FF00)>>8;
                b_f = (palette[idx]&0x0000FF)>>0;
                switch(colorEmphasis & 0xE0)
                {
                    case 0x20:
                        r_f = (float)(r_f * 1.0); g_f = (float)(g_f * 0.8); b_f = (float)(b_f * 0.73); break;

                    case 0x40:
                        r_f = (float)(r_f * 0.73); g_f = (float)(g_f * 1.0); b_f = (float)(b_f * 0.7); break;

                    case 0x60:
                        r_f = (float)(r_f * 0.76); g_f = (float)(g_f * 0.78); b_f = (float)(b_f * 0.58); break;

                    case 0x80:
                        r_f = (float)(r_f * 0.86); g_f = (float)(g_f * 0.8); b_f = (float)(b_f * 1.0); break;

                    case 0xA0:
                        r_f = (float)(r_f * 0.83); g_f = (float)(g_f * 0.68); b_f = (float)(b_f * 0.85); break;

                    case 0xC0:
                        r_f = (float)(r_f * 0.67); g_f = (float)(g_f * 0.77); b_f = (float)(b_f * 0.83); break;

                    case 0xE0:
                        r_f = (float)(r_f * 0.68); g_f = (float)(g_f * 0.68); b_f = (float)(b_f * 0.68); break;

                    default: break;
                }

                palette[idx] = (255<<24);
                palette[idx] |= ((int)r_f) << 16;
                palette[idx] |= ((int)g_f) << 8;
                palette[idx] |= ((int)b_f) << 0;
            }
        }

        // Runs after emphasis, so gray levels include it; pure red 255,0,0 becomes 76 on all three
        // channels.
        if (grayscaleMode)
        {
            int avg = 0;
            for (int idx=0;idx<64;idx++)
            {
                avg = (int) (
                    (float)(((palette[idx]&0xFF0000)>>16)*0.299)+
                    (float)(((palette[idx]&0x00FF00)>>8)*0.587)+
                    (float)(((palette[idx]&0x0000FF)>>0)*0.114));

                palette[idx] = 255<<24;
                palette[idx] |= avg<<16;
                palette[idx] |= avg<<8;
                palette[idx] |= avg<<0;
            }
        }

        // Alpha only, with zero RGB.
        palette[64] = 255<<24;

        paletteReady = true;
    }
}
