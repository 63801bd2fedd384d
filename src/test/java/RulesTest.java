/*
 * Checks the helpers the screens rely on: wrapping text by pixel width, parsing hex colours and
 * formatting texts, keeping score order after a reload from the record store, and swapping a PNG
 * palette colour with its chunk CRC rewritten. Each test calls the static helpers directly and
 * compares exact results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.Test;

/** The rules the screens rest on: wrapping, colours, texts, the score record, the palette swap. */
public class RulesTest extends GameTestBase {
  @Test
  public void wrapBreaksAtSpacesNewlinesAndCutsLongWords() {
    // The width of "aaa bbb " fits two words, so "ccc" moves to a new line and the newline starts
    // "ddd".
    String[] lines = GameEngine.wrapText("aaa bbb ccc\nddd", GameCanvas.boldFont.stringWidth("aaa bbb "), GameCanvas.boldFont);
    assertArrayEquals(new String[] { "aaa bbb", "ccc", "ddd" }, lines);
    // A width of three letters forces the eight-letter word to be cut, and joining the pieces
    // shows no letter is lost.
    lines = GameEngine.wrapText("abcdefgh", GameCanvas.boldFont.stringWidth("abc"), GameCanvas.boldFont);
    assertEquals("abc", lines[0]);
    assertEquals("abcdefgh", String.join("", lines));
  }

  @Test
  public void hexColoursAndFormattedTexts() {
    assertEquals(0x6AAA3C, GameEngine.parseHex("6AAA3C"));
    assertEquals(10, GameEngine.parseHex("0A"));
    assertEquals("Lives left: 3", TextTable.formatText(43, new String[] { "3" }));
    assertEquals("a-b-%U", TextTable.replaceFirst(TextTable.replaceFirst("%U-%U-%U", "%U", "a"), "%U", "b"));
    assertEquals("No text: 999", TextTable.getText(999));
  }

  @Test
  public void scoreTableKeepsRankOrderThroughTheRecordStore() {
    GameEngine.insertScore(3, "ANN", 500);
    GameEngine.insertScore(3, "BOB", 900);
    GameEngine.insertScore(3, "CAT", 700);
    GameEngine.insertScore(3, "NIL", 0);
    // Emptying the table in memory makes loadScores rebuild it from the stored record.
    GameEngine.localScores[3] = new Object[20];
    GameEngine.loadScores();
    // The table holds name, score pairs, so slot 2 is the second name and slot 5 the third score.
    Object[] table = GameEngine.localScores[3];
    assertEquals("BOB", table[0]);
    assertEquals("CAT", table[2]);
    assertEquals(Integer.valueOf(500), table[5]);
    // The zero score is not ranked, so its slot shows text 69 in place of a name.
    assertEquals(TextTable.getText(69), table[6]);
    assertTrue(GameEngine.isHighScore(3, 1));
    assertTrue(!GameEngine.isHighScore(3, 0));
  }

  @Test
  public void paletteSwapRewritesTheChunkChecksum() {
    PngImage png = new PngImage("/snake01.png");
    int from = ImageBank.colorTable[0][4], to = ImageBank.colorTable[3][4];
    assertEquals(from, png.replacePaletteColor(from, to));
    // A colour missing from the palette gives -1.
    assertEquals(-1, png.replacePaletteColor(0x123456, to));
    assertEquals(to, png.readPalette()[4]);
    int crc = png.writeChunkCrc("PLTE");
    int start = png.findChunk("PLTE");
    CRC32 expected = new CRC32();
    // The CRC covers the four chunk-type bytes and the palette data, as in the PNG format.
    expected.update(png.data, start, png.paletteLength + 4);
    assertEquals((int) expected.getValue(), crc);
    assertNotNull(png.toImage());
    assertEquals(-1, new PngImage("/numbers.png").replacePaletteColor(from, to)); // no palette
  }
}
