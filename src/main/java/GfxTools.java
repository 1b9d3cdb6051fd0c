/*
 * Static drawing and math helpers: alpha and outlined drawing, big-endian byte readers, small
 * array copies, and integer sine, cosine and inverse-sine lookups that share one quarter-wave
 * table scaled by 100. The static block sets the default font before any text helper reads font or
 * fontHeight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GfxTools
{
    public static Font font;
    public static int fontHeight;
    
    static
    {
        
        setFontSize(8);
        quarterSineTable = new byte[] 
        {
            0, 1, 3, 5, 6, 8, 10, 12, 13, 15, // 0-9
            17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 
            34, 35, 37, 39, 40, 42, 43, 45, 46, 48, 
            50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 
            64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 
            86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 
            93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 
            98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 
            100
        };
    }

    /**
     * Scales each channel by cutOff/256 and forces full alpha, while a cutOff of 256 or more
     * returns rgb untouched; red 200 with cutOff 128 gives 200*128>>8 = 100.
     */
    public static int blendColor(int rgb, int cutOff)
    {
        if(cutOff < 256)
        {
            int r = rgb >> 16 & 0xff;
            int g = rgb >> 8 & 0xff;
            int b = rgb & 0xff;
            r = r * cutOff >> 8 & 0xff;
            g = g * cutOff >> 8 & 0xff;
            b = b * cutOff >> 8 & 0xff;
            rgb = 0xff000000 | r << 16 | g << 8 | b;
        }
        return rgb;
    }
    /**
     * Estimates width from code values alone: each entry above 97 counts 12 pixels and every other
     * counts 6, so an empty array gives 0.
     */
    public static int measureWidth(short text[])
    {
        int sum = 0;
        
        for(int i = 0; i < text.length; i++)
            if(text[i] > 97)
                sum += 12;
            else
                sum += 6;
        
        return sum;
    }
    public static short readShort(byte[] data, int offset)
    {
        int halves[] = new int[2];
        // The byte is sign-extended before the shift, so the mask keeps only its eight bits; bytes
        // 0x12 and 0x34 read as 0x1234.
        halves[0] = 0xff00 & data[offset] << 8;
        halves[1] = 0xff & data[offset + 1];
        return (short)(halves[0] | halves[1]);
    }
    public static void setFontSize(int fontSize)
    {
        if(font == null || font.getSize() != fontSize)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
            fontHeight = font.getHeight();
        }
    }
    public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int color)
    {
        // Opaque colors use a plain fillRect, fully transparent ones draw nothing, and only
        // partial alpha builds a pixel buffer.
        if((color & 0xff000000) == 0xff000000)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if((color & 0xff000000) != 0)
        {
            int alphaRGB[] = new int[width * height];
            alphaRGB[0] = color;
            
            // Fills the buffer by doubling the copied run; for 5 pixels the copies are 1, 2 and
            // then the last 1.
            for(int i = 1; i < alphaRGB.length; i += i)
                System.arraycopy(alphaRGB, 0, alphaRGB, i, i + i > alphaRGB.length ? alphaRGB.length - i : i);
            
            g.drawRGB(alphaRGB, 0, width, x, y, width, height, true);
        }
    }
    public static void drawRectBorder(Graphics g, int x, int y, int width, int height, int lineWidth, int lineColor)
    {
        // Each edge is one pixel shorter than its side, so every corner pixel is drawn exactly
        // once, which matters when the color is translucent.
        fillRectAlpha(g, x, y, width - 1, 1, lineColor);
        fillRectAlpha(g, width - 1 + x, y, 1, height - 1, lineColor);
        fillRectAlpha(g, x + 1, height - 1 + y, width - 1, 1, lineColor);
        fillRectAlpha(g, x, y + 1, 1, height - 1, lineColor);
    }
    public static int stringWidth(String text)
    {
        return font.stringWidth(text);
    }
    public static void drawTextAligned(Graphics g, String text, int textColor, int textOutline, int x, int y, int width, int height, int outlineMask, int align)
    {
        if(text != null && !text.equals(""))
        {
            int textWidth = stringWidth(text);
            // With neither LEFT nor RIGHT the text is centred, and TOP and BOTTOM work the same
            // way vertically; the shift applies after the subtraction, so width 100 and text width
            // 40 move x by 30.
            if((align & Graphics.LEFT) == 0)
                if((align & Graphics.RIGHT) != 0)
                    x = x + width - textWidth;
                else
                    x += width - textWidth >> 1;
            if((align & Graphics.TOP) == 0)
                if((align & Graphics.BOTTOM) != 0)
                    y = y + height - fontHeight;
                else
                    y += height - fontHeight >> 1;
            
            if(!text.equals(""))
            {
                g.setFont(font);
                int drawX;
                int drawY;
                // outlineMask is a bitmask over the 3x3 offsets, read row by row from the
                // top-left with the low bit first. Bit 4 is the centre, which the main text then
                // covers.
                if(outlineMask != 0)
                {
                    g.setColor(textOutline);
                    for (drawY = y-1; drawY <= y + 1; drawY++)
                    {
                         for (drawX = x-1; drawX <= x+1; drawX++)
                         {
                              if ((outlineMask & 1) != 0) g.drawString(text, drawX, drawY, Graphics.TOP|Graphics.LEFT);
                              outlineMask >>= 1;
                         }
                    }

                }
                g.setColor(textColor);
                g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
            }
        }
    }
    /**
     * Grows the array by 10 and opens a ten-slot zero gap at index; with length 5 and index 2,
     * source elements 2 to 4 land at 12 to 14 of a length-15 result.
     */
    public static int[] expandIntArray(int base[], int index, int extra)
    {
        int source[] = base;
        base = new int[source.length + 10];
        System.arraycopy(source, 0, base, 0, index);
        System.arraycopy(source, index, base, index + 10, source.length - index);
        return base;
    }
    public static short[] copyShortRange(short source[], int start, int end)
    {
        short result[];
        // These bounds checks match String.substring, so start equal to end yields an empty array.
        if(start < 0)
            throw new StringIndexOutOfBoundsException(start);
        if(end > source.length)
            throw new StringIndexOutOfBoundsException(end);
        if(start > end)
            throw new StringIndexOutOfBoundsException(end - start);
        result = new short[end - start];
        System.arraycopy(source, start, result, 0, end - start);
        return result;
    }
    public static int sin(int degrees)
    {
        // Adding 720 keeps inputs down to -720 non-negative before the modulo; each quadrant then
        // mirrors or negates the table, so 200 degrees returns minus the entry at 20.
        int index = (degrees + 720) % 360;
        if(index <= 90)
            return quarterSineTable[index];
        else if(index <= 180)
            return quarterSineTable[180 - index];
        else if (index <= 270)
            return -quarterSineTable[index - 180];
        else if (index <= 360)
            return -quarterSineTable[360 - index];
        else
            return 0;
    }
    public static int arcIndex(int numerator, int denominator)
    {
        if(numerator != 0)
        {
            // Finds the first angle whose scaled sine reaches |denominator|*100/|numerator|, so
            // numerator 2 and denominator 1 search for 50; a zero numerator, or a ratio no entry
            // below 90 reaches, gives 90.
            int ratio = Math.abs(denominator) * 100 / Math.abs(numerator);
            for(int i = 0; i < 90; i++)
                if(ratio <= quarterSineTable[i])
                    return i;
            return 90;
        } else {
            return 90;
        }
    }
    public static int readInt(byte[] data, int offset)
    {
        // Big-endian: data[offset] is the top byte, and each mask drops the sign extension of its
        // shifted byte.
        return data[offset + 3] & 0xff |
               data[offset + 2] << 8 & 0xff00 |
               data[offset + 1] << 16 & 0xff0000 |
               data[offset] << 24 & 0xff000000;
    }
    public static short[] prependShort(short source[], int item, int extra)
    {
        // Returns a new array one longer, with item cut to a short at index 0 and the source
        // shifted up by one.
        short copy[] = new short[source.length + 1];
        System.arraycopy(source, 0, copy, 0, 0);
        System.arraycopy(source, 0, copy, 1, source.length);
        copy[0] = (short)item;
        return copy;
    }
    public static int cos(int degrees)
    {
        // Uses the same table with the quadrant mirrors shifted by 90, so 100 degrees returns
        // minus the entry at 10.
        int index = (degrees + 720) % 360;
        if(index <= 90)
            return quarterSineTable[90 - index];
        else if(index <= 180)
            return -quarterSineTable[index - 90];
        else if(index <= 270)
            return -quarterSineTable[270 - index];
        else if(index <= 360)
            return quarterSineTable[index - 270];
        else
            return 0;
    }
    

    /***
     * Sine values for 0 to 90 degrees, scaled by 100.
     */
    private static final byte[] quarterSineTable;
}
