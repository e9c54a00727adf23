/*
 * Decodes a Windows BMP bitmap that starts directly at its info header into an AWT ImageProducer
 * of ARGB pixels. readImage parses the little-endian header and reads either a palette or three
 * bitfield masks. It then hands one shared int array to a row reader chosen by compression and bit
 * depth. Each reader turns bottom-up rows (positive height) into top-down order in that array,
 * which is finally wrapped in a MemoryImageSource.
 */
package app.tools;

import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder
{
  public static ImageProducer readImage(InputStream in)
                                             throws IOException
  { // transparency not used here
    return readImage(in,null);
  }
  /**
   * When he is non-null, he[0] is first set for 32-bit images and cleared again if the data use
   * bitfields or no pixel has a non-zero alpha byte. IOException is thrown for unsupported bit
   * counts, oversized dimensions, bad color counts, missing palettes or bad color indices.
   */
  public static ImageProducer readImage(InputStream in,boolean[] he)
                                             throws IOException
  {
    DataInputStream din = new DataInputStream(in);
    // read leading bitmap infoheader (the stream holds no file header)
    int biSize          =  swap32 (din.readInt());
    int biWidth         =  swap32 (din.readInt());
    int biHeight        =  swap32 (din.readInt());
    // A negative height marks a top-down bitmap; tHeight is the row count either way.
    int tHeight         =  biHeight<0?-biHeight:biHeight;
    int biPlanes        =  din.readUnsignedShort();
    int biBitCount      =  swap16(din.readUnsignedShort());
    int biCompression   =  swap32 (din.readInt());
    int biSizeImage     =  swap32 (din.readInt());
    // These two fields are the horizontal and vertical resolution, which are not needed for
    // decoding.
    din.readInt();
    din.readInt();
    int biClrUsed       =  swap32(din.readInt());
    int biClrImportant  =  swap32(din.readInt());

    if (biBitCount != 1  && biBitCount != 2  && biBitCount != 4 &&
        biBitCount != 8  && biBitCount != 16 && biBitCount != 24 &&
        biBitCount != 32)
      throw new IOException("Unsupported bit count: "+biBitCount);
    // The long products keep width*height (the pixel array size) and width*bits+31 (the row byte
    // calculation) from overflowing int.
    if (biWidth < 0 || tHeight < 0 ||
        (long)biWidth*tHeight > Integer.MAX_VALUE ||
        (long)biWidth*biBitCount+31 > Integer.MAX_VALUE)
      throw new IOException("Invalid bitmap size: "+biWidth+"x"+biHeight);

    // Headers longer than the 40-byte base header carry extra fields, which are skipped so the
    // stream lines up on the color table.
    int bmpHeaderLen = biSize-40;
    if(bmpHeaderLen > 0)  din.skipBytes(bmpHeaderLen);
          
    int[] cTable = null;   // colorTable
    
    // A zero color count means the full palette, e.g. 256 entries at 8 bits.
    if(biClrUsed==0) biClrUsed = 1 << biBitCount;

    if(biCompression==3) // BI_BITFIELDS:
    {
      // With bitfields the three entries hold the red, green and blue masks, not colors; the added
      // opaque alpha is masked off again before use at 16 bits.
      cTable = new int[3];
      for (int i=0;i<3;i++) cTable[i] = 0xff000000 | 
                                        swap32(din.readInt())&0x00ffffff;
    }
    else if (biBitCount<=8)
    {
      if (biClrUsed < 0 || biClrUsed > 1 << biBitCount)
        throw new IOException("Invalid color count: "+biClrUsed);
      cTable = new int[1 << biBitCount];
      // Each palette entry arrives as blue, green, red, reserved; after swap32 the low 24 bits are
      // 0xRRGGBB and alpha is forced opaque. Entries beyond biClrUsed stay zero.
      for (int i=0;i<biClrUsed;i++) cTable[i] = 0xff000000 |
                                                swap32(din.readInt())&0x00ffffff;
    }
    if ( he != null ) he[0] = biBitCount == 32;
    
    int[] pixel = new int[biWidth*tHeight];

    // read bitmap data
    if (biCompression==0||biCompression==3)   // BI_RGB (== no compression) 
    {
      // Rows are padded to a multiple of 4 bytes: width 5 at 24 bits is 120 bits, rounded up to 16
      // bytes, so pad is 16-15 = 1 byte per row.
      int rowBytes = ((biWidth*biBitCount+31)/32)*4;
      // pad serves only the 16, 24 and 32 bit readers; readPacked works out its own skip from
      // rowBytes.
      int pad = rowBytes-biWidth*biBitCount/8;

      switch(biBitCount)
      {
        case 32:
          // Alpha detection runs only for BI_RGB; with bitfields readArgb32 returns false and
          // he[0] is cleared.
          if ( !readArgb32(biWidth,biHeight,pixel,din,pad,
                           biCompression == 0) && he != null ) he[0] = false;
          break;
        case 24:
          readRgb24(biWidth,biHeight,pixel,din,pad);
          break;
        case 16:
          // Without bitfields, 16-bit pixels use the 5-5-5 layout.
          int rmask = 0x7c00;
          int gmask = 0x03e0;
          int bmask = 0x001f;
          if(cTable!=null && cTable.length == 3)
          {
            rmask = cTable[0] & 0x00ffffff;
            gmask = cTable[1] & 0x00ffffff;
            bmask = cTable[2] & 0x00ffffff;
          }
          // Masks covering exactly the low 15 bits select 5-5-5; any other mask set is decoded
          // with the fixed 5-6-5 layout.
          if((rmask|gmask|bmask) == 0x00007fff)
            readRgb555(biWidth,biHeight,pixel,din,pad);
          else // otherwise read as 565
            readRgb565(biWidth,biHeight,pixel,din,pad);
          break;
        default: // 8 bit and below:
          // Paletted rows index cTable directly, so it must cover every value the bit depth can
          // produce.
          if (cTable == null || cTable.length < 1 << biBitCount)
            throw new IOException("Missing color table");
          readPacked(biWidth,biHeight,cTable,biBitCount,pixel,din,rowBytes);
      }
    }
    else if (biCompression==2) // BI_RLE4
    {
      // RLE data are bounded by biSizeImage bytes rather than by the row layout.
      readRle(biWidth,biHeight,cTable,biBitCount,pixel,din,biSizeImage,4);
    }
    else if (biCompression==1) // BI_RLE8
    {
      readRle(biWidth,biHeight,cTable,biBitCount,pixel,din,biSizeImage,8);
    }
    // The scan width equals biWidth because the readers store rows without padding.
    MemoryImageSource source = new MemoryImageSource(biWidth,tHeight,pixel,0,biWidth);
    return source;
  }
  
  protected static void readRgb555(int w,int h,int[]pix,
                                   DataInputStream din,int pad)
                                             throws IOException
  {
    int i,ii,rowStride;
    // Bottom-up writing starts at the last row; after a row i has advanced by w, so subtracting 2w
    // lands on the start of the row above. With w=3, h=2: i runs 3 to 6, then 0 to 3, then reaches
    // -3, which equals ii. Top-down rows run from 0 to w*|h| with no jump.
    if(h>=0) { i =w*(h-1); rowStride = -(w<<1); ii = - w; }
    else     { i =0;       rowStride = 0; ii = w*-h; }
    while (i!=ii)
    {
      for ( int n = 0; n<w; n++,i++)
      {
        // Two bytes form one little-endian 16-bit value.
        int pixVal = din.read() & 0x000000ff | 
                     (din.read() & 0x000000ff)<<8;
        // Each 5-bit field is widened to 8 bits by copying its top 3 bits into the low bits, so a
        // full field 0x1f becomes 0xff and zero stays 0.
        pix[i] = 0xff000000 |
                 (pixVal & 0x00007C00) << 9 |
                 (pixVal & 0x00007000) << 4 |
                 (pixVal & 0x000003E0) << 6 |
                 (pixVal & 0x00000380) << 1 |
                 (pixVal & 0x0000001F) << 3 |
                 (pixVal & 0x0000001C) >> 2;
      }
      if(pad!=0) din.skipBytes(pad);
      i += rowStride;
    }
  }
  
  protected static void readRgb565(int w,int h,int[]pix,
                                   DataInputStream din,int pad)
                                             throws IOException
  {
    int i,ii,rowStride;
    if(h>=0) { i =w*(h-1); rowStride = -(w<<1); ii = - w; }
    else     { i =0;       rowStride = 0; ii = w*-h; }
    while (i!=ii)
    {
      for ( int n = 0; n<w; n++,i++)
      {
        int pixVal = din.read() & 0x000000ff | 
                     (din.read() & 0x000000ff)<<8;
        // Same widening as readRgb555, but green has 6 bits and copies its top 2, so 0x3f becomes
        // 0xff.
        pix[i] = 0xff000000 |
                 (pixVal & 0x0000F800) << 8 |
                 (pixVal & 0x0000E000) << 3 |
                 (pixVal & 0x000007E0) << 5 |
                 (pixVal & 0x00000600) >> 1 |
                 (pixVal & 0x0000001F) << 3 |
                 (pixVal & 0x0000001C) >> 2;
      }
      if(pad!=0) din.skipBytes(pad);
      i += rowStride;
    }
  }
  
  protected static void readRgb24(int w,int h,int[]pix,
                                  DataInputStream din,int pad)
                                             throws IOException
  {
    int i,ii,rowStride;
    int b,g,r;
    if(h>=0) { i =w*(h-1); rowStride = -(w<<1); ii = - w; }
    else     { i =0;       rowStride = 0; ii = w*-h; }
    while (i!=ii)
    {
      for ( int n = 0; n<w; n++,i++)
      {
        // 24-bit pixels are stored blue, green, red.
        b   =  din.read();
        g   =  din.read();
        r   =  din.read();
        pix[i] = 0xff000000 | r<<16 | g<<8 | b;
      }
      if(pad!=0) din.skipBytes(pad);
      i += rowStride;
    }
  }
  
  /**
   * With wdetect set, a pixel with a non-zero alpha byte keeps all alpha values and the method
   * returns true; otherwise every alpha byte is forced opaque and false is returned.
   */
  protected static boolean readArgb32(int w,int h,int[]pix,
                                      DataInputStream din,int pad,
                                      boolean wdetect) 
                                             throws IOException
  {
    int i,ii,rowStride;
    if(h>=0) { i =w*(h-1); rowStride = -(w<<1); ii = - w; }
    else     { i =0;       rowStride = 0; ii = w*-h; }
    // Starting tdetect as true when wdetect is false skips the scan and leads to the opaque path.
    boolean tdetect = !wdetect;
    
    while (i!=ii)
    {
      for ( int n = 0; n<w; n++,i++)
      {
        int pv = swap32(din.readInt());
        if (!tdetect && (pv & 0xff000000) != 0 ) tdetect = true;  
        pix[i] = pv;
      }
      if(pad!=0) din.skipBytes(pad);
      i += rowStride;
    }
    if(wdetect && tdetect ) return true;
    
    // The fill runs over the whole array, so it covers all w*|h| pixels whatever the row order.
    for(int l=w*(h<0?-h:h),k=0; k<l; k++) pix[k] |= 0xff000000;
    return false;
  }

  protected static void readPacked(int w,int h,int[]ctable,int nbits,int[]pix,
                                   DataInputStream din,int rowBytes)
                                             throws IOException
  {
    // Pixels per byte, e.g. 2 at 4 bits.
    int pcount    = 8 / nbits;
    // Bytes holding one row's pixels: for w=3 at 4 bits that is 2, with rowBytes 4, so skip is 2.
    int coddpad   = ( w + pcount - 1 ) / pcount;
    int skip      = rowBytes-coddpad;
    int mask      = (1<<nbits)-1;
    int[] shifts  = new int[pcount];
    // Leftmost pixel sits in the high bits: shifts are {4,0} at 4 bits and {7,6,...,0} at 1 bit.
    for (int i=0;i<pcount; i++) shifts[i] = 8-(i+1)*nbits;
    int coddata, i, ii, rowStride;
    if(h >=0 ) { i = w*(h-1); rowStride = -(w<<1); ii = -w;    }
    else       { i = 0; rowStride = 0; ii =  w*-h;   }
    while (i!=ii)
    {
      coddata=0;
      // A new byte is read only once all pcount pixels of the current one are used, so a row never
      // reads past its data bytes.
      int c = din.read();
      for(int n = 0; n<w; n++)
      { 
        if(coddata>=pcount)
        {
          c = din.read();
          coddata = 0;
        }
        pix[i] = ctable[(c>>shifts[coddata])&mask];
        coddata++;
        i++;
      }
      if(skip!=0) din.skipBytes(skip);
      i += rowStride;
    }
  }

  /**
   * Decodes RLE4 or RLE8 data, counting consumed bytes in ctr and stopping after count bytes or an
   * end-of-image escape. A non-zero first byte is a run repeating the second byte, alternating its
   * two nibbles at 4 bits; a zero first byte is an escape where 0 ends the line, 1 the image, 2
   * moves by a delta, and larger values give that many literal pixels.
   */
  protected static void readRle(int w,int h,int[]ctable,int nbits,int[] pix,
                                DataInputStream din,
                                int count,int type) throws IOException
  {
    int x   = 0;
    // RLE bitmaps are stored bottom-up, so y starts at the last row and moves down in the array.
    int y   = h-1;

    for (int ctr=0; ctr<count; )
    {
      int b0 = din.read(); ctr++;
      int b1 = din.read(); ctr++;
      if (b0 !=0)
      {
        for (int i=0;i<b0;i++)
        {
          if (type==4)
          {
            if((i&1)==0) { setPixel(pix, (long)y*w+x    , colorAt(ctable,(b1>> 4)&0xf)); }
            else         { setPixel(pix, (long)y*w+x    , colorAt(ctable, b1    &0xf)); }
          }
          else
            setPixel(pix, (long)y*w+x, colorAt(ctable,b1));
          x++;
        // A run longer than the row continues at the start of the row above.
        if (x>=w) {x=0; y--;}
        }
      }
      else
      {
        if (b1==0) // end of line
        {
          x=0;
          y--;
        }
        else if (b1==1) // end of image
        {
          return;
        }
        else if ( b1==2) // delta
        { 
          x += din.readUnsignedByte(); ctr++;
          // The delta moves right by its first byte and up by its second, which lowers y.
          y -= din.readUnsignedByte(); ctr++;
        }
        else
        {
          int color;
          int nibble = 0;
          int b2    = din.read(); ctr++;
          for (int i=0;i<b1;i++)
          {
            if (type==4)
            {
              if (nibble==0) color = colorAt(ctable, (b2>>4) & 0xf);
              else
              {
                color = colorAt(ctable,  b2 & 0xf);
                // The next literal byte is fetched only after its low nibble is used and more
                // pixels remain, so a literal run reads exactly (b1+1)/2 bytes.
                if (i+1<b1) { b2 = din.read(); ctr++; }
              }
              nibble ^= 1;
            }
            else
            {
              color = colorAt(ctable, b2);
              if (i+1<b1) { b2 = din.read(); ctr++; }
            }
            setPixel(pix, (long)y*w+x, color);
            x++;
            if (x>=w) {x=0; y--;}
          }
          // Literal runs are padded to a 16-bit boundary: 5 pixels at 4 bits use 3 bytes, so one
          // pad byte is skipped, while 4 pixels use 2 and need none.
          if (((type==4 ? (b1+1)/2 : b1)&1)==1) { din.read(); ctr++; }
        }
      }
    }
  }
 
  /**
   * Throws for a missing table, e.g. RLE data without a palette, or an index past its end.
   */
  private static int colorAt(int[] ctable, int index) throws IOException
  {
    if (ctable == null || index < 0 || index >= ctable.length)
      throw new IOException("Invalid color index: "+index);
    return ctable[index];
  }

  /**
   * pos is a long so y*w cannot overflow; positions outside the array, such as rows below zero,
   * are ignored.
   */
  private static void setPixel(int[] pix, long pos, int color)
  { // pixels outside the bitmap are dropped
    if (pos >= 0 && pos < pix.length) pix[(int)pos] = color;
  }

  protected static int swap16(int v)
  {
    // Swaps the two low bytes, e.g. 0x1800 becomes 0x0018.
    return  (v >> 8 & 0x000000ff) + (v << 8 & 0x0000ff00);
  }
  
  protected static int swap32(int v)
  {
    // Reverses all four bytes, e.g. 0x28000000 becomes 0x00000028; the parts never overlap, so +
    // acts like |.
    return  ((v & 0x000000ff) << 24 ) +
            ((v & 0x0000ff00) <<  8 ) +
            ((v & 0x00ff0000) >>  8 ) +
            ((v >> 24 )   & 0x000000ff);
  }
}
