import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Base canvas holding shared menu strings, commands, intro drawing and sound handling. */
public class GameCanvas extends Canvas implements CommandListener {
  // List of game/menu's/general strings
  // Main menu
  public static String mainMenuItems[] = { TextTable.getText(45), TextTable.getText(46), TextTable.getText(47), TextTable.getText(48), TextTable.getText(73), TextTable.getText(49), TextTable.getText(50), TextTable.getText(51) },
  // Pause menu: Continue, then the main menu's entries
  pauseMenuItems[] = { TextTable.getText(52), TextTable.getText(45), TextTable.getText(46), TextTable.getText(47), TextTable.getText(48), TextTable.getText(73), TextTable.getText(49), TextTable.getText(50), TextTable.getText(51) };
  private Command backCommand = new Command(TextTable.getText(6), Command.EXIT, 0), leftCommand = new Command("", Command.BACK, 1), rightCommand = new Command("", Command.EXIT, 0), helpCommand = new Command("", Command.BACK, 1);
  public static Command okCommand = new Command(TextTable.getText(5), Command.EXIT, 0), pauseCommand = null, exitCommand = new Command(TextTable.getText(4), Command.BACK, 1);
  public static boolean musicRequested = false, soundRequested = false; // Request states
  public static SpriteImage background = null; // Background image
  public boolean leftSoftKeyVisible = false, isRightSoftKeyVisible = false, inputSent = false;
  public int offsetX = 0, offsetY = 0, menuIndex = 2;
  public static int softKeyY = 0;
  public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final int lineHeight = boldFont.getHeight() + 4;
  public boolean isIntroScreen = false;
  public boolean menuActive = false;
  public static boolean isSoundSupported = false; // Sound support flag
  public static byte midiData[][]; // Midi data buffer
  public static Object sounds[]; // Sound player objects
  public static Object pl = null; // Player instance
  public static byte sndData[] = null; // Sound data buffer
  public static int prevSnd = -1, currSnd = -1; // Previous and current sound ids
  public static final String soundFiles[] = { "/theme.mid", "/bg.mid" }; // Ordered list of the sound files to load
  /**
   * Each row holds cumulative frame marks. Segment n runs from mark n-1 (0 for the first) up to,
   * but not including, mark n. With { 30, 45 }, segment 0 covers frames 0 to 29 and segment 1
   * covers frames 30 to 44.
   */
  public int[][] introSequencePhases = new int[][] { { 30, 45 } }; // Provides values for the length of specific stages on the intro screen - counts as frames for drawing
  public int lastX = 0;

  /** Constructor: sets engine flags, full screen mode, loads the background image if needed and shows the left soft key. */
  public GameCanvas() {
    GameEngine.offsetY = 5;
    GameEngine.canvasReady = true;
    setFullScreenMode(true);
    // The background is static, so it is loaded once and shared by every canvas built after that.
    if (background == null) { // Check if an image has been set
      background = new SpriteImage("/snake.png"); // Set background image
    }
    setSoftKeys(true, false); // Set soft keys
  }

  /** Set if the left and right soft keys are drawn and enabled. */
  public void setSoftKeys(final boolean isLeftSoftKeyVisible, final boolean isRightSoftKeyVisible) {
    this.leftSoftKeyVisible = isLeftSoftKeyVisible;
    this.isRightSoftKeyVisible = isRightSoftKeyVisible;
  }

  /**
   * Returns a fixed width of 176 whatever the device reports, so anything sized from getWidth gets
   * this value.
   */
  public int getWidth() { // Get screen width
    return 176;
  }

  /**
   * Returns a fixed height of 204 whatever the device reports.
   */
  public int getHeight() { // Get screen height
    return 204;
  }

  public void paint(Graphics g) { // Default paint method
  }

  public void keyPressed(int keyCode) { // Called when a key is pressed
    // Math.abs lets both positive and negative forms of the key code match. The right key only
    // acts while its soft key is shown.
    if (isRightSoftKeyVisible && Math.abs(keyCode) == 22) { // Check if right soft key has been pressed
      GameEngine.instance.keyHandled = true; // Flag key has been consumed
      onSelect(); // Execute soft key actionCommand
    }
    // The left key pauses in screen state 1 even when leftSoftKeyVisible is false.
    if (Math.abs(keyCode) == 21 && GameEngine.screenState == 1) { // Check if left soft key has been pressed during gameplay
      GameEngine.instance.keyHandled = true; // Flag key has been consumed
      GameEngine.instance.pauseGame();
    }
  }

  public void onSelect() { // Can be overridden to execute code for the select command
  }

