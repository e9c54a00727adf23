/*
 * Maps RGB pixels to indices of the nearest entry in a destination palette. If the source RGB mask
 * is not 0xffffff, the constructor builds a converter into a 24-bit 0xff0000/0xff00/0xff layout.
 * It then converts a copy of the destination palette into that same layout, so pixels and entries
 * are compared alike. Each lookup or conversion first applies that optional pre-conversion. It
 * then searches linearly for the entry with the smallest squared distance over the three low
 * bytes.
 */
package app.io;

final class NearestColorConverter extends ChannelConverter {
    /**
     * Null when the source mask is already 0xffffff; pixels are then compared as given.
     */
    private PixelConverter preConverter;
    /**
     * Destination palette in the comparison layout; position i is still palette index i.
     */
    private int[] palette;

    public NearestColorConverter(PixelFormat src, PixelFormat dst) {
        PixelConverter preConv;
        PixelFormat srcFormat = src;

        if (src.getRgbMask() != 0xffffff) {
            srcFormat = new PixelFormat(24, 0xff0000, 0xff00, 0xff, 0);
            preConv = srcFormat.findConverter(src);
            preConverter = preConv;
        }

        // Converts from the palette's parent format into the comparison layout; getPalette returns
        // a clone, so converting pal in place leaves dst unchanged.
        PixelConverter dstConv = srcFormat.findConverter(dst.getParent());
        int[] pal = dst.getPalette();
        int numEntries = pal.length;

        dstConv.convert(pal, 0, numEntries);
        this.palette = pal;
    }

    /**
     * Only a 24- or 32-bit source with an 8-bit destination matches, and dst itself is returned as
     * the reached format.
     */
    public static PixelFormat matchFormat(PixelFormat src, PixelFormat dst) {
        if (((src.getDepth() == 24 || src.getDepth() == 32) &&
                (dst.getDepth() == 8))) {
            return dst;
        } else {
            return null;
        }
    }

    @Override
    public int lookup(int color) {
        if (preConverter != null) {
            color = preConverter.lookup(color);
        }

        // Starts above any real distance, since the largest is 3 * 255 * 255 = 195075.
        int least_dist = 0x7fffffff;
        // Stays 0 for an empty palette.
        int entry = 0;

        {
            int[] table = this.palette;
            int r = color & 0xff;
            int g = (color >>> 8) & 0xff;
            int b = (color >>> 16) & 0xff;
            int num = table.length;

            // pick the palette entry with the smallest squared RGB distance
            for (int i = 0; i < num; ++i) {
                int rgb = table[i];
                int dist, diff_r, diff_g, diff_b;

                diff_r = (rgb & 0xff) - r;
                diff_g = ((rgb >>> 8) & 0xff) - g;
                diff_b = ((rgb >>> 16) & 0xff) - b;
                dist = (diff_r * diff_r) + (diff_g * diff_g) + (diff_b * diff_b);

                // The strict test keeps the lowest index among equally close entries: 0x000010
                // against 0x000000 and 0x000020 gives 256 for both, so entry 0 wins. A distance of
                // 0 cannot be beaten, so the search stops there.
                if (dist < least_dist) {
                    least_dist = dist;
                    entry = i;

                    if (dist == 0) {
                        break;
                    }
                }
            }
        }

        return entry;
    }

    @Override
    public void convert(int[] pixels, int offset, int numPixels) {
        int[] table = this.palette;
        int num_entries = table.length;

        if (preConverter != null) {
            preConverter.convert(pixels, offset, numPixels);
        }

        while (offset < numPixels) {
            int least_dist = 0x7fffffff;
            int pixel, entry;

            pixel = pixels[offset];
            entry = 0;

            {
                int r = pixel & 0xff;
                int g = (pixel >>> 8) & 0xff;
                int b = (pixel >>> 16) & 0xff;

                for (int i = 0; i < num_entries; ++i) {
                    int rgb = table[i];
                    int dist, diff_r, diff_g, diff_b;

                    diff_r = (rgb & 0xff) - r;
                    diff_g = ((rgb >>> 8) & 0xff) - g;
                    diff_b = ((rgb >>> 16) & 0xff) - b;
                    dist = (diff_r * diff_r) + (diff_g * diff_g) + (diff_b * diff_b);

                    if (dist < least_dist) {
                        least_dist = dist;
                        entry = i;

                        if (dist == 0) {
                            break;
                        }
                    }
                }
            }

            pixels[offset++] = entry;
        }
    }

    /**
     * Runs the same search as convert but writes each index as a byte at out_off, stepping
     * out_step bytes between outputs. The input pixels are still rewritten in place by
     * preConverter.
     */
    private void convertIndexed(int[] pixels, int offset, int numPixels,
                                byte[] bytes, int out_off, int out_step) {
        int[] table = this.palette;
        int num_entries = table.length;

        if (preConverter != null) {
            preConverter.convert(pixels, offset, numPixels);
        }

        while (offset < numPixels) {
            int least_dist = 0x7fffffff;
            int pixel, entry;

            pixel = pixels[offset];
            entry = 0;

            {
                int r = pixel & 0xff;
                int g = (pixel >>> 8) & 0xff;
                int b = (pixel >>> 16) & 0xff;

                for (int i = 0; i < num_entries; ++i) {
                    int rgb = table[i];
                    int dist, diff_r, diff_g, diff_b;

                    diff_r = (rgb & 0xff) - r;
                    diff_g = ((rgb >>> 8) & 0xff) - g;
                    diff_b = ((rgb >>> 16) & 0xff) - b;
                    dist = (diff_r * diff_r) + (diff_g * diff_g) + (diff_b * diff_b);

                    if (dist < least_dist) {
                        least_dist = dist;
                        entry = i;

                        if (dist == 0) {
                            break;
                        }
                    }
                }
            }

            bytes[out_off] = (byte) entry;
            out_off += out_step;
            ++offset;
        }
    }

    @Override
    public void convertToBytes(int[] pixels, int offset, int numPixels,
                               byte[] bytes, int out_off) {
        convertIndexed(pixels, offset, numPixels, bytes, out_off, 1);
    }

    @Override
    public void convertToPacked(int[] pixels, int offset, int numPixels,
                                byte[] packed, int out_off) {
        // Step 3 puts one index byte at the start of each three-byte slot and leaves the other two
        // bytes as they were.
        convertIndexed(pixels, offset, numPixels, packed, out_off, 3);
    }

    @Override
    public void convertPacked(byte[] bytes, int offset, int numBytes) {
        throw new Error("impossible");
    }
}
