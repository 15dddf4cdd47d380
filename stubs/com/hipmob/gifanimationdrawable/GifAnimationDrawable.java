// Stand-in for the hipmob GifAnimationDrawable library (not served here): decodes GIF frames.
package com.hipmob.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AnimationDrawable whose frames are decoded from a GIF stream by the small LZW decoder below.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    private byte[] data;
    private int pos;

    public GifAnimationDrawable(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        data = bytes.toByteArray();
        try {
            decode();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated GIF", e);
        }
        data = null;
        if (getNumberOfFrames() == 0) {
            throw new IOException("No GIF frames");
        }
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    /** Reads data sub-blocks up to the empty one. */
    private byte[] subBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size; (size = u8()) > 0; pos += size) {
            out.write(data, pos, size);
        }
        return out.toByteArray();
    }

    private void decode() throws IOException {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        pos = 6;
        int width = u16();
        int height = u16();
        int flags = u8();
        pos += 2;
        int[] globalColors = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
        int[] canvas = new int[width * height];
        int disposal = 0;
        int delay = 0;
        int transparent = -1;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3b) {
                break;
            } else if (block == 0x21) {
                int label = u8();
                byte[] extension = subBlocks();
                if (label == 0xf9 && extension.length >= 4) {
                    disposal = (extension[0] >> 2) & 7;
                    transparent = (extension[0] & 1) != 0 ? extension[3] & 0xff : -1;
                    delay = ((extension[1] & 0xff) | ((extension[2] & 0xff) << 8)) * 10;
                }
            } else if (block == 0x2c) {
                int left = u16();
                int top = u16();
                int w = u16();
                int h = u16();
                int imageFlags = u8();
                int[] colors = (imageFlags & 0x80) != 0 ? colorTable(2 << (imageFlags & 7)) : globalColors;
                int minCodeSize = u8();
                byte[] indices = lzw(subBlocks(), minCodeSize, w * h);
                int[] previous = disposal == 3 ? canvas.clone() : null;
                for (int row = 0; row < h; row++) {
                    int y = top + ((imageFlags & 0x40) != 0 ? interlacedRow(row, h) : row);
                    for (int x = 0; x < w && y < height; x++) {
                        int index = indices[row * w + x] & 0xff;
                        if (index != transparent && left + x < width && colors != null && index < colors.length) {
                            canvas[y * width + left + x] = colors[index];
                        }
                    }
                }
                Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                addFrame(new BitmapDrawable((Resources) null, frame), delay > 0 ? delay : 100);
                if (disposal == 2) {
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        for (int x = left; x < Math.min(left + w, width); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
                disposal = 0;
                delay = 0;
                transparent = -1;
            } else {
                throw new IOException("Bad GIF block " + block);
            }
        }
    }

    /** The image row that the n-th stored row of an interlaced image belongs to. */
    private static int interlacedRow(int n, int h) {
        int pass1 = (h + 7) / 8;
        int pass2 = (h + 3) / 8;
        int pass3 = (h + 1) / 4;
        if (n < pass1) {
            return n * 8;
        }
        n -= pass1;
        if (n < pass2) {
            return 4 + n * 8;
        }
        n -= pass2;
        if (n < pass3) {
            return 2 + n * 4;
        }
        return 1 + (n - pass3) * 2;
    }

    /** Decodes GIF LZW data into count colour indices. */
    private static byte[] lzw(byte[] in, int minCodeSize, int count) {
        byte[] out = new byte[count];
        int clear = 1 << minCodeSize;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int bitCount = 0;
        int written = 0;
        for (int i = 0; written < count; ) {
            if (bitCount < codeSize) {
                if (i == in.length) {
                    break;
                }
                bits |= (in[i++] & 0xff) << bitCount;
                bitCount += 8;
                continue;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            if (old == -1) {
                if (code < clear) {
                    out[written++] = suffix[code];
                }
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            while (top > 0 && written < count) {
                out[written++] = stack[--top];
            }
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
        }
        return out;
    }
}
