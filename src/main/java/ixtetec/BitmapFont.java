package ixtetec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BitmapFont {
    private PngImage fontData;
    private short[] advances;
    private short[] rowCounts;
    private byte[] charWidths;
    private short letterGap;
    public int lineHeight = 0;
    public String[] strings;
    public boolean[] hasMarkers;
    private StringBuffer[] substitutions;
    private int glyphCount = 0;
    public int maxLines = 1;
    public int currentIndex = -1;
    public String charset = null;
    public int spaceWidth = 0;
    public int ellipsisWidth = 0;
    public StringBuffer workBuffer = new StringBuffer();
    public Vector breakOffsets = new Vector();
    public int maxWidth = 0;
    public boolean loaded = false;
    public int flags = 4;

    public BitmapFont(int spriteId, String fontFile) {
        this.substitutions = new StringBuffer[10];
        for (int i = 0; i < 10; i++) {
            this.substitutions[i] = new StringBuffer();
        }

        DataInputStream in = null;
        try {
            MainCanvas.loadSprite(spriteId);
            fontData = MainCanvas.sprites[spriteId];
            int atlasHalfWidth = fontData.halfWidth;
            InputStream is = this.getClass().getResourceAsStream(fontFile);
            if (is == null) {
                throw new IOException();
            }
            in = new DataInputStream(is);
            in.readByte();
            glyphCount = in.readByte() & 0xFF;
            lineHeight = in.readByte() & 0xFF;
            spaceWidth = in.readByte();
            ellipsisWidth = in.readByte();
            letterGap = in.readByte();
            glyphCount += 5;
            advances = new short[glyphCount];
            rowCounts = new short[glyphCount];
            charWidths = new byte[glyphCount];
            int k = 0;
            for (k = 0; k < glyphCount - 5; k++) {
                charWidths[k] = in.readByte();
                advances[k] = in.readShort();
                while (advances[k] >= atlasHalfWidth) {
                    advances[k] = (short)(advances[k] - atlasHalfWidth);
                    rowCounts[k] = (short)(rowCounts[k] + lineHeight);
                }
            }
            for (int i = 0; i < 5; i++) {
                charWidths[k + i] = 0;
                advances[k + i] = -1;
                rowCounts[k + i] = -1;
            }
            charWidths[k++] = (byte)spaceWidth;
            charWidths[++k] = (byte)ellipsisWidth;
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                    System.gc();
                }
            } catch (IOException iOException) {
                // empty catch block
            }
        }
        maxWidth = MainCanvas.screenWidth;
    }

    public final void loadStrings(String fontFile) {
        loadStringsAt(fontFile, 113);
    }

    private void loadStringsAt(String fontFile, int selectIndex) {
        DataInputStream in = null;
        strings = null;
        try {
            InputStream is = this.getClass().getResourceAsStream(fontFile);
            if (is == null) {
                throw new IOException();
            }
            in = new DataInputStream(is);
            int count = in.readShort();
            this.strings = new String[count];
            hasMarkers = new boolean[count];
            for (int i = 0; i < count; i++) {
                String line = in.readUTF();
                strings[i] = line;
                hasMarkers[i] = decodeMarkers(this.strings[i]);
            }
            this.selectString(selectIndex);
        } catch (IOException iOException) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                    System.gc();
                }
            } catch (IOException iOException) {
                // empty catch block
            }
        }
        loaded = true;
    }

    private void selectString(int index) {
        currentIndex = index;

        workBuffer.setLength(0);
        workBuffer.append(strings[currentIndex]);
        workBuffer.append(' ');        // space
        workBuffer.append('\u200b');   // zero-width space
        workBuffer.append('\u00a0');   // non-breaking space
        workBuffer.append('\n');       // newline
        workBuffer.append('\u00AD');   // soft hyphen
        charset = workBuffer.toString();

        // the soft hyphen is drawn with the hyphen's glyph
        int replacedHyphenIndex = charset.indexOf(173);
        int hyphenIndex         = charset.indexOf(45);
        if (replacedHyphenIndex >= 0 && hyphenIndex >= 0) {
            charWidths[replacedHyphenIndex] = charWidths[hyphenIndex];
            advances[replacedHyphenIndex] = advances[hyphenIndex];
            rowCounts[replacedHyphenIndex] = rowCounts[hyphenIndex];
        }
    }

    private void copyStrings(BitmapFont other) {
        strings     = other.strings;
        hasMarkers  = other.hasMarkers;
        loaded      = true;
    }

    public final void copyStringsAt(BitmapFont other, int index) {
        copyStrings(other);
        selectString(index);
    }

    public final String getString(int index) {
        if (!loaded) {
            return null;
        }
        return strings[index];
    }

    public final void setString(int index, String value) {
        substitutions[index].setLength(0);
        substitutions[index].append(value);
    }

    private boolean decodeMarkers(String input) {
        workBuffer.setLength(0);
        workBuffer.append(input);
        return expandMarkers(workBuffer);
    }

    // Replaces each "\u0001<n>" marker with substitution n.
    private boolean expandMarkers(StringBuffer buffer) {
        boolean expanded = false;
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) != '\u0001') continue;
            if (i + 1 >= buffer.length()) {
                buffer.deleteCharAt(i);
                break;
            }
            char index = buffer.charAt(i + 1);
            buffer.delete(i, i + 2);
            if (index < '\n') {
                buffer.insert(i, substitutions[index].toString());
                i += substitutions[index].length();
            }
            i--; // the loop's i++ lands just after the substitution
            expanded = true;
        }
        return expanded;
    }

    // -----------------------------------------------------------------------
    // Line-layout helpers
    // -----------------------------------------------------------------------

    // r[0] = stop index, r[1] = width including the stop char,
    // r[2] = width before it, r[3] = kind of stop
    private void scanLine(int[] r, StringBuffer s, int maxWidth, int startIndex) {
        int mw = maxWidth;
        if (maxWidth <= 0) {
            mw = Integer.MAX_VALUE;
        }
        r[3] = 0;
        int width = 0;
        int glyphCount = 0;
        int i = startIndex;
        while (i < s.length()) {
            r[2] = width;
            if (glyphCount > 0) {
                width += letterGap;
            }
            ++glyphCount;
            char c = s.charAt(i);
            int index = charset.indexOf(c);
            if (index >= 0) {
                width += charWidths[index];
                if (c == '\n') {
                    r[3] = 4;
                    break;
                }
                if (" \u200b".indexOf(c) >= 0) {
                    r[3] = 0;
                    break;
                }
                if ("".indexOf(c) >= 0) {
                    r[3] = 1;
                    break;
                }
                if ("".indexOf(c) >= 0) {
                    r[3] = 2;
                    break;
                }
                if ("\u00AD".indexOf(c) >= 0) {
                    r[3] = 3;
                    break;
                }
                if (width <= mw) {
                    r[3] = 1;
                } else if (width > mw) {
                    if (i > startIndex) {
                        width -= charWidths[index];
                        if (glyphCount > 0) {
                            width -= letterGap;
                        }
                        --i;
                        break;
                    }
                    r[3] = 1;
                    break;
                }
            }
            ++i;
        }
        r[0] = i;
        r[1] = width;
        if (i == s.length()) {
            r[3] = 5;
            r[2] = width;
        }
    }

    private void wrapLine(int[] r, int maxWidth, StringBuffer s, int startIndex) {
        int mw = maxWidth;
        if (maxWidth <= 0) {
            mw = Integer.MAX_VALUE;
        }
        int[] tmp = new int[4];
        int cnt = 0;
        int lastKind = -1;
        int lastTrailing = 0;
        int lastBreakWidth = 0;
        int lastWorkingWidth = 0;
        int extraBegin = 0;
        int i = startIndex;
        while (i < s.length() && i >= 0) {
            this.scanLine(tmp, s, mw, i);
            ++cnt;
            int stop = tmp[0];
            int kind = tmp[3];
            if (stop == startIndex && kind == 0) {
                ++i;
                ++startIndex;
                continue;
            }
            int total   = tmp[1];
            int trimmed = tmp[2];
            int fullWidth       = lastWorkingWidth + total   + extraBegin;
            int trimmedwidth    = lastWorkingWidth + trimmed + extraBegin;
            int trailingSpace   = total - trimmed;
            if (lastWorkingWidth > 0) {
                fullWidth       += letterGap;
                trimmedwidth    += letterGap;
            }
            if (kind != 4) {
                if (kind == 0) {
                    if (fullWidth <= mw) {
                        if (lastKind == 0 && stop == i) {
                            lastBreakWidth += trailingSpace;
                        } else {
                            lastBreakWidth = trailingSpace;
                        }
                        i = stop + 1;
                        lastWorkingWidth = fullWidth;
                        extraBegin = 0;
                    } else {
                        if (trimmedwidth > mw && cnt != 1) break;
                        i = stop + 1;
                        lastWorkingWidth = trimmedwidth;
                        extraBegin = 0;
                        lastBreakWidth = 0;
                        break;
                    }
                } else if (kind == 1) {
                    if (fullWidth > mw && cnt != 1) break;
                    i = stop + 1;
                    lastWorkingWidth = fullWidth;
                    extraBegin = 0;
                    lastBreakWidth = 0;
                } else if (kind == 2) {
                    if (fullWidth <= mw) {
                        i = stop + 1;
                        lastWorkingWidth = fullWidth;
                        extraBegin = 0;
                        lastBreakWidth = 0;
                    } else {
                        if (trimmedwidth > mw && cnt != 1) break;
                        i = stop + 1;
                        lastWorkingWidth = trimmedwidth;
                        extraBegin = 0;
                        lastBreakWidth = 0;
                        break;
                    }
                } else if (kind == 3) {
                    if (fullWidth > mw && cnt != 1) break;
                    i = stop + 1;
                    lastWorkingWidth = fullWidth;
                    extraBegin -= trailingSpace;
                    lastBreakWidth = 0;
                } else if (kind == 5) {
                    if (trimmedwidth > mw && cnt != 1) break;
                    i = stop;
                    lastWorkingWidth = trimmedwidth;
                    extraBegin = 0;
                    lastBreakWidth = 0;
                    break;
                }
                lastKind = kind;
                lastTrailing = trailingSpace;
                continue;
            }
            if (trimmedwidth <= mw) {
                i = stop + 1;
                lastWorkingWidth = trimmedwidth;
            }
            extraBegin = 0;
            lastBreakWidth = 0;
            break;
        }
        if (lastKind == 0) {
            lastWorkingWidth -= lastBreakWidth;
        }
        r[4] = lastKind;
        r[0] = startIndex;
        r[2] = i;
        switch (lastKind) {
            case 0: 
            case 4: {
                r[1] = i;
                break;
            }
            default: {
                r[1] = i;
            }
        }
        r[3] = lastWorkingWidth + extraBegin;
        if (lastKind == 3) {
            r[3] = r[3] + lastTrailing;
        }
    }

    private int measureLines(StringBuffer s, int maxWidth, int colCount, int linesPerCol, int startIndex) {
        int mw = maxWidth;
        if (maxWidth <= 0) {
            mw = Integer.MAX_VALUE;
        }
        int[] tmp = new int[5];
        int lineCount = 0;
        int totalLines = colCount * linesPerCol;
        int i = startIndex;
        while (i < s.length()) {
            if (s.charAt(i) == '\n' && colCount > 1 && lineCount % colCount == 0) {
                ++i;
            }
            if (lineCount == totalLines) {
                return i;
            }
            this.wrapLine(tmp, mw, s, i);
            i = tmp[2];
            ++lineCount;
        }
        return -1;
    }

    public final int fitLength(int requested, StringBuffer text, int linesPerCol) {
        workBuffer.setLength(0);
        workBuffer.append(text.toString());
        expandMarkers(workBuffer);
        int maxRowsDynamic = maxWidth - requested;
        if ((flags & 1) != 0) {
            maxRowsDynamic <<= 1;
        }
        return measureLines(workBuffer, maxRowsDynamic, maxLines, linesPerCol, 0);
    }

    public final int[] getLineBreaks(int index, int maxWidth, int linesPerCol, int startIndex) {
        if (!loaded) {
            return null;
        }
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkers[index]) {
            expandMarkers(workBuffer);
        }
        return lineBreaks(workBuffer, maxWidth, linesPerCol, startIndex);
    }

    private int[] lineBreaks(StringBuffer s, int maxWidth, int linesPerCol, int startIndex) {
        return computeLineBreaks(s, maxWidth, linesPerCol, Integer.MAX_VALUE, startIndex);
    }

    private int[] computeLineBreaks(StringBuffer s, int maxWidth, int linesPerCol, int maxLines, int startIndex) {
        int mw = maxWidth;
        if (maxWidth <= 0) {
            mw = Integer.MAX_VALUE;
        }
        breakOffsets.removeAllElements();
        int linesCount = 0;
        int offset = startIndex;
        breakOffsets.addElement(new Integer(offset));
        while (linesCount < maxLines && (offset = measureLines(s, mw, linesPerCol, 1, offset)) >= 0) {
            breakOffsets.addElement(new Integer(offset));
            ++linesCount;
        }
        int[] r = new int[this.breakOffsets.size() + 1];
        r[0] = breakOffsets.size();
        for (int i = 0; i < this.breakOffsets.size(); ++i) {
            r[i + 1] = ((Integer)this.breakOffsets.elementAt(i)).intValue();
        }
        breakOffsets.removeAllElements();
        return r;
    }

    public final void drawString(ScaledGraphics g, int x, int y, int maxWidth, int index, int lineIndex) {
        if (!loaded) {
            return;
        }
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkers[index]) {
            expandMarkers(workBuffer);
        }
        drawBuffer(g, x, y, maxWidth, this.workBuffer, lineIndex);
    }

    public final void drawText(ScaledGraphics g, int x, int y, int maxWidth, String text, int lineIndex) {
        workBuffer.setLength(0);
        workBuffer.append(text);
        drawBuffer(g, x, y, maxWidth, this.workBuffer, lineIndex);
    }

    private void drawBuffer(ScaledGraphics g, int x, int y, int maxWidth, StringBuffer s, int lineIndex) {
        if ((flags & 1) != 0) {
            drawLines(g, x, y, maxWidth, s, lineIndex, null);
        } else {
            drawLines(g, x, y, maxWidth, s, 0, lineBreaks(s, maxWidth, 1, lineIndex));
        }
    }

    private void drawLines(ScaledGraphics g, int x, int y, int maxWidth, StringBuffer s, int lineIndexStart, int[] precomputedBreaks) {
        int clipX = g.getX();
        int clipY = g.getY();
        int clipW = g.getWidth();
        int clipH = g.getHeight();
        int mw = maxWidth;
        if (maxWidth <= 0) {
            mw = Integer.MAX_VALUE;
        }
        int[] lineStartIndex = new int[5];
        int lineIndex = lineIndexStart;
        int afterList = 0;
        if (precomputedBreaks == null) {
            afterList = Integer.MAX_VALUE;
            lineIndex = 0;
        } else {
            afterList = precomputedBreaks[0];
        }
        int yy = y;
        int lineIndexJ = lineIndexStart;
        while (lineIndex - (precomputedBreaks == null ? 0 : lineIndexStart) < afterList && lineIndex - (precomputedBreaks == null ? 0 : lineIndexStart) < maxLines) {
            if (precomputedBreaks == null && lineIndexJ < s.length() && s.charAt(lineIndexJ) == '\n' && lineIndex == 0) {
                ++lineIndexJ;
            }
            int fieldBegin = 0;
            int afterOffset = 0;
            if (precomputedBreaks == null) {
                this.wrapLine(lineStartIndex, mw, s, lineIndexJ);
                lineIndexJ = lineStartIndex[2];
                fieldBegin = lineStartIndex[0];
                afterOffset = lineStartIndex[1];
            } else {
                fieldBegin = precomputedBreaks[1 + lineIndex];
                afterOffset = lineIndex + 1 < afterList ? precomputedBreaks[1 + lineIndex + 1] : s.length();
            }
            int xstart = x;
            if (precomputedBreaks == null && (flags & 1) != 0) {
                xstart -= lineStartIndex[3] >> 1;
            }
            for (int jj = fieldBegin; jj < afterOffset; ++jj) {
                char cc = s.charAt(jj);
                int kk = charset.indexOf(cc);
                if (kk < 0) continue;
                if (charWidths[kk] <= 0 || advances[kk] < 0 && this.rowCounts[kk] < 0) {
                    xstart += charWidths[kk] + letterGap;
                    continue;
                }
                // a soft hyphen is only drawn at the end of a line
                if ("\u00AD".indexOf(s.charAt(jj)) >= 0 && jj != afterOffset - 1) continue;
                g.setClip(xstart, yy, charWidths[kk], lineHeight);
                g.drawBitmap(fontData, xstart - advances[kk], yy - this.rowCounts[kk], 20);
                xstart += charWidths[kk] + letterGap;
            }
            yy += lineHeight;
            ++lineIndex;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawAlignedAt(ScaledGraphics g, int x, int y, int index, int lineIndex) {
        if (!loaded) {
            return;
        }
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkers[index]) {
            expandMarkers(workBuffer);
        }
        int mw = maxWidth - x;
        if ((flags & 1) != 0) {
            mw <<= 1;
        }
        drawBuffer(g, x, y, mw, workBuffer, lineIndex);
    }

    public final void drawAligned(ScaledGraphics g, int x, int y, int index) {
        int mw = maxWidth - x;
        if ((flags & 1) != 0) {
            mw <<= 1;
        }
        this.drawString(g, x, y, mw, index, 0);
    }

    public final void drawBufferAt(ScaledGraphics g, int x, int y, StringBuffer s) {
        workBuffer.setLength(0);
        workBuffer.append(s.toString());
        expandMarkers(workBuffer);
        int mw = maxWidth - x;
        if ((flags & 1) != 0) {
            mw <<= 1;
        }
        drawBuffer(g, x, y, mw, workBuffer, 0);
    }

    public final void drawBufferWith(ScaledGraphics g, int x, int y, StringBuffer s, int lineIndex) {
        workBuffer.setLength(0);
        workBuffer.append(s.toString());
        expandMarkers(workBuffer);
        int mw = maxWidth - x;
        if ((flags & 1) != 0) {
            mw <<= 1;
        }
        this.drawBuffer(g, x, y, mw, workBuffer, lineIndex);
    }

    public final int getStringWidth(int index) {
        if (!loaded) {
            return 0;
        }
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkers[index]) {
            expandMarkers(workBuffer);
        }
        return measureWidth(workBuffer);
    }

    public final int getTextWidth(String s) {
        workBuffer.setLength(0);
        workBuffer.append(s);
        return measureWidth(workBuffer);
    }

    public final int measureWidth(StringBuffer text) {
        int[] r = new int[5];
        wrapLine(r, 0, text, 0);
        return r[3];
    }
}
