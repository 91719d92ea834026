/*
 * Draws text from a font strip image one glyph at a time, and holds a table of zero-terminated
 * strings encoded for that font. The constructor reads glyph metrics and a character map that
 * turns chars into byte codes: 0 ends a string, 1 is a newline, 2 is a space, and 4 upward selects
 * glyph code minus 4. Strings are either encoded on demand, into new arrays or the shared scratch
 * buffer, or fetched by index from the table that loadData fills. measure and the draw methods
 * then walk those codes. Each draw saves the clip, clips to each glyph cell, and restores the clip
 * afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public static final int CHAR_NEWLINE = 1;
    public static final int CHAR_SPACE = 2;
    public static final int CHAR_BEGIN_LETTERS = 4;

    private Image fontImage;
    /**
     * Pen advance per glyph; this shares the widths array when the font file gives no separate
     * advances.
     */
    private byte[] glyphAdvances;
    public byte spaceAdvance;
    /**
     * Byte code for the digit zero; writeNumber adds it to each digit value 0 to 9.
     */
    private int digitBase;

    /**
     * Indexed by char code. Entries left at 0 act as a terminator, so an unmapped character ends
     * the encoded string.
     */
    public byte[] charMap = new byte[255];
    /**
     * Inverse of charMap, from byte code back to character, filled by the constructor.
     */
    private byte[] charMapReverse = new byte[255];

    public byte glyphHeight;
    private byte[] glyphWidths;
    private short[] glyphOffsets;
    /**
     * Vertical shift subtracted from the image position so glyph rows in the strip line up with
     * the clip cell.
     */
    private byte offsetY;


    /**
     * Zero-terminated encoded strings stored back to back; textOffsets[n] is the index where
     * string n starts.
     */
    public byte[] textData;
    public short[] textOffsets;

    /**
     * Reused by measureBuffer and drawCentered for encoding on the fly; fitScratch grows it, and
     * each call overwrites it.
     */
    private byte[] scratch = new byte[50];

    /**
     * A failed image load is only logged, and an IOException ends loading, leaving any arrays not
     * yet read unset.
     */
    public BitmapFont( String fontImageFile, String fontFile, String mapFile ) {
        try {
            fontImage = ResourceLoader.loadImageBlocking( fontImageFile );
            if ( fontImage == null ) {
                System.err.println( "Unable to load image for font " + fontImageFile );
            }

            DataInputStream fontDef = new DataInputStream( getClass().getResourceAsStream( fontFile ) );
            {
                // Font header, in order: glyph count, Y shift, width count, height, advance count,
                // space advance, digit base and one ignored byte; counts are read unsigned.
                glyphOffsets = new short[fontDef.readByte() & 0xFF];
                offsetY = fontDef.readByte();
                glyphWidths = new byte[fontDef.readByte() & 0xFF];
                glyphHeight = fontDef.readByte();
                int numAdvances = fontDef.readByte() & 0xFF;
                // A zero advance count makes advances equal widths by sharing one array, so the
                // later readFully into advances is skipped.
                if ( numAdvances == 0 ) {
                    glyphAdvances = glyphWidths;
                }
                else {
                    glyphAdvances = new byte[numAdvances];
                }
                spaceAdvance = fontDef.readByte();
                digitBase = fontDef.readByte() & 0xFF;
                fontDef.skipBytes( 1 );
                for ( int i = 0; i < glyphOffsets.length; i++ ) {
                    glyphOffsets[i] = fontDef.readShort();
                }
                fontDef.readFully( glyphWidths );
                if ( numAdvances != 0 ) {
                    fontDef.readFully( glyphAdvances );
                }
                fontDef.close();
            }

            fontDef = new DataInputStream( getClass().getResourceAsStream( mapFile ) );
            {
                // Byte N of the map file gets code N+4, so it selects glyph N. For a map of "AB",
                // 'A' becomes 4 and 'B' becomes 5, and drawing subtracts 4 to reach glyphs 0 and
                // 1.
                int glyphIndex = CHAR_BEGIN_LETTERS;
                // Space gets the fixed code 2. charMap is never given code 1, so encoded Java
                // strings cannot hold newlines; those come only from the loaded text table.
                charMap[32] = CHAR_SPACE;
                charMapReverse[CHAR_SPACE] = 32;
                charMapReverse[CHAR_NEWLINE] = 10;
                int next;
                while ( ( next = fontDef.read() ) != -1 ) {
                    charMap[next] = (byte)glyphIndex;
                    charMapReverse[glyphIndex] = (byte)next;
                    glyphIndex++;
                }
                fontDef.close();
            }

        } catch ( IOException e ) {
            System.err.println( e );
        }
    }

    /**
     * Points this font at the other font's text table, so both fonts then use the same arrays.
     */
    public final void copyDataFrom( BitmapFont other ) {
        textData = other.textData;
        textOffsets = other.textOffsets;
    }

    /**
     * Scans from textOffsets[n] up to the terminator and copies the terminator too: a string AB at
     * offset 10 gives length 3 and a 3-byte copy ending in 0.
     */
    public final byte[] getString( int n ) {
        int length = 0;
        int c = 0;
        do {
            c = textData[textOffsets[n] + length++] & 255;
        } while ( c != 0 );
        byte[] dest = new byte[length];
        System.arraycopy( textData, textOffsets[n], dest, 0, length );
        return dest;
    }

    /**
     * Place values for up to seven digits, highest first.
     */
    private static final int[] powersOfTen = new int[] { 1000000, 100000, 10000, 1000, 100, 10, 1 };

    /**
     * Data layout: four skipped bytes, the text byte count, the offset count, the text bytes, then
     * one short offset per string. Read errors and a missing resource are caught and ignored.
     */
    public final void loadData( String dataFile ) {

        try {
            DataInputStream input;
            (input = new DataInputStream( getClass().getResourceAsStream( dataFile ) )).skipBytes( 4 );//unused
            short textDataLength = input.readShort();
            short textOffsetsLength = input.readShort();
            textData = new byte[textDataLength];
            input.readFully( textData );
            textOffsets = new short[textOffsetsLength];
            for ( int i = 0; i < textOffsets.length; i++ ) {
                textOffsets[i] = input.readShort();
            }
            input.close();
        } catch ( IOException e ) {
        } catch ( NullPointerException e ) {
        }
    }


    /**
     * Writes i as digit codes at destOffset, with a leading minus code when i is negative, then a
     * 0 terminator. Returns the terminator's index so callers can append there. Values of ten
     * million or more write only the sign and return early.
     */
    public final int writeNumber( int i, byte[] dest, int destOffset ) {
        if ( i < 0 ) {
            i = -i;
            dest[destOffset] = charMap['-'];
            ++destOffset;
        }
        if ( i >= powersOfTen[0] * 10 ) {
            System.err.println( "num too big" );
            return destOffset;
        }
        // leading zeros are skipped, but the last digit is always written
        boolean printedDigit = false;
        int digit = destOffset;
        for ( int j = 0; j < powersOfTen.length; j++ ) {

            // Each slot is cleared before counting, and while no digit has been printed the same
            // slot is reused, which drops leading zeros. For 305, places 1000000 to 1000 leave
            // nothing, 100 counts 3, 10 writes 0 because a digit is already out, and 1 writes 5.
            dest[digit] = 0;
            if ( i >= powersOfTen[j] ) {
                printedDigit = true;
                while ( i >= powersOfTen[j] ) {
                    ++dest[digit];
                    i -= powersOfTen[j];
                }
            } else if ( j == powersOfTen.length - 1 ) {
                // For zero no place matches, so the ones place forces a single 0 digit.
                printedDigit = true;
            }

            if ( printedDigit ) {
                dest[digit] += digitBase;
                ++digit;
            }

        }
        // dest needs room for a sign, up to seven digits and this terminator.
        dest[digit] = 0;
        return digit;
    }


    /**
     * The result holds one code per char plus a trailing 0. Unmapped chars become 0 and cut the
     * string short for every reader that stops at 0.
     */
    public final byte[] encodeString( String s ) {
        byte[] src = new byte[s.length() + 1];
        int i;
        for ( i = 0; i < s.length(); i++ ) {
            src[i] = charMap[s.charAt( i )];
        }
        src[i] = 0;
        return src;
    }

    /**
     * Draws one line from dataOffset, stopping at the array end, at a newline or terminator, or
     * once the pen reaches GameCanvas.screenWidth.
     */
    private void drawBytes( Graphics g, int x, int y, byte[] data, int dataOffset ) {
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();
        int strX = x;
        for ( int i = dataOffset; strX < GameCanvas.screenWidth && i < data.length; ++i ) {
            int ch = data[i] & 255;
            if ( ch >= CHAR_BEGIN_LETTERS ) {
                ch -= CHAR_BEGIN_LETTERS;
                // Clips to the glyph cell and shifts the strip image left by the glyph's offset,
                // so only that glyph's columns show; offsetY shifts it vertically the same way.
                g.setClip( strX, y, glyphWidths[ch], glyphHeight );
                g.drawImage( fontImage, strX - glyphOffsets[ch], y - offsetY, 0 );
                strX += glyphAdvances[ch];
            } else if ( ch == CHAR_SPACE ) {
                strX += spaceAdvance;
            } else {
                break;
            }
        }
        // Puts back the caller's clip, which the per-glyph clips replaced.
        g.setClip( prevClipX, prevClipY, prevClipWidth, prevClipHeight );
    }

    public final void drawText( Graphics graphics, int x, int y, byte[] string ) {
        drawBytes( graphics, x, y, string, 0 );
    }

    /**
     * Grows to length+1 so the terminator always fits; the old contents are not kept.
     */
    private void fitScratch( int length ) {
        if ( scratch.length <= length ) {
            scratch = new byte[length + 1];
        }
    }

    /**
     * Encodes the buffer into scratch and measures it, without allocating a new array per call.
     */
    public final int measureBuffer( StringBuffer buffer ) {
        fitScratch( buffer.length() );
        int i;
        for ( i = 0; i < buffer.length(); i++ ) {
            scratch[i] = charMap[buffer.charAt( i )];
        }
        scratch[i] = 0;

        return measure( scratch );
    }

    public final void drawCentered( Graphics graphics, int x, int y, String text ) {
        fitScratch( text.length() );
        int i;
        for ( i = 0; i < text.length(); i++ ) {
            scratch[i] = charMap[text.charAt( i )];
        }
        scratch[i] = 0;

        // Shifting right by one halves the width, so the text's midpoint lands on x.
        drawBytes( graphics, x - ( measure( scratch ) >> 1 ), y, scratch, 0 );
    }

    public final void drawCentered( Graphics graphics, int x, int y, StringBuffer buffer ) {
        fitScratch( buffer.length() );
        int i;
        for ( i = 0; i < buffer.length(); i++ ) {
            scratch[i] = charMap[buffer.charAt( i )];
        }
        scratch[i] = 0;

        drawBytes( graphics, x - ( measure( scratch ) >> 1 ), y, scratch, 0 );
    }


    /**
     * Centers on x, measuring only up to the first newline or terminator of the string.
     */
    public final void drawStringAt( Graphics g, int x, int y, int string ) {
        drawBytes( g, x - ( measureAt( string, 0 ) >> 1 ), y, textData, textOffsets[string] );
    }

    public final void drawCentered( Graphics g, int x, int y, byte[] string ) {
        drawBytes( g, x - ( measure( string ) >> 1 ), y, string, 0 );
    }

    /**
     * Left-aligned counterpart of drawStringAt.
     */
    public final void drawStringAt2( Graphics g, int x, int y, int i ) {
        drawBytes( g, x, y, textData, textOffsets[i] );
    }

    /**
     * Draws up to count lines of string index, starting offset bytes into it. The result is the
     * offset, relative to the string start, where drawing stopped, to be passed back as offset for
     * the next page; it is 0 once the string is done.
     */
    public final int drawRange( Graphics graphics, int x, int y, int count, int index, int offset, boolean centered, int lineHeight ) {
        int next;
        if ( ( next = drawSegment( graphics, x, y, count, textData, offset + textOffsets[index], centered, lineHeight ) ) == 0 ) {
            return 0;
        }
        return next - textOffsets[index];
    }

    /**
     * Same as above, but first skips startAt lines after offset.
     */
    public final int drawRange( Graphics graphics, int x, int y, int startAt, int count, int index, int offset, boolean centered, int lineHeight ) {
        int next;
        if ( ( next = drawSegment( graphics, x, y, startAt, count, textData, offset + textOffsets[index], centered, lineHeight ) ) == 0 ) {
            return 0;
        }
        return next - textOffsets[index];
    }

    // Returns the offset where drawing stopped, or 0 once the end of the text was reached.
    private int drawSegment( Graphics graphics, int x, int y, int startAt, int count, byte[] data, int offset, boolean centered, int lineHeight ) {
        int ch = -1;
        int strOffset = offset;
        int currentY = y;
        int linesDrawn = 0;
        int prevClipX = graphics.getClipX();
        int prevClipY = graphics.getClipY();
        int prevClipWidth = graphics.getClipWidth();
        int prevClipHeight = graphics.getClipHeight();
        // Skips startAt lines, leaving strOffset just past the last newline skipped.
        while ( linesDrawn < startAt ) {
            if ( ( ch = data[strOffset] & 0xFF ) == CHAR_NEWLINE ) {
                linesDrawn++;
            }
            strOffset++;
        }
        // Centering measures only up to the next newline, so each line is centered on x by itself.
        int displacedX = centered ? x - ( measureFrom( data, strOffset ) >> 1 ) : x;
        int currentX = displacedX;

        // Each newline ends one line, so drawing stops after the count-th newline; the terminator
        // ends the loop early.
        while ( linesDrawn < count && ch != 0 ) {
            if ( ( ch = data[strOffset] & 0xFF ) >= CHAR_BEGIN_LETTERS ) {
                int glyph = ch - CHAR_BEGIN_LETTERS;
                graphics.setClip( currentX, currentY, glyphWidths[glyph], glyphHeight );
                graphics.drawImage( fontImage, currentX - glyphOffsets[glyph], currentY - offsetY, 0 );
                currentX += glyphAdvances[glyph];
            } else if ( ch == CHAR_SPACE ) {
                currentX += spaceAdvance;
            } else if ( ch == CHAR_NEWLINE ) {
                ++linesDrawn;
                currentY += lineHeight;
                currentX = centered ? x - ( measureFrom( data, strOffset + 1 ) >> 1 ) : x;
            }
            strOffset++;
        }
        graphics.setClip( prevClipX, prevClipY, prevClipWidth, prevClipHeight );
        // Returns 0 when the terminator was reached or the next byte is one. Example: the string
        // at 100 holds AB, a newline, CD and a terminator, with count 1. AB is drawn, the newline
        // leaves strOffset at 103, and data[103] is C, so 103 is returned and drawRange turns it
        // into 3.
        if ( ch == 0 || ( ch != 0 && ( data[strOffset] == 0 ) ) ) {
            strOffset = 0;
        }
        return strOffset;
    }

    private int drawSegment( Graphics graphics, int x, int y, int count, byte[] data, int offset, boolean centered, int lineHeight ) {
        return drawSegment( graphics, x, y, 0, count, data, offset, centered, lineHeight );
    }


    public final int measure( byte[] data ) {
        return measureFrom( data, 0 );
    }

    /**
     * The first character counts its glyph width and later ones their advance. The walk stops at
     * the array end or at the first newline or terminator, and a string that starts with a control
     * code measures 0. With width 6 and advance 7 for both glyphs, AB measures 6 + 7 = 13.
     */
    private int measureFrom( byte[] data, int offset ) {
        int ch;
        int width = 0;
        if ( data.length - offset > 0 ) {
            if ( ( ch = data[offset] & 255 ) >= CHAR_BEGIN_LETTERS ) {
                width = width + glyphWidths[ch -= CHAR_BEGIN_LETTERS];
            } else if ( ch == CHAR_SPACE ) {
                width += spaceAdvance;
            } else {
                return 0;
            }
        }
        for ( int i = offset + 1; i < data.length; i++ ) {
            if ( ( ch = data[i] & 0xFF ) >= CHAR_BEGIN_LETTERS ) {
                ch -= CHAR_BEGIN_LETTERS;
                width += glyphAdvances[ch];
            } else if ( ch == CHAR_SPACE ) {
                width += spaceAdvance;
            } else {
                return width;
            }
        }

        return width;
    }


    /**
     * Measures string stringIndex from byte startAt onward, up to its first newline or terminator.
     */
    public final int measureAt( int stringIndex, int startAt ) {
        return measureFrom( textData, textOffsets[stringIndex] + startAt );
    }

    public final int measureStringAt( int stringIndex ) {
        return measureAt( stringIndex, 0 );
    }

    /**
     * Counts the bytes before the first 0, or the whole array if no byte is 0.
     */
    public static int lengthOf( byte[] str ) {
        int length = 0;
        while ( ( length < str.length ) && ( str[length] != 0 ) ) {
            length++;
        }
        return length;

    }

}