  public void drawSoftKeys(Graphics graphics) { // Draw left/right soft keys
    if (leftSoftKeyVisible)
      GameEngine.softKeyIcons.drawFrame(graphics, 10, GameEngine.screenHeight - 2 - GameEngine.softKeyIcons.frameHeight, 0, 0, 0, false, false);
    if (isRightSoftKeyVisible)
      GameEngine.softKeyIcons.drawFrame(graphics, GameEngine.screenWidth - 10 - GameEngine.softKeyIcons.frameWidth, GameEngine.screenHeight - 2 - GameEngine.softKeyIcons.frameHeight, 1, 0, 0, false, false);
  }

  public static void applyColor(Graphics graphics, int rgbValue) {
    graphics.setColor(rgbValue);
  }

  /**
   * Returns progress through one segment as a fraction of 512, or -1 when stateTimer is outside
   * the segment. A successful call also advances stateTimer by one, so at most one segment should
   * be tried successfully per frame.
   */
  public int nextSegmentProgress(GameEngine ge, int sequenceID, int segmentID) {
    int segmentStartValue = 0, segmentEndValue = 0;
    if (segmentID - 1 < 0) {
      segmentStartValue = 0;
    } else {
      segmentStartValue = introSequencePhases[sequenceID][segmentID - 1];
    }
    segmentEndValue = introSequencePhases[sequenceID][segmentID];
    // Segment 1 of { 30, 45 }: at timer 30 this returns (1 << 9) / 15 = 34, and at timer 44 it
    // returns 15 * 512 / 15 = 512. A result is therefore never 0, and callers test for > 0.
    if (GameEngine.stateTimer >= segmentStartValue && GameEngine.stateTimer < segmentEndValue) {
      GameEngine.stateTimer++;
      return ((GameEngine.stateTimer - segmentStartValue) << 9) / (segmentEndValue - segmentStartValue);
    } else {
      return -1;
    }
  }

  /**
   * Progress 512 gives the full value and 256 gives half. For example, scaleValue(256, 100) = 50.
   */
  public int scaleValue(int progress, int value) { // Scale value
    return (value * progress) >> 9; // Progress is a fraction of 512
  }

