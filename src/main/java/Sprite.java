/*
 * Holds one sprite loaded from a packed little-endian byte array and draws it through Painter or
 * MainCanvas's pixel targets. load fills frame sizes, part records (frames placed at offsets),
 * entry records (parts placed in groups) and either prebuilt images or palettes plus RLE pixel
 * data. Drawing runs drawPart, drawSequence, drawSubFrame and drawFrame, XOR-ing each level's flip
 * and rotate bits into mode, and parts may nest. Without a prebuilt image, drawFrame decodes a
 * frame once per palette into pixelCache at double size and draws those pixels, rescaling them
 * through scratchBuffer when drawMode differs from drawModeTarget.
 */
import javax.microedition.lcdui.Image;

final class Sprite
{
    /**
     * Shared by every Sprite as the output of scalePixels, so each call overwrites the previous
     * result and a scaled frame holds at most 15360 pixels.
     */
    static short[] scratchBuffer = new short[15360];
    
    /**
     * The flag word from load: flag 4 gives frames a per-frame image or palette index, 2 adds
     * offsets and 16-bit sizes, 0x4000 widens part records to 7 bytes, 0x8000 adds extra data and
     * partCumulative, and 0x20000000 selects prebuilt images.
     */
    int flags;
    int frameCount;
    byte[] frameImageIndex;
    short[] frameOffsetX;
    short[] frameOffsetY;
    short[] frameWidth;
    short[] frameHeight;
    byte[] partCounts;
    short[] partStart;
    byte[] extraData;
    /**
     * Running totals of one byte per part, one entry longer than the part count: bytes 3 and 2
     * give 0, 3, 5.
     */
    short[] partCumulative;
    /**
     * Per sub-frame records of 6 or 7 bytes: frame or nested part number, signed 16-bit X and Y
     * offsets, and a flags byte stored last.
     */
    byte[] partRecords;
    byte[] groupSizes;
    short[] groupStart;
    /**
     * Five-byte records: part number, the value getEntryValue returns, signed X and Y offsets, and
     * mode bits in the low nibble of the last byte.
     */
    byte[] entryRecords;
    int[][] palettes;
    short[][] paletteData;
    int paletteCount;
    /**
     * Selects the palette used by decodeFrame and by drawFrame's image lookup; pixelCache keeps a
     * separate set of frames per palette.
     */
    int currentPalette;
    short paletteFormat;
    int indexMask;
    int indexBits;
    byte[] rleData;
    short[] rleOffsets;
    Image[][] images;
    /**
     * Decoded frames indexed by palette then frame, each 2w by 2h shorts, allocated lazily by
     * cacheFrame or drawFrame.
     */
    short[][][] pixelCache;
    /**
     * When drawMode differs from drawModeTarget, drawFrame rescales cached pixels by
     * drawModeTarget/drawMode before drawing them.
     */
    int drawMode;
    int drawModeTarget = 1;
    /**
     * Size of the latest scalePixels result, read by drawFrame right after that call.
     */
    int scaledWidth;
    int scaledHeight;

    Sprite()
    {
        drawMode = 1;
    }

