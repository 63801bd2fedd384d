/*
 * Wraps an MIDP image as a sprite sheet and draws one frame at a time by clipping the Graphics to
 * a frame-sized rectangle and shifting the whole image so the wanted cell lands inside it. The
 * constructors load or take an image and set the frame size either directly or by splitting the
 * image into a grid. While batching is set, drawFrame records its arguments as short arrays and
 * registers the sprite once in the static pendingBatches list. flushBatches later replays those
 * draws onto a Graphics. The static origin and region fields bound the visibility test.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {

	private Image cachedImage = null;
	private Graphics bufferGraphics = null;

	private boolean initialized = false;
	private Graphics spareGraphics = null;
	private Image tileImage = null;
	private Image[][] tiles = null;

	public boolean batching = false;
	public static Vector pendingBatches = new Vector();
	public Vector pendingDraws = new Vector();
	public boolean queued = false;

	public Image image = null;
	public int frameWidth;
	public int frameHeight;
	private String name = "";
	public int imageWidth;
	public int imageHeight;

	private static int originX = 0;
	private static int originY = 0;
	private static int regionWidth = 0;
	private static int regionHeight = 0;

	/**
	 * Load failures are swallowed, leaving image null, sizes zero and the name empty.
	 */
	public SpriteImage(String i) {
		try {
			image = ResourceLoader.loadImage(i);

			imageWidth = frameWidth = image.getWidth();
			imageHeight = frameHeight = image.getHeight();
			name = i;
		} catch (Exception e) {
			
		}
	}

	public SpriteImage(Image i, int w, int h, int mode) {
		try {
			image = i;
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			name = name;

			// Mode 0 takes w and h as pixel sizes, while mode 1 takes them as column and row
			// counts: a 64x32 image with w=4 and h=2 gives 16x16 frames. Any other mode leaves the
			// frame size at 0.
			switch (mode) {
			case 0:

				frameWidth = w;
				frameHeight = h;
				break;

			case 1:

				frameWidth = (int) (imageWidth / w);
				frameHeight = (int) (imageHeight / h);
				break;
			}
		} catch (Exception e) {
		}

	}

	public SpriteImage(String fname, int w, int h, int mode) {
		try {

			image = ResourceLoader.loadImage(fname);

			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			name = fname;

			switch (mode) {
			case 0:

				frameWidth = w;
				frameHeight = h;
				break;

			case 1:

				frameWidth = (int) (imageWidth / w);
				frameHeight = (int) (imageHeight / h);
				break;

			}
		} catch (Exception e) {
		}
	}

	public String toString() {
		return name;
	}
	

	
	/**
	 * The rectangle counts as visible when it overlaps the region. When a region dimension is 0,
	 * the far edge is the screen size alone. With origin 0 and width 16, x=-15 passes and x=-16
	 * fails.
	 */
	public static final boolean isVisible(int x, int y, int width, int height) {
		if (x > -width + originX && y > -height + originY && x <= (regionWidth == 0 ? GameEngine.screenWidth : originX + regionWidth)
				&& y <= (regionHeight == 0 ? GameEngine.screenHeight : originY + regionHeight)) {
			return true;
		}
		return false;
	}

	public void drawTile(Object target, int x, int y, int frame_x, int frame_y, int rotate, boolean restore_clip) {
		drawFrame(target, x, y, frame_x, frame_y, rotate, restore_clip, true);
	}

	/**
	 * Each queued sprite has batching cleared around its own replay so that drawFrame draws
	 * instead of queuing again. Rotation is not recorded, so 0 is passed.
	 */
	public static void flushBatches(Graphics g, Object target) {

		int count1 = pendingBatches.size();

		for (int i = 0; i < count1; i++) {
			SpriteImage tileImage = (SpriteImage) pendingBatches.elementAt(i);
			int count2 = tileImage.pendingDraws.size();

			for (int i2 = 0; i2 < count2; i2++) {
				short[] draw = (short[]) tileImage.pendingDraws.elementAt(i2);
				tileImage.batching = false;
				tileImage.drawFrame(g, draw[0], draw[1], draw[2], draw[3], 0, draw[4] == 1, draw[5] == 1);
				tileImage.batching = true;
			}
			tileImage.pendingDraws.removeAllElements();
		}

	}

	public void drawFrame(Object target, int x, int y, int frame_x, int frame_y, int rotate, boolean restore_clip, boolean checkRegion) {

		// Squirrel away these draw commands

		if (batching) {
			if (queued == false) {
				pendingBatches.addElement(this);
				queued = true;
			}
			// Coordinates are narrowed to short, so values outside the short range wrap.
			pendingDraws.addElement(new short[] { (short) x, (short) y, (short) frame_x, (short) frame_y, (short) (restore_clip ? 1 : 0), (short) (checkRegion ? 1 : 0) });

			return;
		}

		if (GameMidlet.isDrawEnabled() && checkRegion && isVisible(x, y, frameWidth, frameHeight) == false) {
			return;
		}

		Graphics g = (Graphics) target;

		int nX, nY;
		int regionX = 0;
		int regionY = 0;
		int regionW = 0;
		int regionH = 0;

		// The caller's clip is saved here because the frame draw below replaces it.
		if (restore_clip) {

			regionX = g.getClipX();
			regionY = g.getClipY();
			regionW = g.getClipWidth();
			regionH = g.getClipHeight();
		}

		// Draw the frame

		if (tiles == null) {

			if (frameWidth != imageWidth || frameHeight != imageHeight) {

				// Negative frame indexes mean the whole image is drawn, clipped to its own size,
				// from frame 0.
				if (frame_x > -1 && frame_y > -1) {
					g.setClip(x, y, frameWidth, frameHeight);
				} else if (frame_x < 0 || frame_y < 0) {
					g.setClip(x, y, imageWidth, imageHeight);
					frame_x = 0;
					frame_y = 0;
				}

			}

			// Shifting left and up by whole frames puts the chosen cell at x,y. With 16-pixel
			// frames and frame_x=2, the image is drawn at x-32.
			nX = x - (frameWidth * frame_x);
			nY = y - (frameHeight * frame_y);

			g.drawImage(image, nX, nY, Graphics.TOP | Graphics.LEFT);

		} else {
			// When tiles is set, it holds ready-cut frame images indexed by row, then column, and
			// they are drawn without clipping.
			g.drawImage(tiles[frame_y][frame_x], x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (restore_clip)
			g.setClip(regionX, regionY, regionW, regionH);
	}
}
