import javax.microedition.lcdui.Image;

public class PngImage {
  public byte[] data = null;
  public int paletteLength = 0;

  public PngImage(final String res) {
    data = readFileBytes(res); // Get data
  }

  /** Method returns the palette colours of the PNG image. */
  public int[] readPalette() {
    int offset = -1;
    // findChunk also sets paletteLength, which the array size below depends on.
    if ((offset = findChunk("PLTE")) > -1) { // Check if the PLTE chunk could be found
      offset += 4; // Add 4 bytes to skip PLTE header
      // Entries are 3-byte RGB values. A length that is not a multiple of 3 drops the remainder.
      final int[] colors = new int[paletteLength / 3];
      for (int i = 0; i < colors.length; i++) { // Run code until all palette colours have been found
        colors[i] = (((data[offset] << 16) & 0xFF0000) + ((data[offset + 1] << 8) & 0xFF00) + (((data[offset + 2])) & 0xFF)) & 0xFFFFFF; // Get palette RGB colour
        offset += 3; // Shift to next colour
      }
      return colors;
    }
    return null; // Palette colours could not be found
  }

  /** Method to replace a colour in the PNG palette. Returns the old colour, or -1 if it was not found. */
  public int replacePaletteColor(final int selectColor, final int color) { // Set a new palette colour value
    // Every matching entry is replaced, and the old colour of the last match is returned. The
    // alpha bits of selectColor are ignored. The stored CRC no longer matches until writeChunkCrc
    // runs.
    int code = -1;
    final int[] colors = readPalette();
    final int paletteCheckID = findChunk("PLTE") + 4;
    for (int i = 0; colors != null && i < colors.length; i++) { // Run code for length of colours
      if (colors[i] == (selectColor & 0xFFFFFF)) {
        code = (colors[i]); // Return old colour
        data[paletteCheckID + i * 3] = (byte) ((color >> 16) & 0xFF); // Get new red colour
        data[paletteCheckID + i * 3 + 1] = (byte) ((color >> 8) & 0xFF); // Get new green colour
        data[paletteCheckID + i * 3 + 2] = (byte) (color & 0xFF); // Get new blue colour
        colors[i] = color; // Map new colour to colour index
      }
    }
    return code;
  }

  /** Method to recalculate and write the CRC32 checksum of the PLTE chunk. */
  public int writeChunkCrc(final String chunkName) { // Update the palette checksum
    int offset = -1, crc32 = -1;
    if ((offset = findChunk("PLTE")) > -1) { // Check if the PLTE chunk could be found
      // The CRC covers the 4 type bytes plus the data, starting at the type. It starts from -1 and
      // is inverted afterwards.
      for (int i = 0; i < paletteLength + 4; i++) // Update checksum for chunk type and palette data
        crc32 = crcUpdate(data[offset + i], crc32);
      crc32 = ~crc32; // Finalise code
      offset += 4 + paletteLength; // Skip to the checksum position
      // Written big-endian straight after the chunk data.
      data[offset] = (byte) (crc32 >> 24); // Update checksum
      data[offset + 1] = (byte) (crc32 >> 16); // Update checksum
      data[offset + 2] = (byte) (crc32 >> 8); // Update checksum
      data[offset + 3] = (byte) crc32; // Update checksum
      return crc32;
    }
    return -1;
  }

  public Image toImage() { // Convert PNG image into a MIDP image
    try {
      return Image.createImage(data, 0, data.length);
    } catch (final Exception ex) { // Ignore any exceptions that are thrown
    }
    return null; // The image could not be created
  }

  private byte[] readFileBytes(final String filePath) { // Gets bytes from a resource file
    return ResourceLoader.getBytes(filePath);
  }

  /** Calculate CRC checksum code for a given input byte. */
  public int crcUpdate(final byte newByte, final int crc) { // Update the PNG crc32 code
    // One bit at a time with the reflected CRC-32 polynomial, so no lookup table is needed.
    int c = crc ^ (newByte & 0xFF); // mask 8 bit value
    for (int i = 0; i < 8; i++) // Run 8 bit check
      c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
    return c;
  }

  /** Search byte array for a PNG chunk using the ASCII input string. Once the chunk has been found, the length of the block is calculated. */
  public int findChunk(final String chunkName) { // Find a byte array or return -1 if not
    final byte[] chunkNameBytes = chunkName.getBytes();
    // Returns the first place the name bytes occur anywhere in the data, not only at chunk
    // boundaries.
    for (int i = 0; i < data.length; i++) {
      if (data[i] == chunkNameBytes[0]) {
        boolean match = true;
        for (int j = 0; j < chunkNameBytes.length; j++)
          if ((i + j >= data.length) || (data[i + j] != chunkNameBytes[j])) {
            match = false;
            break;
          }
        if (match) { // Array was found
          // Any match sets paletteLength from the 4 big-endian bytes before the name, whichever
          // chunk was asked for.
          paletteLength = 0; // Clear palette length
          // Calculate palette length
          paletteLength += (data[i - 1] & 0xFF);
          paletteLength += ((data[i - 2] << 8) & 0xFF00);
          paletteLength += ((data[i - 3] << 16) & 0xFF0000);
          paletteLength += ((data[i - 4] << 24) & 0xFF000000);
          return i;
        }
      }
    }
    return -1;
  }
}