    final void load(byte[] data, int pos) {
        // The first two bytes are skipped; every multi-byte value after them is little-endian.
        pos++;
        pos++;
        int flagWord = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
        flags = flagWord;
   
        frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
        if (frameCount > 0)
        {
            if((flagWord & 4) != 0)
                frameImageIndex = new byte[frameCount];
            if((flagWord & 2) != 0)
            {
                frameOffsetX = new short[frameCount];
                frameOffsetY = new short[frameCount];
            }
            frameWidth = new short[frameCount];
            frameHeight = new short[frameCount];
            for(int frame = 0; frame < frameCount; frame++) {
                if((flagWord & 2) != 0) {
                    frameOffsetX[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    frameOffsetY[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                if((flagWord & 4) != 0)
                    frameImageIndex[frame] = data[pos++];
                if((flagWord & 2) != 0) {
                    frameWidth[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    frameHeight[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    // Without flag 2 each size is one unsigned byte, so frames are at most 255
                    // wide and high.
                    frameWidth[frame] = (short)(data[pos++] & 0xff);
                    frameHeight[frame] = (short)(data[pos++] & 0xff);
                }
            }  
        }

        int recordCount;
        if((recordCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            // With flag 0x4000 each record has a seventh byte, which frameOf and drawSubFrame
            // account for when indexing.
            if((flagWord & 0x4000) != 0)
                partRecords = new byte[recordCount * 7];
            else
                partRecords = new byte[recordCount * 6];
            System.arraycopy(data, pos, partRecords, 0, partRecords.length);
            pos += partRecords.length;
        }
        if((flagWord & 0x8000) != 0) {
            // The stored count is in four-byte units: a count of 3 copies 12 bytes.
            extraData = new byte[((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) << 2];
            System.arraycopy(data, pos, extraData, 0, extraData.length);
            pos += extraData.length;
        }

        int partTotal;
        if((partTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            partCounts = new byte[partTotal];
            partStart = new short[partTotal];
            if((flagWord & 0x8000) != 0)
                partCumulative = new short[partTotal + 1];
            short cumulative = 0;
            for(int part = 0; part < partTotal; part++) {
                partCounts[part] = data[pos++];
                // The second byte of each part header is skipped.
                pos++;
                partStart[part] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if((flagWord & 0x8000) != 0) {
                    // Entry k holds the sum of the bytes of all parts before k.
                    partCumulative[part] = cumulative;
                    cumulative += data[pos++] & 0xff;
                }
            }
            if((flagWord & 0x8000) != 0)
                partCumulative[partCumulative.length - 1] = cumulative;
            // Skips a further four bytes per part that are not kept.
            pos += partTotal << 2;
        }

        int entryCount;
        if((entryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            entryRecords = new byte[entryCount * 5];
            System.arraycopy(data, pos, entryRecords, 0, entryRecords.length);
            pos += entryRecords.length;
        }

        int groupCount;
        if((groupCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            groupSizes = new byte[groupCount];
            groupStart = new short[groupCount];
            for(int group = 0; group < groupCount; group++) {
                groupSizes[group] = data[pos++];
                pos++;
                groupStart[group] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        // With no frames, neither image nor pixel data follows.
        if(frameCount <= 0)
            return;
        
        // Frames stored as prebuilt images, one per palette
        if((flagWord & 0x20000000) != 0) {
            // Each image set holds a template image, its frame count and a palette block size (0
            // meaning 256), then for each frame a palette block and a pixel block spliced into the
            // template.
            int imageSetCount = data[pos++] & 0xff;
            // The inner array is indexed by palette, as drawFrame reads
            // images[set][currentPalette].
            images = new Image[imageSetCount][];
            for(int setIndex = 0; setIndex < imageSetCount; setIndex++) {
                int imageLength;
                byte[] imageBytes = new byte[imageLength = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)];
                System.arraycopy(data, pos, imageBytes, 0, imageLength);
                pos += imageLength;
                int frameTotal = data[pos++] & 0xff;
                images[setIndex] = new Image[frameTotal];
                int paletteBlockSize;
                if((paletteBlockSize = data[pos++] & 0xff) == 0)
                    paletteBlockSize = 256;
                for(int frameIndex = 0; frameIndex < frameTotal; frameIndex++) {
                    byte[] paletteBlock = new byte[paletteBlockSize * 3 + 4];
                    System.arraycopy(data, pos, paletteBlock, 0, paletteBlockSize * 3 + 4);
                    int blockEnd = pos + (paletteBlockSize * 3 + 4);
                    byte[] pixelBlock = new byte[paletteBlockSize + 4];
                    System.arraycopy(data, blockEnd, pixelBlock, 0, paletteBlockSize + 4);
                    pos = blockEnd + (paletteBlockSize + 4);
                    // Every frame overwrites the same template at fixed offsets before createImage
                    // reads it; with a block size of 16 the 52-byte palette block goes at 41 and
                    // the 20-byte pixel block at 101.
                    System.arraycopy(paletteBlock, 0, imageBytes, 41, paletteBlock.length);
                    System.arraycopy(pixelBlock, 0, imageBytes, 41 + paletteBlock.length + 8, pixelBlock.length);
                    images[setIndex][frameIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
                }
            }
            return;
        }
        
        // Frames stored as palettized RLE data
        short format = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        paletteCount = data[pos++] & 0xff;
        
        int paletteSize;
        if((paletteSize = data[pos++] & 0xff) == 0)
            paletteSize = 256;
        // The outer arrays always have 16 slots; only the first paletteCount are filled.
        palettes = new int[16][];
        paletteData = new short[16][];
        for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
            palettes[paletteIndex] = new int[paletteSize];
            
            if(format == -30584) {
                for(int entry = 0; entry < paletteSize; entry++) {
                    // Four bytes are stored unchanged as one 32-bit colour.
                    int argb = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                    palettes[paletteIndex][entry] = argb;
                }
            } 
            else if(format == 17476) {
                // Only this format fills paletteData, which decodeFrame reads; for the other
                // formats decodeFrame finds a null palette and returns null.
                paletteData[paletteIndex] = new short[paletteSize];
                for(int entry = 0; entry < paletteSize; entry++) {
                    int pixel = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    paletteData[paletteIndex][entry] = (short)pixel;
                    // Each 4-bit field is repeated to make an 8-bit channel: 0xF80F becomes
                    // 0xFF8800FF.
                    palettes[paletteIndex][entry] = (pixel & 0xf000) << 16 | (pixel & 0xf000) << 12 | (pixel & 0xf00) << 12 | (pixel & 0xf00) << 8 | (pixel & 0xf0) << 8 | (pixel & 0xf0) << 4 | (pixel & 0xf) << 4 | pixel & 0xf;
                }              
            }
            else if(format == 21781) {
                for(int entry = 0; entry < paletteSize; entry++) {
                    int pixel = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    int alpha = 0xff000000;
                    // The top bit chooses opaque or fully transparent; each 5-bit field fills the
                    // upper five bits of its channel, leaving the low three zero.
                    if((pixel & 0x8000) != 32768)
                        alpha = 0;
                    palettes[paletteIndex][entry] = alpha | (pixel & 0x7c00) << 9 | (pixel & 0x3e0) << 6 | (pixel & 0x1f) << 3;
                }
            } 
            else if(format == 25861) {
                for(int entry = 0; entry < paletteSize; entry++) {
                    int pixel = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    int alpha = 0xff000000;
                    // Only the value 63519 becomes transparent; every other colour is opaque, with
                    // its fields moved into the top bits of each channel.
                    if(pixel == 63519)
                        alpha = 0;
                    palettes[paletteIndex][entry] = alpha | (pixel & 0xf800) << 8 | (pixel & 0x7e0) << 5 | (pixel & 0x1f) << 3;
                }
            }
        }

        paletteFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        
        if(paletteFormat == 25840) {
            // Counts the bits a palette index needs: a size of 16 leaves indexMask 15 and
            // indexBits 5.
            int bits = paletteSize - 1;
            indexMask = 1;
            indexBits = 1;
            while (bits != 0) {
                bits >>= 1;
                indexMask <<= 1;
                indexBits++;
            }
            indexMask--;
        }

        
        if(frameCount > 0) {

            rleOffsets = new short[frameCount];
            int total = 0;
            // A first pass with its own cursor sums the frame sizes so rleData is allocated once;
            // sizes 10 and 6 give offsets 0 and 10 and a 16-byte buffer.
            int cursor = pos;
            for(int frame = 0; frame < frameCount; frame++) {
                int size = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8);
                rleOffsets[frame] = (short)total;
                cursor += size;
                total += size;
            }
            rleData = new byte[total];
            for(int frame = 0; frame < frameCount; frame++) {
                int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                // Offsets are read unsigned, allowing up to 65535 bytes of earlier frames.
                System.arraycopy(data, pos, rleData, rleOffsets[frame] & 0xffff, size);
                pos += size;
            }
        }
    }

    final int getEntryValue(int group, int index)
    {
        return entryRecords[(groupStart[group] + index) * 5 + 1] & 0xff;
    }

    final int getGroupSize(int group)
    {
        return groupSizes[group] & 0xff;
    }

    /**
     * The frame of a part's record; the record size depends on flag 0x4000, as in drawSubFrame.
     */
    private int frameOf(int part, int index)
    {
        int recordPos;
        if ((flags & 0x4000) != 0)
            recordPos = (partStart[part] + index) * 7;
        else
            recordPos = (partStart[part] + index) * 6;
        return partRecords[recordPos] & 0xff;
    }

    /**
     * Only the low eight bits of the stored size are returned.
     */
    final int getFrameWidth(int part, int index)
    {
        return frameWidth[frameOf(part, index)] & 0xff;
    }
    private int getFrameHeight(int part, int index)
    {
        return frameHeight[frameOf(part, index)] & 0xff;
    }

    /**
     * Returns the frame height of the entry's part; getEntryWidth returns the width.
     */
    final int getEntryHeight(int group)
    {
        int entryPos = groupStart[group] * 5;
        return getFrameHeight(entryRecords[entryPos] & 0xff, 0);
    }
    final int getEntryWidth(int group) {
        int entryPos = groupStart[group] * 5;
        return getFrameWidth(entryRecords[entryPos] & 0xff, 0);
    }
    /**
     * The entry's signed offsets move the anchor one way or the other by mode's flip bits, and its
     * low nibble is XOR-ed into mode: with anchorX 0, an X offset of 5 and no flip, offsetX is -5
     * and the part starts at x + 5; flipped, it starts at x - 5.
     */
    final void drawPart(Painter painter, int group, int index, int x, int y, int mode, int anchorX, int anchorY)
    {
        if(group < 0 || index < 0)
            return;
        
        int entryPos = (groupStart[group] + index) * 5;
        
        int part = entryRecords[entryPos] & 0xff;
        int offsetX;
        if((mode & 1) != 0)
            offsetX = anchorX + entryRecords[entryPos + 2];
        else
            offsetX = anchorX - entryRecords[entryPos + 2];
        int offsetY;
        if((mode & 2) != 0)
            offsetY = anchorY + entryRecords[entryPos + 3];
        else
            offsetY = anchorY - entryRecords[entryPos + 3];

        drawSequence(painter,  part, x - offsetX, y - offsetY, mode ^ (entryRecords[entryPos + 4] & 0xf), offsetX, offsetY);
    }

    /**
     * Draws every sub-frame of the part in record order, so later ones paint over earlier ones.
     */
    final void drawSequence(Painter painter, int part, int x, int y, int mode, int originX, int originY)
    {
        int count = partCounts[part] & 0xff;
        for(int sub = 0; sub < count; sub++)
            drawSubFrame(painter, part, sub, x, y, mode, originX, originY);
    }

    private void drawSubFrame(Painter painter, int part, int sub, int x, int y, int mode, int originX, int originY)
    {
        int recordPos, frameFlags;
        if((flags & 0x4000) != 0) {
            recordPos = (partStart[part] + sub) * 7;
            frameFlags = partRecords[recordPos + 6] & 0xff; 
        } else {
            recordPos = (partStart[part] + sub) * 6;
            frameFlags = partRecords[recordPos + 5] & 0xff;
        }

        int frame = partRecords[recordPos] & 0xff;
        int frameX;
        // Offsets are signed 16-bit, so bytes 0xF6, 0xFF give 246 - 256 = -10; a flip subtracts
        // the offset instead of adding it.
        if((mode & 1) != 0)
            frameX = x - ((partRecords[recordPos + 1] & 0xff) + (partRecords[recordPos + 2] << 8));
        else
            frameX = x + ((partRecords[recordPos + 1] & 0xff) + (partRecords[recordPos + 2] << 8));
        int frameY;
        if((mode & 2) != 0)
            frameY = y - ((partRecords[recordPos + 3] & 0xff) + (partRecords[recordPos + 4] << 8));
        else
            frameY = y + ((partRecords[recordPos + 3] & 0xff) + (partRecords[recordPos + 4] << 8));

        // Flag 0x10 marks the record as a nested part, drawn recursively with the combined mode.
        if((frameFlags & 0x10) != 0) {
            drawSequence(painter, frame, frameX, frameY, mode ^ (frameFlags & 0xf), originX, originY);
            return;
        }
        // A flipped frame is shifted back by its own size so it extends from the computed point in
        // the flipped direction.
        if((mode & 1) != 0)
            frameX -= frameWidth[frame] & 0xff;
        if((mode & 2) != 0)
            frameY -= frameHeight[frame] & 0xff;
        // XOR composes flips: an X-flipped part containing an X-flipped record draws that frame
        // unflipped.
        drawFrame(painter, frame, frameX, frameY, mode ^ (frameFlags & 0xf));
    }

    /**
     * Decodes a frame into pixelCache ahead of drawing, for the current palette only; a failed
     * decode leaves the slot null so a later call tries again.
     */
    final void cacheFrame(int frame) {
        if(pixelCache == null)
            pixelCache = new short[paletteCount][][];
        if(pixelCache[currentPalette] == null)
            pixelCache[currentPalette] = new short[frameCount][];
        if(pixelCache[currentPalette][frame] == null) {
            short[] pixels;
            if((pixels = decodeFrame(frame)) == null)
                return;
            pixelCache[currentPalette][frame] = pixels;
        }
    }

    private void drawFrame(Painter painter, int frame, int x, int y, int mode) {
        // Sizes are read signed here, so a zero or negative size skips the frame.
        int frameW = frameWidth[frame];
        int frameH = frameHeight[frame];
        
        if(frameW <= 0 || frameH <= 0)
            return;

        Image image = null;
        // With flag 0x20000000 the set comes from frameImageIndex, or set 0, and the column from
        // currentPalette; otherwise each palette has one image per frame.
        if(images != null) {
            if((flags & 0x20000000) != 0) {
                if((flags & 4) != 0)
                    image = images[frameImageIndex[frame]][currentPalette];
                else
                    image = images[0][currentPalette];
            } else if(images[currentPalette] != null) {
                image = images[currentPalette][frame];
            }
        }
        
        if(image == null) {
            if(pixelCache == null)
                pixelCache = new short[paletteCount][][];
            if(pixelCache[currentPalette] == null)
                pixelCache[currentPalette] = new short[frameCount][];
            if(pixelCache[currentPalette][frame] == null) {
                short[] pixels;
                if((pixels = decodeFrame(frame)) == null)
                    return;
                pixelCache[currentPalette][frame] = pixels;
            }
            
            // Mode bits 1, 2 and 4 map to the drawPixels flags 8192, 16384 and 90, added together.
            int drawFlags = 0;
            if((mode & 1) != 0) drawFlags = 8192;
            if((mode & 2) != 0) drawFlags += 16384;
            if((mode & 4) != 0) drawFlags += 90;
            
            short[] pixels;
            // The rescaled path draws at x, y without doubling; the others double position and
            // size because cached frames are already 2w by 2h.
            if(drawMode != drawModeTarget) {
                pixels = scalePixels(pixelCache[currentPalette][frame], frameW, frameH, drawMode, drawModeTarget);
                MainCanvas.directG.drawPixels(pixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, drawFlags, 4444);
            } else if(MainCanvas.renderingOffscreen) {
                MainCanvas.renderTarget.drawPixels(pixelCache[currentPalette][frame], true, 0, frameW << 1, x << 1, y << 1, frameW << 1, frameH << 1, drawFlags, 4444);
            } else {
                MainCanvas.directG.drawPixels(pixelCache[currentPalette][frame], true, 0, frameW << 1, x << 1, y << 1, frameW << 1, frameH << 1, drawFlags, 4444);
            }
            return;
        }
        
        short offsetX = 0;
        short offsetY = 0;
        
        // Prebuilt frames are regions of a shared image located by the frame offsets; other images
        // are drawn whole.
        if((flags & 0x20000000) != 0) {
            offsetX = frameOffsetX[frame];
            offsetY = frameOffsetY[frame];
        } else {
            frameW = image.getWidth();
            frameH = image.getHeight();
        }
        
        // The three mode bits pick one of the eight MIDP Sprite transform codes passed to
        // drawRegion.
        if((mode & 1) != 0) {                 // flip X
            if((mode & 2) != 0) {             // flip Y
                if((mode & 4) != 0) {         // rotate 90
                    painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 6, x, y, 0);
                } else {
                    painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 3, x, y, 0);
                }
            } else {
                if((mode & 4) != 0) {
                    painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 7, x, y, 0);
                } else {
                    painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 2, x, y, 0);
                }
            }
        } else if((mode & 2) != 0) {
            if((mode & 4) != 0) {
                painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 4, x, y, 0);
            } else {
                painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 1, x, y, 0);
            }
        } else if((mode & 4) != 0 && this != MainCanvas.fontSprite) {
            painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 5, x, y, 0);
        } else {
            painter.drawRegion(image, offsetX, offsetY, frameW, frameH, 0, x, y, 0);
        }
    }

    /**
     * Nearest-neighbour resize by toSize/fromSize, e.g. width 10 from 1 to 2 gives 20; it reads
     * every other pixel of every other row of the doubled source, whose rows are 2w wide.
     */
    private short[] scalePixels(short[] pixels, int srcWidth, int srcHeight, int fromSize, int toSize)
    {
        int w = srcWidth;
        int h = srcHeight;
        scaledWidth = (toSize * w) / fromSize;
        scaledHeight = (toSize * h) / fromSize;
        
        for(int dy = 0; dy < scaledHeight; dy++) {
            // Each source row fills two doubled rows of 2w entries, so it spans 4w, and the column
            // is doubled too; with w 10 and h 4 scaled to 20 by 8, dy 3 and dx 5 read entry 2 * 2
            // + 1 * 40 = 44.
            int srcRow = (dy * h / scaledHeight) * (w << 2);
            int dstRow = dy * scaledWidth;
            
            for(int dx = 0; dx < scaledWidth; dx++) {
                scratchBuffer[dx + dstRow] = pixels[(dx * w / scaledWidth << 1) + srcRow];
            }
        }
        
        return scratchBuffer;
    }

    // Each source pixel is written as a 2x2 block.
    private short[] decodeFrame(int frame) {
        // A sprite without RLE data, such as one with prebuilt images, has nothing to decode.
        if(rleData == null || rleOffsets == null)
            return null;
        
        int frameW = frameWidth[frame] & 0xff;
        int frameH = frameHeight[frame] & 0xff;
        // Four shorts per source pixel, zero-filled; this buffer is returned untouched for
        // paletteCount 0 or an unrecognised paletteFormat.
        short[] pixels = new short[frameW * frameH * 4];
        
        int col = 0, row = 0;
        byte[] rle = rleData;
        int rlePos = rleOffsets[frame] & 0xffff;
        int written = 0;
        int totalPixels = frameW * frameH;
        
        if(paletteCount > 0) {
            short[] palette = paletteData[currentPalette];
            // With flag 4, frameImageIndex picks the palette instead of currentPalette.
            if((flags & 4) != 0)
                palette = paletteData[frameImageIndex[frame]];
            
            if(palette == null)
                return null;
            
            if(paletteFormat == 0x27f1) {
                while(written < totalPixels) {
                    int count;
                    // A byte above 127 starts a run of count - 128 pixels of the next byte's
                    // colour; a smaller byte is itself a palette index: 0x83, 0x05 gives three
                    // pixels of palette[5].
                    if((count = rle[rlePos++] & 0xff) > 127) {
                        short pixel = palette[rle[rlePos++] & 0xff];
                        count -= 128;
                        while(count-- > 0) {
                            // Moves to the next row before writing once the current one is full.
                            if(col >= frameW) {
                                row++;
                                col = 0;
                            }
                            // Top-left of the 2x2 block; the other three entries are one to the
                            // right and one doubled row (2w) below, so w 10, col 3, row 2 fills
                            // 86, 87, 106 and 107.
                            int base = (col << 1) + (row * frameW << 2);
                            pixels[base + (frameW << 1) + 1] = pixel;
                            pixels[base + (frameW << 1)] = pixel;
                            pixels[base + 1] = pixel;
                            pixels[base] = pixel;
                            col++;
                            written++;
                        }
                    } else {
                        if(col >= frameW) {
                            row++;
                            col = 0;
                        }
                        int base = (col << 1) + (row * frameW << 2);
                        short pixel = palette[count];
                        pixels[base + (frameW << 1) + 1] = pixel;
                        pixels[base + (frameW << 1)] = pixel;
                        pixels[base + 1] = pixel;
                        pixels[base] = pixel;
                        col++;
                        written++;
                    }
                }
            }
            else if(paletteFormat == 0x56f2) {
                while(written < totalPixels) {
                    int count;
                    // Here a byte above 127 is followed by count - 128 literal indices, and a
                    // smaller byte repeats the next index count times: 0x82, 1, 2 gives palette[1]
                    // then palette[2]; 0x04, 7 gives four pixels of palette[7].
                    if((count = rle[rlePos++] & 0xff) > 127) {
                        count -= 128;
                        while(count-- > 0) {
                            if(col >= frameW) {
                                row++;
                                col = 0;
                            }
                            int base = (col << 1) + (row * frameW << 2);
                            short pixel = palette[rle[rlePos++] & 0xff];
                            pixels[base + (frameW << 1) + 1] = pixel;
                            pixels[base + (frameW << 1)] = pixel;
                            pixels[base + 1] = pixel;
                            pixels[base] = pixel;
                            col++;
                            written++;
                        }
                    } else {
                        short pixel = palette[rle[rlePos++] & 0xff];
                        while(count-- > 0) {
                            if(col >= frameW) {
                                row++;
                                col = 0;
                            }
                            int base = (col << 1) + (row * frameW << 2);
                            pixels[base + (frameW << 1) + 1] = pixel;
                            pixels[base + (frameW << 1)] = pixel;
                            pixels[base + 1] = pixel;
                            pixels[base] = pixel;
                            col++;
                            written++;
                        }
                    }
                }
            }
        }
        return pixels;
    }
}