  public void drawIntro(GameEngine ge, Graphics graphics) { // Draw intro
    softKeyY = GameEngine.screenHeight - 10;
    final int logoOffsetY = -10; // Vertical offset of logo and slash
    // Check if can draw background image
    if (GameMidlet.drawEnabled) {
      graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Java's % keeps the sign of the dividend. While offsetX falls, the x origin stays in
      // -31..-16. While offsetY rises from 0, the y origin stays in -16..-1. The scroll repeats
      // every 16 pixels.
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
    }
    offsetX--; // Update scroll offset values
    offsetY++;
    // Integer division. On a 176 by 204 screen, deltaX is 44 and deltaY is 51, so decrement = 95 /
    // 30 = 3 pixels per frame.
    final int introSequenceLength = 6, deltaX = GameEngine.screenWidth / 4, deltaY = GameEngine.screenHeight / 4, decrement = (deltaY + deltaX) / introSequencePhases[0][0],
        drawPhase = deltaY + deltaX;
    int gapOffset = 0;
    // Check if can draw background image
    if (GameMidlet.drawEnabled) {
      graphics.drawImage(GameEngine.bottomLogo.image, (GameEngine.screenWidth >> 1) - 5, GameEngine.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.drawImage(GameEngine.cornerLogo.image, GameEngine.screenWidth - 1, GameEngine.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    int phaseProgress = 0;
    // Segments must be tried in order with else-if, because each successful call moves stateTimer
    // on.
    if ((phaseProgress = nextSegmentProgress(ge, 0, 0)) > 0) {
      // Check if can draw background image
      if (GameMidlet.drawEnabled) {
        graphics.setColor(0xFFFFFF); // Set white for animating gaps
        for (int i = 0; i < introSequenceLength; i++) { // Draw 6 gaps at a time
          graphics.fillRect(// Draw vertical rectangle gap
              deltaX / 2 + i * deltaX - (deltaX - GameEngine.stateTimer * decrement) / 2, // X position
              0, // Y position
              deltaX - GameEngine.stateTimer * decrement, // Rectangle width - decrease over time
              GameEngine.screenHeight // Rectangle height
          );
          graphics.fillRect(// Draw horizontal rectangle gap
              0, // X position
              deltaY / 2 + i * deltaY - (deltaY - GameEngine.stateTimer * decrement) / 2, // Y position
              GameEngine.screenWidth, // Rectangle width
              deltaY - GameEngine.stateTimer * decrement // Rectangle height - decrease over time
          );
        }
      }
    } else if ((phaseProgress = nextSegmentProgress(ge, 0, 1)) > 0) { // Begin slide transition in
      // Check if can draw background image
      if (GameMidlet.drawEnabled) {
        // At progress 512 the logo x is screenWidth + w/2 - (screenWidth/2 + w/2) = screenWidth/2,
        // so the logo ends centred. It starts just past the right edge. The slash mirrors this
        // from just past the left edge.
        int logoTargetX = (GameEngine.screenWidth >> 1) + (GameEngine.logo.imageWidth >> 1), slashTargetX = (GameEngine.screenWidth >> 1) + (GameEngine.slash.imageWidth >> 1);
        graphics.drawImage(// Draw logo
            GameEngine.logo.image, GameEngine.screenWidth + (GameEngine.logo.imageWidth >> 1) - scaleValue(phaseProgress, logoTargetX), (GameEngine.screenHeight >> 1) + logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(// Draw slash in
            GameEngine.slash.image, -(GameEngine.slash.imageWidth >> 1) + scaleValue(phaseProgress, slashTargetX), softKeyY + logoOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
      }
    } else { // Transition is complete
      // Draw the logo and slash
      if (GameMidlet.drawEnabled) {
        graphics.drawImage(GameEngine.logo.image, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(GameEngine.slash.image, GameEngine.screenWidth >> 1, softKeyY + logoOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
      }
      // Past frame 45 no segment matches, so the timer is advanced here instead. This keeps the
      // blink below counting.
      GameEngine.stateTimer++; // Update state timer
    }
    // Blink the text with a dark outline
    if (GameMidlet.drawEnabled && GameEngine.stateTimer > 50 && (GameEngine.stateTimer % 20) > 10) {
      // Only reached after frame 50. The text shows while the timer % 20 is 11..19, which is 9
      // frames of every 20. The two black copies, one pixel down and one pixel right, give the
      // outline.
      graphics.setFont(smallFont);
      graphics.setColor(0x000000); // Set colour to black
      graphics.drawString(TextTable.getText(27), GameEngine.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER); // Draw edge
      graphics.drawString(TextTable.getText(27), (GameEngine.screenWidth >> 1) + 1, 1, Graphics.TOP | Graphics.HCENTER); // Draw edge
      graphics.setColor(0xFFFFFF); // Set colour to white
      graphics.drawString(TextTable.getText(27), GameEngine.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER); // Draw main text
    }
  }

  /**
   * The timer grows by 10 per frame here. The logo therefore drops 10 pixels per frame while the
   * slash rises by the same amount.
   */
  public void drawSlide(GameEngine ge, Graphics graphics) { // Logo slides down while the slash slides up
    // Check if can draw background image
    if (GameMidlet.drawEnabled) {
      graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
    }
    offsetX--; // Update scroll offset values
    offsetY++;
    final int logoOffsetY = -10; // Vertical offset of logo and slash
    int logoY;
    // Draw logo
    graphics.drawImage(GameEngine.logo.image, GameEngine.screenWidth >> 1, logoY = (GameEngine.screenHeight >> 1) + logoOffsetY + GameEngine.stateTimer, Graphics.VCENTER | Graphics.HCENTER);
    // lastX holds the slash's bottom y. It is kept in a field so drawTransition can draw the slash
    // at the same place. softKeyY is the value last set by drawIntro.
    lastX = softKeyY - logoOffsetY - GameEngine.stateTimer;
    // The slash is bottom-anchored, so clamping to its height + 1 keeps its top at y = 1.
    if (lastX < GameEngine.slash.imageHeight + 1) { // Stop the slash at the top of the screen
      lastX = GameEngine.slash.imageHeight + 1;
    }
    // Slash has reached the top and logo has left the screen
    if (lastX <= GameEngine.slash.imageHeight + 1 && logoY > GameEngine.screenHeight + (GameEngine.logo.imageHeight >> 1)) {
      // Switches only once the slash is clamped and the logo centre is more than half its height
      // below the screen, so the whole logo is off screen. The timer restarts from 0 for the next
      // state.
      GameEngine.stateTimer = 0;
      GameEngine.screenState = 2;
    } else {
      GameEngine.stateTimer += 10; // Update state timer
    }
    graphics.drawImage(// Draw slash
        GameEngine.slash.image, GameEngine.screenWidth >> 1, lastX, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void drawTransition(GameEngine ge, Graphics graphics) { // Draw background around the window area
    // For the first 8 frames the whole screen is repainted.
    if (GameEngine.stateTimer <= 8) {
      graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
      // Draw slash
      graphics.drawImage(// Draw slash in
          GameEngine.slash.image, GameEngine.screenWidth >> 1, lastX, Graphics.BOTTOM | Graphics.HCENTER);
    } else {
      // After frame 8, the background is drawn only in four strips around the window: top, bottom,
      // left and right. This leaves the window interior untouched. The slash is drawn only inside
      // the top strip.
      graphics.setClip(0, 0, GameEngine.screenWidth, ge.windowTop);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
      // Draw slash
      graphics.drawImage(// Draw slash in
          GameEngine.slash.image, GameEngine.screenWidth >> 1, lastX, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setClip(0, ge.windowBottom, GameEngine.screenWidth, GameEngine.screenHeight - ge.windowBottom);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, ge.windowTop, ge.windowLeft, ge.windowBottom - ge.windowTop);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(ge.windowRight, ge.windowTop, GameEngine.screenWidth - ge.windowRight, ge.windowBottom - ge.windowTop);
      graphics.drawImage(SaveData.offscreenImage, offsetX % 16 - 16, offsetY % 16 - 16, Graphics.TOP | Graphics.LEFT);
    }
    // The full clip is restored so that later drawing on this Graphics is not cut to the last
    // strip.
    graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    offsetX--; // Update scroll offset values
    offsetY++;
  }

  public SpriteImage getBackground() { // Get the background image
    return background;
  }

  public void commandAction(Command c, Displayable d) { // Command listener
    if (c == exitCommand) { // Show this canvas again, on the main menu
      GameEngine.instance.showMenu(mainMenuItems);
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
    } else if (c == okCommand) {
      final String text = GameEngine.nameField.getString();
      // inputSent stops a second OK from submitting the same score again.
      if (text != null && !text.equals("") && !inputSent) { // Check a name was entered and not yet sent
        // insertScore runs off the UI thread, and any exception it throws is dropped. The name is
        // passed in through submit, and playerName is assigned inside run.
        new Thread() { // Create new thread to execute code
          public String text = "";

          public void run() { // Thread code goes here
            try {
              GameEngine.insertScore(GameEngine.instance.world.level, GameEngine.playerName = text, GameEngine.instance.world.score);
            } catch (final Exception ex) { // Ignore any exceptions thrown
            }
          }

          public void submit(final String text) { // Start the thread
            this.text = text;
            start();
          }
        }.submit(text);
        GameEngine.instance.showMenu(mainMenuItems);
        GameEngine.instance.inGame = false;
        GameEngine.stateTimer = 0;
        // The score and level are copied before state 9 takes over, while world still holds them.
        GameEngine.instance.pendingScore = GameEngine.instance.world.score;
        GameEngine.instance.selectedSlot = GameEngine.instance.world.level; // the table the name went into
        GameEngine.screenState = 9;
        Display.getDisplay(GameEngine.instance.midlet).setCurrent(this);
        inputSent = true;
      }
    }
  }

  public void hideNotify() {
  }

  public void showNotify() {
  }

  public void initSounds() { // Initialise sound data
    // isSoundSupported is set even when loading fails, so loading is tried only once. A sound that
    // failed to load stays null in sounds. The rows of midiData are never filled here, so sndData
    // ends up null.
    if (!isSoundSupported) { // Check sounds are not yet initialised
      try {
        int i = 0;
        try {
          midiData = new byte[soundFiles.length][];
          sounds = new Player[soundFiles.length];
          // Load tunes
          for (i = 0; i < soundFiles.length; i++) {
            try {
              sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[i]), "audio/midi");
            } catch (final Exception e) {
              System.out.println("SND : " + soundFiles[i] + " " + e.toString());
              e.printStackTrace();
            }
          }
        } catch (final Exception e) {
          System.out.println("Can't load sound! : " + soundFiles[i] + " " + e.toString());
        }
      } catch (final Exception e) {
        System.out.println("snd init failed");
      }
      isSoundSupported = true;
    }
  }

  /**
   * A loops value of 0 or less becomes -1, which MMAPI treats as endless looping. All errors are
   * swallowed, so an unloaded sound simply plays nothing.
   */
  public static void playSound(final int soundID, final int loops) { // Play a sound
    if (GameEngine.soundEnabled) {
      // Stop pl
      try {
        try {
          if ((((Player) pl) != null) || (((Player) pl).getState() == Player.STARTED)) { // Check if a sound is playing/set to play
            stopSound(); // Stop sound
          }
        } catch (final Exception ex) {
        }
        try {
          // prevSnd keeps the id that was current before this call, even if the new sound then
          // fails to start.
          prevSnd = currSnd;
          currSnd = soundID;
          // Set data to selected sound
          pl = sounds[soundID];
          sndData = midiData[soundID];
          // Initialise player and set playing tune
          ((Player) pl).realize();
          ((Player) pl).prefetch();
          ((Player) pl).setLoopCount(loops <= 0 ? -1 : loops);
          ((Player) pl).start(); // Set tune playing
        } catch (final Exception ex) {
        }
      } catch (final Exception ex) {
      }
    }
  }

  public static void stopSound() { // Stop sound
    try {
      if (((Player) pl) != null) { // Check if a sound is playing/set to play
        ((Player) pl).stop();
        ((Player) pl).deallocate();
      }
    } catch (final Exception ex) {
    }
    // Cleared even if stop or deallocate threw, so the next playSound does not reuse that player.
    pl = null; // Set playing sound data to null
  }
}
