/*
 * A MIDP full-screen canvas that runs a turn-based board game together with its menus, loading,
 * story scripts and saved settings. The run thread repaints every frameDelay ms and performs
 * loading steps, while paint and keyPressed both switch on the static gameState; inside the game
 * state, screenMode and turnState pick the view and the turn step. Player units are taken in order
 * by nextUnit and enemies by nextEnemy. Both phases share the reach grids built around a unit, the
 * greedy path search over them and the cursor, current-unit and pathVector fields, so each step
 * rebuilds reach before reading them. Story commands queued by loadScript are set up one at a time
 * by processScript, and runScriptStep polls each frame until the command has finished before
 * taking the next.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Top-level state read by paint, keyPressed and run: -2 cover once, -1 sound prompt, 0 intro
	 * logos, 1 loading, 2 game, 3 main menu, 4 plan text before a battle, 5 game-over prompt, 6
	 * stage clear, 7 quit prompt, 8 sub menu, 9 new-game prompt, 11 jumps to 3, 12 credits pages,
	 * 13 cover with a blinking prompt, 127 title pages.
	 */
	public static byte gameState;
	/**
	 * Sub-state of gameState 2, used by drawGame and keyPressed: 1 sends keys to the unit, 3
	 * dialog, 4 board turn or script, 6 level-up count, 13 plan end, 14 resumes the script on its
	 * first frame.
	 */
	public static byte screenMode;
	/**
	 * Set by pause only in gameState 2 or 4. While set, drawGame shows the pause menu and game
	 * keys go to handlePauseMenuKey; in state 4 any key clears it.
	 */
	public static boolean paused;
	/**
	 * True while a story script owns the board: drawGame runs runScriptStep instead of updateTurn,
	 * and handleGameKey ignores turn keys. Set by resumeGame and cleared by endScript.
	 */
	public static boolean scriptRunning;
	public static byte nextScene;
	/**
	 * Step of the turn machine in updateTurn and handleGameKey. Menus and cursor modes: -3 skill
	 * target, -2 trap spot, 0 and 1 unit menu before and after moving, 4 action menu, 6 move
	 * target, 7 attack target. 2, 8 to 15 and 19 to 26 wait on walks, attacks, effects and
	 * defeats; 17 and 18 show the turn banners.
	 */
	public byte turnState;
	/**
	 * Frame countdown for script commands -104, -98 and -97. runScriptStep tests it before
	 * decrementing, so for -104 a value n moves on after n + 1 frames.
	 */
	private byte waitTimer;
	/**
	 * Pixel positions of the camera pan set by command -105; runScriptStep moves startX and startY
	 * toward endX and endY by stepX and stepY each frame.
	 */
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	/**
	 * Pan step in pixels per frame: 4 when the start cell index is larger than the end one, -4
	 * when smaller, 0 when equal.
	 */
	private byte stepX;
	private byte stepY;
	/**
	 * Text of script command -106, drawn by drawScriptMessage until FIRE or key 7 is pressed.
	 */
	private String message;
	public Image backdrop;
	public TileImage sleepSprite, puzzleSprite;
	public static Image cornerLight, cornerDark;
	public TileImage buttonSprite;
	public Image ratTipImage, eatTipImage;
	public TileImage iconSprite;
	public static TileImage arrowSprite;
	public TileImage trapSprite;
	public Image choiceImage, pointImage;
	public int labelX, labelY;
	/**
	 * loadingSheet animates under the loading text. playEffect plays lightEffect, diaoEffect and
	 * pandaEffect, and loadAssets loads all but loadingSheet.
	 */
	public Animation lightEffect, magicEffect, fireEffect, diaoEffect, pandaEffect, loadingSheet;
	public Image loadingImage;
	/**
	 * Board cell under the cursor. moveCursor moves it, buildReach puts it on the unit, and
	 * setTurnState and selectAttackTarget put it on a target.
	 */
	public int cursorCol, cursorRow;
	/**
	 * reachable is the size x size diamond from reachGrid around a unit, null where no cell was
	 * found. wideReach is the same grid built two cells wider. The path search works in wideReach,
	 * shifting reachable indexes by one row and one column.
	 */
	public byte[][] reachable, wideReach;
	/**
	 * Four attack lines from buildReachSets, one per direction 0 to 3, each built by traceLine.
	 */
	public byte[][][] reachSets;
	/**
	 * Last path found, holding board cells from the first step to the target. resolveCombat,
	 * canReach, tryCounter and tryMove store it, and their callers hand it to setPath right away.
	 */
	public Vector pathVector;
	/**
	 * savedState is the menu state the action menu returns to on DOWN. savedFacing lets the undo
	 * restore the facing. returnState is where key 7 leaves a cursor mode.
	 */
	public byte savedState, savedFacing, returnState;
	/**
	 * Position before the last player move. tryMove stores it, and DOWN in state 1 restores it.
	 */
	public byte prevCol, prevRow;
	public int prevPixelY, prevPixelX;
	/**
	 * While true, screen mode 4 of drawGame skips its own board.paint, because the effect and
	 * capture branches paint the board after arming the confirm.
	 */
	public boolean busy;
	/**
	 * One-shot start flag. The first frame that finds it set in state 8, state 15 or script
	 * command 15 starts the attack or effect and clears it.
	 */
	public boolean pendingMove;
	public GameMap board;
	public Unit currentUnit, currentEnemy, selectedUnit;
	/**
	 * Notice from showMessage: messageLines holds the wrapped text, msgTimer counts the frames
	 * shown and textTimer delays the first draw.
	 */
	private boolean messageVisible;
	private String[] messageLines;
	private byte msgTimer;
	/**
	 * Frames the sleep icon has been shown in states 13, 24 and 26; at 15 the turn moves on.
	 */
	private byte frameCount;
	/**
	 * Each logo shows for introDelays[introIndex] + 1 frames, counted by introFrame. An introIndex
	 * past the end starts loading.
	 */
	private Image[] introImages;
	private int[] introDelays;
	private byte introIndex, introFrame;
	/**
	 * True when the rms store holds record "0", which saveRecord writes. It enables Continue and
	 * the new-game confirmation.
	 */
	private boolean unlocked;
	/**
	 * Paged text shared by help, about, the plan story in state 4 and the credits; each opener
	 * replaces it.
	 */
	public TextPager menuPanel;
	public TextPager dialogPanel;
	public Image titleBackground;
	public TextPager titlePanel;
	/**
	 * Title page 0 to 3, one per entry of titleTexts; it picks /res/mg<choice>.png.
	 */
	public int titleChoice;
	/**
	 * Counts the flash frames drawn by drawTitle, which stops flashing at 3.
	 */
	public int titleBlink;
	private static String titleTexts[] = { "A DOG'S ADVENTURE", "NOWHERE TO HIDE ...", "ULTRA CHALLENGE TO YOUR BRAIN",
			"press CENTER key to visit" };
	public static BitmapFont dialogFont;

	/**
	 * drawCover draws the cover only while this is true and clears it on the first draw.
	 */
	public boolean introPending = true;
	/**
	 * Where key 7 returns from the quit prompt and sub menus: gameState 2 when true, 3 when false.
	 */
	private boolean fromGame;
	private static final String[] mainMenuItems = Text.mainMenu;
	private Image coverImage;
	private static final String[] optionMenuItems = Text.pauseMenu;
	/**
	 * 1 help text, 2 sound and control settings, 3 about text, as openSubMenu and drawSubMenu
	 * handle them.
	 */
	private byte subMenuType;
	/**
	 * Row cursor shared by the main menu and the pause menu; showEndScreen and the back key reset
	 * it to 0.
	 */
	private byte menuCursor;
	/**
	 * True for the normal key layout, false for the rotated one; stored under ctrl/value as "0" or
	 * "1".
	 */
	public static boolean controlMode = true;
	/**
	 * unitIndex is the next index into allies or enemies for nextUnit and nextEnemy; setIntroState
	 * resets it at each banner.
	 */
	private byte subMenuCursor, textTimer, unitIndex;
	private Unit targetUnit;
	/**
	 * Set by startAttack when the animated capture path is chosen; state 8 then runs its confirm
	 * branch.
	 */
	private boolean pendingAttack;
	/**
	 * Set when an enemy dies during the enemy phase, so state 20 continues with nextEnemy instead
	 * of nextUnit.
	 */
	private boolean pendingCapture;
	/**
	 * How far the letterbox bars still are from full height; wipeScreen lowers it by 12 a frame.
	 */
	private byte wipeOffset = 30;
	/**
	 * effectType selects the playEffect branch and is set by beginEffect. attackType selects how
	 * animationDone ends a capture: 1 plain, 2 stuns the unit, 3 dazes it.
	 */
	public byte effectType, attackType;
	/**
	 * Effect positions in screen pixels; playEffect moves effectX/effectY or effectEndX/effectEndY
	 * every frame.
	 */
	public int effectX, effectY, effectEndX, effectEndY;
	/**
	 * True until the effect lands and deals its damage; after that playEffect only plays the exit.
	 */
	public boolean effectActive;
	/**
	 * Blink phase and frame timer of the press-key prompt in gameState 13.
	 */
	private boolean blinkOn;
	private byte blinkTimer;
	/**
	 * Marker chosen for drawCursor: 0 and 3 draw choiceImage raised by the tile height, 1 draws
	 * the unit's trap sprite.
	 */
	public byte drawMode;
	/**
	 * Bob offset 0 to 4 that drawCursor adds to the pointer's y.
	 */
	private byte labelFrame;
	/**
	 * Frame counter for the banner hold in drawTip and for script commands -102 and -101.
	 */
	private byte waitCounter;
	/**
	 * Count of quick presses of the 0 key, with the time of the last one, used by keyPressed to
	 * skip ahead.
	 */
	public static int tapCount = 0;
	public long lastTapTime = 0;
	/**
	 * Story commands and their arguments in order. Command codes and ids are Strings parsed with
	 * Byte.parseByte; other arguments are byte arrays or String arrays. Each command removes its
	 * own arguments from the front.
	 */
	private Vector scriptQueue;
	/**
	 * Second unit of the current action: the target found by resolveCombat, the duel partner, or
	 * the target of a scripted attack or skill.
	 */
	private Unit otherUnit;
	/**
	 * Set when resolveCombat returned 2, so the unit attacks once its walk ends in state 12 or 23.
	 */
	private boolean counterAttack;
	/**
	 * recordPath makes the next nextPathStep save its chosen grid cell in pathFirstX/pathFirstY.
	 * firstStep makes a retry price that cell as used, once.
	 */
	private boolean recordPath, firstStep;
	private byte pathFirstX, pathFirstY;
	public StoryScriptLoader sceneLoader;
	/**
	 * Current page and page total of the credits in gameState 12.
	 */
	private byte creditsIndex, creditsCount;
	/**
	 * Set by endScript and cleared by nextPlan; in screen mode 13 it adds the letterbox bars.
	 */
	private boolean showMenuHint;
	/**
	 * Script command being played; runScriptStep switches on it and handleGameKey checks it for
	 * -106.
	 */
	public byte currentCommand;
	public static Object[] sceneCommands;
	/**
	 * Guard that makes a processScript call return at once while another command is still being
	 * set up.
	 */
	private boolean dispatching;
	/**
	 * Units of the last -98 or -97 command, woken or unhighlighted when its wait ends.
	 */
	public byte[] batchIds;
	/**
	 * Frames since the last state change; states 19 and 20 and script command 16 wait on it.
	 */
	private byte frameTick;
	/**
	 * Vertical slide of the turn banners and horizontal slide of the stage-clear picture; it
	 * starts at 20 and drops by 9 a frame.
	 */
	private int slideOffset;
	/**
	 * Dialog page shown and the number of pages; each page is one script line.
	 */
	private byte textPage, textPageCount;
	private String[] textLines = null;
	private boolean textActive;
	public boolean textDone;
	/**
	 * gridSize is recomputed in resetLayout. speakerId is the unit id parsed from the current
	 * dialog line and picks the icon.
	 */
	public byte gridSize = 26, speakerId = 0;
	public boolean needsParse;
	/**
	 * The run loop continues while this is true, then calls destroyApp.
	 */
	public static boolean running = true;
	/**
	 * Sleep between frames in milliseconds; 40 ms allows at most 25 frames a second.
	 */
	private byte frameDelay = 40;
	/**
	 * Remembers that a confirming key was taken in gameState 4, 5 or 12; openPostBattle clears it.
	 */
	private boolean keyLatch;
	/**
	 * Set by armConfirm during paint and cleared by clearConfirm. State 4 takes FIRE only while it
	 * is set, so a press counts only after a frame was drawn.
	 */
	private static boolean confirmReady;
	/**
	 * Stage index 0 to 8. It picks the stageIds and stageTypes entries, the script and the start
	 * focus, and it is saved in the rms store.
	 */
	public byte plan = 0;
	public static int introTimer;
	/**
	 * Indexed by plan: stageIds[plan] names the /res/<id>.mpd and .bin files, and stageTypes[plan]
	 * is passed to loadData. Example: plan 4 loads /res/1.mpd and /res/1.bin with type 1.
	 */
	private static final byte[] stageIds = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
	private static final byte[] stageTypes = { 0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2 };
	public static Image shadowImage;
	/**
	 * Slide offset of the four command labels in drawUnitLabels. setNextAction sets it to 24 and
	 * script commands 0 and 4 set it to 14; it drops by 10 a frame to 0.
	 */
	private static byte bubbleOffset;
	/**
	 * cellSize and charsPerLine size the script message block. platformType picks the back key and
	 * plain or outlined text.
	 */
	public static byte cellSize = 12, fontHeight = (byte) UiUtil.defaultFont.getHeight(), charsPerLine,
			platformType;

	/**
	 * Puts the platform type, tile flags and text metrics back to their fixed layout for the 176 x
	 * 220 screen. Both layout values come from the 176-pixel width: with cellSize 12, 176 / 12 = 14,
	 * so gridSize = (14 - 1) * 2 = 26 and charsPerLine = 13.
	 */
	public void resetLayout() {
		platformType = 3;
		GameMap.animateTiles = false;
		GameMap.showGrid = false;
		cellSize = 12;
		fontHeight = (byte) UiUtil.defaultFont.getHeight();
		gridSize = (byte) (((UiUtil.screenWidth / cellSize) - 1) * 2);
		charsPerLine = (byte) (gridSize / 2);
	}

	/**
	 * Loads the picture for the chosen title page and wraps its text into a 3-line panel above the
	 * bottom band. It restarts the flash and switches to gameState 127.
	 */
	private final void showTitle(int choice) {
		titleChoice = choice;
		titleBlink = 0;
		titleBackground = GameScreen.loadImage("/res/mg" + titleChoice + ".png");
		titlePanel = new TextPager(titleTexts[titleChoice], 10, UiUtil.screenHeight - (fontHeight * 2) - 10,
				UiUtil.screenWidth - 20, fontHeight, 3, UiUtil.defaultFont);
		GameScreen.gameState = 127;
	}

	/**
	 * Title page: a black screen, a band fontHeight * 2 + 10 high at the bottom, the picture
	 * centred in the space above the band, and left and right arrows at mid-height.
	 */
	private final void drawTitle(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		int bandHeight = (fontHeight * 2) + 10;
		graphics.setColor(16004);
		graphics.fillRect(0, UiUtil.screenHeight - bandHeight, UiUtil.screenWidth, bandHeight);

		if (titleBackground != null) {
			graphics.drawImage(
					titleBackground, (UiUtil.screenWidth - titleBackground.getWidth()) >> 1,
					(UiUtil.screenHeight - bandHeight - titleBackground.getHeight()) >> 1, 0);

			if (titlePanel != null)
				titlePanel.paint(graphics);

			// flash the picture for the first frames
			if (titleBlink < 3) {
				// titleBlink 0 and 2 cover the picture with black and 1 with white, so the picture
				// first shows on the fourth frame.
				if ((titleBlink & 1) == 0)
					graphics.setColor(0);
				else
					graphics.setColor(16777215);

				graphics.fillRect(
						(UiUtil.screenWidth - titleBackground.getWidth()) >> 1,
						(UiUtil.screenHeight - bandHeight - titleBackground.getHeight()) >> 1,
						titleBackground.getWidth(), titleBackground.getHeight());
				titleBlink++;
			}
		}

		arrowSprite.drawCell(graphics, 158, (UiUtil.screenHeight - bandHeight - 18) >> 1, 1, 4);
		arrowSprite.drawCell(graphics, 0, (UiUtil.screenHeight - bandHeight - 18) >> 1, 1, 1);
		drawSoftKeys(graphics, null, "");
	}

	/**
	 * Wraps Image.createImage and returns null when the resource is missing or fails to load, so
	 * callers must cope with null.
	 */
	public static final Image loadImage(String string) {
		Image image = null;
		try {
			image = Image.createImage(string);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Sets full-screen mode and resets the layout, then queues the single intro logo. It loads the
	 * loading animation and, once per run, the shared bitmap dialog font.
	 */
	public GameScreen() throws Exception {
		setFullScreenMode(true);
		introIndex = introFrame = 0;
		resetLayout();
		try {
			introImages = new Image[] { GameScreen.loadImage("/res/logo2.png") };
			introDelays = new int[] { 80, 80 };
			gameState = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		loadingImage = GameScreen.loadImage("/res/dcren.png");
		loadingSheet = new Animation("/res/dcren.dat", loadingImage);

		try {
			if (dialogFont == null)
				dialogFont = new BitmapFont(new DataInputStream(getClass().getResourceAsStream(
						"/res/dialogFont.ssf")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called by the platform after repaint in run, it draws what gameState selects. Exceptions are
	 * printed, so a failing frame does not stop later ones.
	 */
	public void paint(Graphics graphics) {
		graphics.setFont(UiUtil.defaultFont);
		try {
			switch (gameState) {
			case -2:
				drawCover(graphics);
				break;
			case -1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				drawLabel(graphics, Text.soundPrompt, 0, 110 - fontHeight, (byte) 1, (byte) 2, new int[] {
						16777215, 6710886 });

				GameScreen.drawOutlinedText(graphics, Text.soundOn, 3, UiUtil.screenHeight - fontHeight, 16777215,
						6710886);
				GameScreen.drawOutlinedText(
						graphics, Text.soundOff, 173 - UiUtil.defaultFont.stringWidth(Text.soundOff),
						UiUtil.screenHeight - fontHeight, 16777215, 6710886);
				break;
			case 0: {
				// After the last logo the list is freed and loading mode 6 starts, which ends in
				// gameState 13.
				if (introIndex >= introImages.length) {
					introImages = null;
					startLoading((byte) 6, (byte) 13);
					return;
				}
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				int imageX = (UiUtil.screenWidth - introImages[introIndex].getWidth()) / 2;
				int imageY = (UiUtil.screenHeight - introImages[introIndex].getHeight()) / 2;
				graphics.drawImage(introImages[introIndex], imageX, imageY, 0);
				// Example: with delay 80, introFrame runs 0 to 80, so the logo stays for 81
				// frames.
				if (introFrame >= introDelays[introIndex]) {
					introIndex++;
					introFrame = 0;
				} else
					introFrame++;
				break;
			}
			case 1:
				drawLoading(graphics);
				break;
			case 2:
				drawGame(graphics);
				break;
			case 3:
				drawMainMenu(graphics);
				break;
			case 4:
				graphics.setColor(0);
				graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				if (menuPanel != null)
					menuPanel.paint(graphics);
				if (paused) {
					graphics.setColor(16777215);
					// Subtraction binds before the shift, so this is (screenHeight - fontHeight) /
					// 2, a bar centred on the screen.
					int barY = UiUtil.screenHeight - fontHeight >> 1;
					graphics.fillRect(0, barY, UiUtil.screenWidth, fontHeight + 4);
					drawLabel(graphics, Text.pauseNotice, 0, barY + 2, (byte) 0, (byte) 2, new int[] { 16711680, 0 });
				}

				// armConfirm marks the frame as drawn; once keyPressed has latched a FIRE press,
				// the next frame starts the battle.
				if (GameScreen.armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight) && keyLatch) {
					beginBattle();
				}
				drawSoftKeys(graphics, "", null);
				break;
			case 5:
				wipeScreen(graphics, 40, true);

				if (GameScreen.armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
					graphics.drawImage(
							eatTipImage, 38 + ((100 - eatTipImage.getWidth()) / 2), 66
									+ ((20 - eatTipImage.getHeight()) / 2), 0);

					drawLabel(graphics, Text.gameOverLine1, 0, 110 - fontHeight, (byte) 1, (byte) 2, new int[] {
							16777215, 6710886 });
					drawLabel(graphics, Text.gameOverLine2, 0, 110, (byte) 1, (byte) 2, new int[] { 16777215,
							6710886 });
					drawSoftKeys(graphics, "", "");
				}
				break;
			case 6: {
				board.paint(graphics);
				wipeScreen(graphics, 40, true);

				int width = ratTipImage.getWidth();
				int height = ratTipImage.getHeight();
				int left = (UiUtil.screenWidth - width) / 2, top = (UiUtil.screenHeight - height) / 2;
				// The picture is centred and shifted right by slideOffset, which showStageClear
				// sets to 20. It is drawn at offsets 20, 11, 2 and -7, then 0.
				graphics.drawImage(ratTipImage, left + slideOffset, top, 0);
				drawLabel(graphics, Text.stageClearLine1, left, 110 - fontHeight, (byte) 1, (byte) 2, new int[] {
						16777215, 0 });
				drawLabel(graphics, Text.stageClearLine2, left, 110, (byte) 1, (byte) 2, new int[] { 16777215, 0 });
				// The picture slides in 9 pixels a frame from the offset set in showStageClear.
				if (slideOffset > 0)
					slideOffset -= 9;
				else
					slideOffset = 0;
				drawSoftKeys(graphics, "", null);
				break;
			}
			case 7: {
				if (!fromGame) {
					graphics.drawImage(coverImage, 0, 0, 0);
				}
				graphics.setColor(0);

				graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				drawLabel(graphics, Text.quitPrompt, 0, 110 - fontHeight, (byte) 1, (byte) 2, new int[] { 16777215,
						6710886 });
				drawSoftKeys(graphics, "", "");
				break;
			}
			case 8:
				drawSubMenu(graphics);
				break;
			case 9: {
				graphics.drawImage(coverImage, 0, 0, 0);
				graphics.setColor(0);

				graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				drawLabel(graphics, Text.newGamePrompt1, 0, 110 - fontHeight, (byte) 1, (byte) 2, new int[] {
						16777215, 6710886 });
				drawLabel(graphics, Text.newGamePrompt2, 0, 110, (byte) 1, (byte) 2, new int[] { 16777215,
						6710886 });

				drawSoftKeys(graphics, "", "");
				break;
			}
			case 11:
				gameState = 3;
				break;
			case 12:
				if (GameScreen.armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);

					if (menuPanel != null)
						menuPanel.paint(graphics);
					drawSoftKeys(graphics, "", null);
				}
				break;
			case 13: {
				graphics.drawImage(coverImage, 0, 0, 0);
				// The prompt shows while blinkOn is false; blinkTimer flips blinkOn when it
				// reaches 8, so each phase after the first lasts eight frames.
				if (!blinkOn)
					drawLabel(graphics, Text.pressKey, 0, UiUtil.screenHeight - UiUtil.defaultFont.getHeight() - 3,
							(byte) 1, (byte) 2, new int[] { 16777215, 0 });

				if (blinkTimer >= 8) {
					blinkTimer = 0;
					blinkOn = !blinkOn;
				}

				blinkTimer++;
				break;
			}
			case 127:
				drawTitle(graphics);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		reportMemory();
	}

	public void reportMemory() {
		long free = Runtime.getRuntime().freeMemory();
	}

	/**
	 * Resets translation and clip before drawing the loading text and animation at fixed
	 * positions.
	 */
	private final void drawLoading(Graphics graphics) {
		graphics.translate(0, 0);
		graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		GameScreen.drawOutlinedText(graphics, Text.loading, 78, 100, 16764006, 6710886);
		loadingSheet.draw(graphics, 53, 115);
	}

	/**
	 * Draws the cover only on the first call; later frames in state -2 draw nothing over it.
	 */
	private final void drawCover(Graphics graphics) {
		if (!introPending)
			return;

		if (introPending)
			introPending = false;
		graphics.drawImage(coverImage, 0, 0, 0);
	}

	/**
	 * Remembers whether the prompt came from the game, so key 7 returns there and FIRE goes to the
	 * end screen instead of closing the app.
	 */
	private final void showQuitPrompt(boolean fromGame) {
		this.fromGame = fromGame;
		gameState = 7;
	}

	/**
	 * Opens help (1), settings (2) or about (3). Help and about get a centred TextPager with as
	 * many lines per page as fit in the screen height less 30. Settings has no panel and is drawn
	 * directly.
	 */
	private final void openSubMenu(boolean fromGame, byte subMenuType) {
		this.subMenuType = subMenuType;
		gameState = 8;
		this.fromGame = fromGame;
		subMenuCursor = 1;
		String strings[] = null;

		int lineHeight = UiUtil.defaultFont.getHeight();
		switch (subMenuType) {
		case 1:
			strings = Text.helpText;
			break;
		case 3:
			strings = Text.aboutText;
			break;
		}

		menuPanel = null;
		if (strings != null) {
			menuPanel = new TextPager(strings, 10, 10, UiUtil.screenWidth - 30, lineHeight, (UiUtil.screenHeight - 30)
					/ lineHeight, UiUtil.defaultFont);
			menuPanel.centerX();
			menuPanel.centerY();
		}
	}

	/**
	 * Draws the cover, a framed box as wide as the widest item plus 10 pixels on each side, and
	 * the items fontHeight + 2 apart. The cursor row gets the highlight colour, and item 1 is
	 * greyed while nothing is saved.
	 */
	private final void drawMainMenu(Graphics graphics) {
		int rowHeight = fontHeight + 2;

		graphics.drawImage(coverImage, 0, 0, 0);
		int maxWidth = 0;
		for (int i = 0; i < mainMenuItems.length; i++) {
			if (UiUtil.defaultFont.stringWidth(mainMenuItems[i]) > maxWidth) {
				maxWidth = UiUtil.defaultFont.stringWidth(mainMenuItems[i]);
			}
		}

		int blockHeight = mainMenuItems.length * rowHeight;
		int x = (UiUtil.screenWidth - maxWidth) / 2;
		int y = (UiUtil.screenHeight - blockHeight) / 2;
		drawPanel(graphics, x - 10, y - 10, maxWidth + 20, blockHeight + 20, false, new boolean[] { true, true, true,
				true });

		int top = 0;
		for (int i = top; i < mainMenuItems.length; i++) {
			// the link entry is hidden when no address is configured
			if (Main.main.siteUrl.equals("0") && i == 4)
				continue;
			if (i == menuCursor)
				drawLabel(graphics, mainMenuItems[i], x, y, (byte) 1, (byte) 2, new int[] { 16763904, 0 });
			else
				drawLabel(graphics, mainMenuItems[i], x, y, (byte) 1, (byte) 2, new int[] {
						i == 1 && !this.unlocked ? 13421772 : 16777215, 0 });

			// Hidden items skip this step, so the rows below close the gap.
			y += rowHeight;
		}
		drawSoftKeys(graphics, "", null);
	}

	/**
	 * Pause menu: items centred vertically in a lit panel, with the cursor row in its own colour.
	 */
	private final void drawOptionMenu(Graphics graphics) throws Exception {
		graphics.setColor(0);
		graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);

		int rowHeight = fontHeight + 2;

		drawPanel(graphics, 5, 5, 166, 210, true, new boolean[] { true, true, true, true });
		int y = (UiUtil.screenHeight - rowHeight * optionMenuItems.length) / 2;
		for (int i = 0; i < optionMenuItems.length; i++) {
			if (i == menuCursor)
				drawLabel(graphics, optionMenuItems[i], 0, y, (byte) 1, (byte) 2, new int[] { 16711680, 6710886 });
			else
				drawLabel(graphics, optionMenuItems[i], 0, y, (byte) 1, (byte) 2, new int[] { 16777215, 6710886 });
			y += rowHeight;
		}
		drawSoftKeys(graphics, "", "");
	}

	/**
	 * Help and about only page their panel. The settings page shows the sound state for cursor 0
	 * or the control layout for cursor 1.
	 */
	private final void drawSubMenu(Graphics graphics) throws Exception {
		graphics.setColor(0);
		graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		drawPanel(graphics, 5, 5, 166, 210, true, new boolean[] { true, true, true, true });

		switch (subMenuType) {
		case 1:
		case 3:
			if (menuPanel != null)
				menuPanel.paint(graphics);
			drawSoftKeys(graphics, null, "");
			return;
		case 2:
			switch (subMenuCursor) {
			case 0:
				drawLabel(graphics, Text.soundLabel, 0, 110 - fontHeight, (byte) 1, (byte) 2, new int[] { 16711680,
						6710886 });
				drawLabel(graphics, Sound.disabled ? Text.soundOff : Text.soundOn, 0, 110, (byte) 1, (byte) 2,
						new int[] { 16777215, 6710886 });
				break;
			case 1:
				// Shows which key moves which way: normal 2, 6, 4 and 8 for up, right, left and
				// down; rotated 4, 2, 8 and 6, the same mapping that handleGameKey applies.
				String ctrl = Text.controlLabel + " : " + (controlMode ? Text.controlNormal : Text.controlRotated);

				int textX = (UiUtil.screenWidth - UiUtil.defaultFont.stringWidth(ctrl)) >> 1;
				int lineHeight = UiUtil.defaultFont.getHeight();
				int startLineY = (UiUtil.screenHeight - (lineHeight * 5)) >> 1;
				GameScreen.drawOutlinedText(graphics, ctrl, textX, startLineY, 16711680, 6710886);
				GameScreen.drawOutlinedText(graphics, Text.moveUpLabel + ":" + (controlMode ? "2" : "4"), textX,
						startLineY + lineHeight, 16777215, 6710886);

				GameScreen.drawOutlinedText(graphics, Text.moveRightLabel + ":" + (controlMode ? "6" : "2"), textX,
						startLineY + (lineHeight * 2), 16777215, 6710886);

				GameScreen.drawOutlinedText(graphics, Text.moveLeftLabel + ":" + (controlMode ? "4" : "8"), textX,
						startLineY + (lineHeight * 3), 16777215, 6710886);

				GameScreen.drawOutlinedText(graphics, Text.moveDownLabel + ":" + (controlMode ? "8" : "6"), textX,
						startLineY + (lineHeight * 4), 16777215, 6710886);
				break;
			}
			drawSoftKeys(graphics, "", "");
			break;
		}
	}

	/**
	 * Key 7 always leaves the sub menu. In help and about, keys page the text. In settings, FIRE
	 * toggles the sound or the control layout, and the layout is saved at once.
	 */
	private final void handleSubMenuKey(int key, int gameAction) {
		if (key == 7) {
			menuPanel = null;
			gameState = fromGame ? (byte) 2 : (byte) 3;
			return;
		}
		switch (subMenuType) {
		case 1:
		case 3:
			if (menuPanel != null)
				menuPanel.scrollPage(gameAction);
			break;
		case 2:
			if (gameAction == FIRE) {
				switch (subMenuCursor) {
				case 0:
					toggleSound();
					break;
				case 1:
					controlMode = !controlMode;
					saveRecordString("ctrl", "value", controlMode ? "0" : "1");
					break;
				}
			} else if (gameAction == LEFT) {
				if (subMenuCursor > 0)
					subMenuCursor--;
			} else if (gameAction == RIGHT) {
				if (subMenuCursor < 1)
					subMenuCursor++;
			}
			subMenuCursor = 1;
			break;
		}
	}

	/**
	 * Key 7 and the first item resume; the other items open help, settings or the quit prompt with
	 * fromGame set. UP and DOWN wrap at the ends of the list.
	 */
	private final void handlePauseMenuKey(int key, int gameAction) {
		if (key == 7) {
			GameScreen.paused = false;
			return;
		}
		if (gameAction == FIRE) {
			switch (menuCursor) {
			case 0:
				GameScreen.paused = false;
				break;
			case 1:
				openSubMenu(true, (byte) 1);
				break;
			case 2:
				openSubMenu(true, (byte) 2);
				break;
			case 3:
				showQuitPrompt(true);
				break;
			}
			return;
		}
		switch (gameAction) {
		case UP:
			if (menuCursor > 0)
				menuCursor--;
			else
				menuCursor = (byte) (optionMenuItems.length - 1);
			break;
		case DOWN:
			if (menuCursor < optionMenuItems.length - 1)
				menuCursor++;
			else
				menuCursor = 0;
			break;
		}
	}

	/**
	 * Draws one frame of gameState 2. The pause menu replaces everything; otherwise screenMode
	 * picks the view. Every frame ends with the Menu label and any pending notice.
	 */
	private final void drawGame(Graphics graphics) throws Exception {
		if (paused) {
			drawOptionMenu(graphics);
			return;
		}
		switch (screenMode) {
		case 0:
			board.paint(graphics);
			if (GameScreen.armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight))
				;
			break;
		case 1:
			board.paint(graphics);
			board.update();
			drawInfoPanel(graphics, true);
			break;
		case 3:
			board.paint(graphics);
			wipeScreen(graphics, 15, true);
			drawDialogPanel(graphics);
			board.update();
			break;
		case 4:
			// While an effect runs, its branch paints the board itself, so the plain paint is
			// skipped.
			if (!busy)
				board.paint(graphics);
			if (scriptRunning) {
				runScriptStep(graphics);
			} else {
				updateTurn(graphics, currentUnit);

				drawInfoPanel(graphics, true);

				// Cursor modes show only the right soft key.
				switch (turnState) {
				case -3:
				case -2:
				case 6:
				case 7:
				case 14:
					drawSoftKeys(graphics, null, "");
					break;
				}
			}

			board.update();
			break;
		case 6: {
			board.paint(graphics);
			// Level-up view: a centred box with the level-up text, then the unit's stats rising
			// frame by frame.
			int textWidth = UiUtil.defaultFont.stringWidth(Text.levelUp) + 16;
			int boxHeight = fontHeight + 12;
			int boxX = (UiUtil.screenWidth - textWidth) / 2;
			int boxY = (UiUtil.screenHeight - boxHeight) / 2;
			GameScreen.drawPanelAt(graphics, boxX + 3, boxY, textWidth, boxHeight);
			GameScreen.drawFontText(graphics, Text.levelUp, boxX + 11, boxY + 6, 16777215, true);

			wipeScreen(graphics, 40, true);
			selectedUnit = currentUnit;
			drawInfoPanel(graphics, false);
			// raise the stats one step per frame up to the new level's maximum
			int hpDone = 0, attackDone = 0;
			if (currentUnit.hp < Unit.maxHp[currentUnit.level]) {
				currentUnit.hp++;
			} else
				hpDone = 1;

			if (currentUnit.attack < Unit.maxAttack[currentUnit.level]) {
				currentUnit.attack++;
			} else
				attackDone = 1;

			// When both are done, play goes on with nextUnit while enemies remain; otherwise the
			// stage is cleared. Example: hp rising from 30 to a maximum of 34, with attack already
			// at its maximum, finishes on the fifth frame.
			if (hpDone != 0 && attackDone != 0) {
				screenMode = 4;
				if (board.enemies.size() > 0) {
					nextUnit();
					break;
				}
				showStageClear();
			}
			break;
		}
		case 13: {
			if (showMenuHint)
				wipeScreen(graphics, 15, true);
			if (GameScreen.armConfirm(graphics, 0, 15, UiUtil.screenWidth, 190))
				nextPlan();
			break;
		}
		case 14:
			board.paint(graphics);
			wipeScreen(graphics, 15, true);
			if (GameScreen.armConfirm(graphics, 0, 15, UiUtil.screenWidth, 190))
				resumeGame();
			break;
		}

		// Drawn on every game frame after the view, so it sits on top of it.
		graphics.setColor(65280);
		graphics.drawString("Menu", 2, 219, Graphics.BOTTOM | Graphics.LEFT);
		drawMessage(graphics);
	}

	/**
	 * Shows the selected unit: a frame at the bottom (not for types -20 and -21 or in level-up
	 * mode), its icon above the frame, its name above the cursor pointer at labelX/labelY, and two
	 * lines of hp, energy, attack and level.
	 */
	public void drawInfoPanel(Graphics graphics, boolean showLabels) {
		if (selectedUnit == null)
			return;

		int panelHeight = (fontHeight * 2) + 20;
		int panelY = UiUtil.screenHeight - panelHeight - 20;
		if (selectedUnit.type != -20 && selectedUnit.type != -21 && screenMode != 6) {
			drawPanel(graphics, 0, panelY, UiUtil.screenWidth, panelHeight, false, new boolean[] { true, true, true,
					true });
		}
		drawIcon(graphics, 2, panelY - 58, selectedUnit.type, true);

		if (screenMode != 6) {
			String s = GameMap.unitName((int) selectedUnit.type);
			GameScreen.drawOutlinedText(
					graphics, s, labelX - (UiUtil.defaultFont.stringWidth(s) >> 1) + 3, labelY - fontHeight, 16776960,
					0);

		}

		if (selectedUnit.type != -20 && selectedUnit.type != -21) {
			graphics.setColor(16777215);
			panelY += 10;
			// Negative hp shows as 0; level is stored from 0 and shown from 1.
			GameScreen.drawOutlinedText(
					graphics, Text.hpLabel + ":" + (selectedUnit.hp < 0 ? 0 : (int) selectedUnit.hp) + " "
							+ Text.energyLabel + ":" + selectedUnit.energy, 10, panelY, 16777215, 0);

			int secondY = panelY + fontHeight;
			GameScreen.drawOutlinedText(
					graphics, Text.attackLabel + ":" + selectedUnit.attack + " " + Text.levelLabel + ":"
							+ (selectedUnit.level + 1), 10, secondY, 16777215, 0);
		}
	}

	/**
	 * Wraps the text to 156 pixels and restarts the notice timers; a new notice replaces the old
	 * one.
	 */
	public void showMessage(String message) {
		messageVisible = true;
		msgTimer = 0;
		textTimer = 10;
		messageLines = UiUtil.wrapText(message, 156, UiUtil.defaultFont, true);
	}

	/**
	 * The notice waits three frames (textTimer 10, 6, 2, then -2 in steps of 4) and draws on
	 * frames 4 to 9. msgTimer reaches 8 on the ninth frame, which hides the notice after that
	 * frame.
	 */
	private final void drawMessage(Graphics graphics) {
		if (messageVisible) {
			int maxWidth = UiUtil.defaultFont.stringWidth(messageLines[0]);
			for (int i = 0; i < messageLines.length; i++) {
				if (UiUtil.defaultFont.stringWidth(messageLines[i]) > maxWidth) {
					maxWidth = UiUtil.defaultFont.stringWidth(messageLines[i]);
				}
			}


			if (msgTimer >= 8) {
				messageVisible = false;
			}

			msgTimer++;

			if (textTimer > 0) {
				textTimer -= 4;
				return;
			} else {
				for (int i = 0; i < messageLines.length; i++) {
					GameScreen.drawFontText(graphics, messageLines[i], 10, 2 + (fontHeight * i) + 8, 16777215, true);
				}
				textTimer = 0;
			}
		}
	}

	/**
	 * Keys in screen mode 4. During a script only a -106 message listens. Otherwise turnState
	 * gives the keys their meaning: cursor modes move the cursor or act on FIRE, and the unit
	 * menus map the four directions to their four labels.
	 */
	private final void handleGameKey(int key, int gameAction) throws Exception {
		if (GameScreen.scriptRunning) {
			if (gameAction == FIRE || key == 7) {
				switch (currentCommand) {
				case -106:
					// Confirming the message clears skillType of unit -2 and runs the next script
					// command.
					board.unitById((byte) -2).skillType = 0;
					processScript();
					break;
				}
			}
			return;
		}
		switch (turnState) {
		case -3:
		case -2:
		case 6:
		case 7:
			// the alternative control layout rotates the direction keys
			if (!controlMode) {
				switch (gameAction) {
				case UP:
					gameAction = RIGHT;
					break;
				case LEFT:
					gameAction = UP;
					break;
				case RIGHT:
					gameAction = DOWN;
					break;
				case DOWN:
					gameAction = LEFT;
					break;
				}

			}
			// moveCursor directions: 0 up, 1 down, 2 left, 3 right, the same as in neighborCell
			// and scanRow.
			switch (gameAction) {
			case UP:
				moveCursor((byte) 0);
				break;
			case LEFT:
				moveCursor((byte) 2);
				break;
			case RIGHT:
				moveCursor((byte) 3);
				break;
			case DOWN:
				moveCursor((byte) 1);
				break;
			case FIRE:
				switch (turnState) {
				case -3:
					attackTile();
					break;
				case -2:
					tryPlant();
					break;
				case 6:
					tryMove();
					break;
				case 7:
					attackSelected();
					break;
				}
				break;
			}

			// Key 7 cancels the cursor mode and returns to the menu state it came from.
			if (key == 7) {
				currentUnit.activate(false);
				setNextAction(returnState);
				return;
			}

			// After a cursor move the info panel follows the cursor. A unitGrid value of -128
			// clears the selection; any other value is the key into GameMap.unitTable.
			if (gameAction != FIRE) {
				byte tileIndex;
				if ((tileIndex = board.unitGrid[cursorRow * board.columns + cursorCol]) != -128) {
					selectedUnit = (Unit) GameMap.unitTable.get("" + tileIndex);
				} else {
					board.refresh(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
					selectedUnit = null;
				}
				return;
			}
			break;
		case -1:
			switch (gameAction) {
			case DOWN:
				setNextAction((byte) 4);
				break;
			}
			return;
		// Menu before moving: UP opens the action menu, LEFT waits (next unit), RIGHT ends the
		// turn with the enemy banner, DOWN enters move mode.
		case 0:
			switch (gameAction) {
			case UP:
				savedState = turnState;
				setNextAction((byte) 4);
				break;
			case LEFT:
				nextUnit();
				break;
			case RIGHT:
				setIntroState((byte) 18);
				break;
			case DOWN:
				savedFacing = currentUnit.facing;
				setTurnState(currentUnit, (byte) 6);
				selectedUnit = currentUnit;
				break;
			}
			return;
		// Menu after moving, the same as state 0 except that DOWN undoes the move.
		case 1:
			switch (gameAction) {
			case UP:
				savedState = turnState;
				setNextAction((byte) 4);
				break;
			case LEFT:
				nextUnit();
				break;
			case RIGHT:
				setIntroState((byte) 18);
				break;
			case DOWN:
				// undo the last move
				currentUnit.restorePose(currentUnit.savedPose);
				currentUnit.col = prevCol;
				currentUnit.row = prevRow;
				currentUnit.pixelX = prevPixelX;
				currentUnit.pixelY = prevPixelY;
				currentUnit.setAction(currentUnit.savedAction);
				currentUnit.activate(false);
				currentUnit.facing = savedFacing;

				setNextAction((byte) 0);
				break;
			}
			return;
		// Action menu: UP looks for an attack target. LEFT places a trap and RIGHT aims a skill,
		// each only if the unit has one and at least 10 energy. DOWN returns to the previous menu.
		case 4:
			switch (gameAction) {
			case UP:
				returnState = turnState;
				selectAttackTarget();
				break;
			case LEFT:
				if (currentUnit.trapType > -1) {
					if (currentUnit.energy >= 10) {
						setTurnState(currentUnit, (byte) -2);
						break;
					}
					showMessage(Text.lowEnergy);
				}
				break;
			case RIGHT:
				if (currentUnit.skillType > -1) {
					if (currentUnit.energy >= 10) {
						setTurnState(currentUnit, (byte) -3);
						break;
					}
					showMessage(Text.lowEnergy);
				}
				break;
			case DOWN:
				turnState = savedState;
				setNextAction(turnState);
				break;
			}
			return;
		case 5:
			switch (gameAction) {
			case DOWN:
				setNextAction((byte) 4);
				break;
			}
			return;
		// FIRE or key 7 closes the panel and starts the player turn banner.
		case 27:
			if (gameAction != FIRE && key != 7) {
				break;
			}
			setIntroState((byte) 17);
			break;
		}
	}

	/**
	 * Moves the cursor one cell in direction 0 to 3 unless that runs off the board or onto a
	 * blocked cell; the camera follows the cursor.
	 */
	private final void moveCursor(byte direction) {
		byte[] next;

		if ((next = board.neighbor(cursorCol, cursorRow, direction, false)) == null)
			return;

		if (!board.isBlocked(next[0], next[1], false, true)) {
			cursorCol = next[0];
			cursorRow = next[1];
			board.focus((byte) cursorCol, (byte) cursorRow, true);
		}
	}

	/**
	 * unitIndex walks the ally list. Past the end, the enemy turn banner (18) starts and resets
	 * unitIndex. Units with auto control skip the menu and go straight to state 21.
	 */
	private final void nextUnit() {
		if (currentUnit != null)
			currentUnit.active = false;

		if (unitIndex >= board.allies.size()) {
			setIntroState((byte) 18);
			return;
		}

		currentUnit = (Unit) board.allies.elementAt(unitIndex);
		currentUnit.activate(false);

		if (currentUnit.autoControl) {
			selectedUnit = null;
			turnState = 21;
		} else {
			setNextAction((byte) 0);
		}

		// Incremented after use, so the next call takes the following ally.
		unitIndex++;
		selectedUnit = null;
	}

	/**
	 * Enemy counterpart of nextUnit: past the last enemy, the player banner (17) starts. A stunned
	 * enemy loses this one turn and shows the sleep icon (state 24); any other enemy decides in
	 * state 9.
	 */
	private final void nextEnemy() {
		if (currentEnemy != null)
			currentEnemy.active = false;
		if (unitIndex >= board.enemies.size()) {
			setIntroState((byte) 17);
			return;
		}

		currentEnemy = (Unit) board.enemies.elementAt(unitIndex);
		currentEnemy.activate(false);
		selectedUnit = null;
		if (currentEnemy.stunned) {
			otherUnit = null;
			turnState = 24;
			currentEnemy.stunned = false;
			frameCount = 0;
		} else {
			turnState = 9;
		}

		unitIndex++;
	}

	/**
	 * The target must stand on a cell that buildReachSets marked 1 on an attack line.
	 */
	private final void attackSelected() {
		targetUnit = findUnit((byte) cursorCol, (byte) cursorRow);
		if (targetUnit != null && board.marks[targetUnit.col][targetUnit.row] != 1) {
			targetUnit = null;
		}
		if (targetUnit != null) {
			startAttack();
		} else
			showMessage(Text.noTarget);
	}

	/**
	 * Faces the target, then either runs the animated capture path or attacks at once. The capture
	 * path is taken when a time-seeded Random gives an even value and the unit canCapture; state 8
	 * waits for either path.
	 */
	public final void startAttack() {
		currentUnit.facing = GameMap.directionTo((byte) currentUnit.col, (byte) currentUnit.row, (byte) targetUnit.col,
				(byte) targetUnit.row);

		Random random = new Random(System.currentTimeMillis());
		if (Math.abs(random.nextInt()) % 2 == 0 && currentUnit.canCapture) {
			pendingAttack = true;
			pendingMove = true;
			clearConfirm(true);
		} else {
			currentUnit.attack(false, targetUnit, (byte) computeDamage(currentUnit, targetUnit));
		}
		turnState = 8;
	}

	/**
	 * Starts the death animation. State 19 handles a lost ally and state 20 a defeated enemy, with
	 * frameTick counting from 0.
	 */
	private final void startDefeat(Unit target, boolean flag) throws Exception {
		target.activate(false);
		target.die();

		turnState = board.allies.contains(target) ? (byte) 19 : (byte) 20;
		targetUnit = target;
		frameTick = 0;
	}

	/**
	 * Decides one unit's move against a list of targets. It returns 1 when a target is adjacent
	 * and a duel can start, 2 when a path to a side of a target is in pathVector and the unit
	 * attacks on arrival, 3 when canEscape found a path toward a target, and -1 when there is
	 * nothing to do. Exceptions also give -1.
	 */
	private final byte resolveCombat(Unit attacker, Vector targets) {
		try {
			// Reach is rebuilt with the attacker's moveRange, so reachable, wideReach and
			// board.marks describe this unit for the checks below.
			board.focus((byte) attacker.col, (byte) attacker.row, false);
			rebuildReach(attacker, attacker.moveRange);
			for (int i = 0; i < targets.size(); i++) {
				Unit unit;

				if ((unit = (Unit) targets.elementAt(i)) == attacker)
					continue;

				byte status = rateAttack(attacker, unit);
				otherUnit = unit;

				switch (status) {
				case 1:
					return 1;
				case 2:
					counterAttack = true;
					return 2;
				}
			}

			counterAttack = false;
			if (!canEscape(attacker, targets))
				return -1;
			return 3;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * For each target, scans the part of reachable on the side facing it and returns true at the
	 * first cell canReach can walk to, leaving that path in pathVector. reachable is a moveRange x
	 * moveRange grid stored row by row.
	 */
	private final boolean canEscape(Unit attacker, Vector targets) {
		for (int i = 0; i < targets.size(); i++) {
			Unit unit = (Unit) targets.elementAt(i);

			byte direction = GameMap.directionTo((byte) attacker.col, (byte) attacker.row, (byte) unit.col,
					(byte) unit.row);

			// half is just over half the cell count: for moveRange 5, 25 / 2 + 1 = 13 cells.
			int half = (reachable.length / 2) + 1;

			switch (direction) {
			// Direction 0 scans the first half indexes, which are the top rows.
			case 0:
				for (int j = 0; j < half; j++) {
					if (canReach(reachable[j]))
						return true;
				}
				break;
			case 1:
				// Direction 1 scans from the last index back to half + 1, which are the bottom
				// rows.
				for (int j = reachable.length - 1; j > half; j--) {
					if (canReach(reachable[j]))
						return true;
				}
				break;
			// Direction 2 walks each column from the bottom row up, taking columns from the left.
			// For moveRange 5 the indexes are 20, 15, 10, 5, then 21, 16, 11, 6, then 22, 17, 12,
			// 7, 23; the next column starts when the index drops below the range.
			case 2: {
				byte range = attacker.moveRange;
				int col = 0;
				int index = (range * (range - 1)) + 0;

				for (int j = 0; j < half; j++) {
					if (canReach(reachable[index]))
						return true;
					if ((index -= range) < range) {
						col++;
						index = (range * (range - 1)) + col;
					}
				}
				break;
			}
			// Direction 3 is the mirror: it starts at the last index and takes columns from the
			// right.
			case 3: {
				byte range = attacker.moveRange;
				int col = 0;
				int index = (range * range) - 1 - 0;

				for (int j = 0; j < half; j++) {
					if (canReach(reachable[index]))
						return true;
					if ((index -= range) < range) {
						col++;
						index = (range * range) - 1 - col;
					}
				}
				break;
			}
			}
		}

		return false;
	}

	/**
	 * A cell counts only if it is free, lies inside reachable and findPath can walk to it; the
	 * path is kept in pathVector.
	 */
	private final boolean canReach(byte[] pos) {
		if (pos != null) {
			if (board.isBlocked(pos[0], pos[1], true, false))
				return false;

			int index;
			if ((index = indexOfCell(reachable, pos[0], pos[1])) > -1) {
				// Span 7 makes pathFromCells read the index in a 7 x 7 grid and step through
				// wideReach with stride 9.
				pathVector = findPath(wideReach, index, (byte) 7);
				if (pathVector != null)
					return true;
			}
		}

		return false;
	}

	// the scenes walk a unit up to 5 steps at a time, so their area reaches 5 steps
	private final Vector buildPath(Unit unit, byte posX, byte posY) {
		rebuildReach(unit, (byte) 11);
		int index = indexOfCell(reachable, posX, posY);
		return findPath(wideReach, index, (byte) 11);
	}

	/**
	 * Tries the four cells around the target: direction GameMap.opposite(target.facing) first,
	 * then the two from directionPair, then the facing direction itself. For each it gives 1 if
	 * the attacker already stands there, or 2 if the cell is free and tryCounter succeeds. It
	 * gives -1 when the target is outside reach or no side works.
	 */
	private final byte rateAttack(Unit attacker, Unit target) {
		int index;

		if ((index = indexOfCell(reachable, (byte) target.col, (byte) target.row)) <= -1)
			return -1;

		byte direction;
		byte[] pos;
		if ((pos = board.neighbor(target.col, target.row, direction = GameMap.opposite(target.facing), true)) != null) {
			if (pos[0] == attacker.col && pos[1] == attacker.row)
				return 1;
		}

		if (pos != null) {
			if (!board.isBlocked(pos[0], pos[1], true, false)) {
				if (tryCounter(pos, attacker, target))
					return 2;
			}
		}

		byte sideA;
		if ((pos = board.neighbor(target.col, target.row, sideA = (directionPair(target.facing))[0], true)) != null) {
			if (pos[0] == attacker.col && pos[1] == attacker.row)
				return 1;
		}

		if (pos != null) {
			if (!board.isBlocked(pos[0], pos[1], true, false)) {
				if (tryCounter(pos, attacker, target))
					return 2;
			}
		}

		byte sideB;
		if ((pos = board.neighbor(target.col, target.row, sideB = (directionPair(target.facing))[1], true)) != null) {
			if (pos[0] == attacker.col && pos[1] == attacker.row)
				return 1;
		}

		if (pos != null) {
			if (!board.isBlocked(pos[0], pos[1], true, false)) {
				if (tryCounter(pos, attacker, target))
					return 2;
			}
		}

		byte facing;
		if ((pos = board.neighbor(target.col, target.row, facing = target.facing, true)) != null
				&& pos[0] == attacker.col && pos[1] == attacker.row)
			return 1;

		if (pos != null) {
			if (!board.isBlocked(pos[0], pos[1], true, false)) {
				if (tryCounter(pos, attacker, target)) {
					return 2;
				}
			}
		}

		return -1;
	}

	/**
	 * For a free cell next to the target: when it is the attacker's own cell the duel starts now.
	 * Otherwise it is true when the cell is in reach and findPath reaches it, with the path left
	 * in pathVector.
	 */
	private final boolean tryCounter(byte[] pos, Unit attacker, Unit target) {
		if (pos == null)
			return false;

		int index;

		if ((index = indexOfCell(reachable, pos[0], pos[1])) > -1 && pos[0] == attacker.col
				&& pos[1] == attacker.row) {

			attacker.activate(false);

			startDuel(attacker, target);
			return true;

		} else if (index > -1) {
			pathVector = findPath(wideReach, index, (byte) 7);
			if (pathVector != null) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Faces the target, deals damage from computeDamage and waits in state 10 for the animations.
	 */
	private final void startDuel(Unit attacker, Unit target) {
		attacker.facing = GameMap.directionTo((byte) attacker.col, (byte) attacker.row, (byte) target.col,
				(byte) target.row);
		attacker.attack(false, target, (byte) computeDamage(attacker, target));
		turnState = 10;
	}

	/**
	 * Damage depends on GameMap.relation of the two facings: 0 gives the full attack, 1 half, 2 a
	 * third (integer division), anything else 0. Example: attack 9 gives 9, 4 or 3.
	 */
	private final int computeDamage(Unit attacker, Unit target) {
		switch (GameMap.relation(attacker.facing, target.facing)) {
		case 0:
			return attacker.attack;
		case 1:
			return attacker.attack / 2;
		case 2:
			return attacker.attack / 3;
		default:
			return 0;
		}
	}

	/**
	 * Returns the enemy on the cell; for a current unit with skillType 2, an ally other than
	 * itself also counts. Null if neither.
	 */
	private final Unit findUnit(byte cx, byte cy) {
		for (int i = 0; i < board.enemies.size(); i++) {
			Unit enemy = (Unit) board.enemies.elementAt(i);
			if (cx == enemy.col && cy == enemy.row)
				return enemy;
		}
		if (currentUnit.skillType == 2) {
			for (int i = 0; i < board.allies.size(); i++) {
				Unit ally = (Unit) board.allies.elementAt(i);
				if (cx == ally.col && cy == ally.row && (cx != currentUnit.col || cy != currentUnit.row))
					return ally;
			}
		}
		return null;
	}

	/**
	 * Player move to the cursor cell, which must be in reach, free of units and traps, and
	 * reachable by a path. The old position is kept for undo, the unit walks the path, and state 2
	 * waits for it.
	 */
	private final boolean tryMove() {
		int index;
		if ((index = indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow)) < 0)
			return false;

		if (board.isBlocked(cursorCol, cursorRow, true, false)
				|| board.traps[cursorCol][cursorRow] != 0) {
			showMessage(Text.cannotMove);
			return false;
		}

		pathVector = findPath(wideReach, index, (byte) 7);
		if (pathVector != null) {
			prevCol = (byte) currentUnit.col;
			prevRow = (byte) currentUnit.row;
			prevPixelX = currentUnit.pixelX;
			prevPixelY = currentUnit.pixelY;
			currentUnit.activate(false);
			currentUnit.setPath(pathVector);
			turnState = 2;
			return true;
		}
		showMessage(Text.cannotMove);
		return false;
	}

	/**
	 * Both searches run over wideReach; recordPath makes the first search remember its first
	 * choice.
	 */
	private final Vector findPath(byte[][] movement, int index, byte param) {
		Vector path = null;
		recordPath = true;

		// a second search avoids the first step taken by the failed one
		if ((path = pathFromCells(wideReach, index, param)) == null) {
			firstStep = true;
			path = pathFromCells(wideReach, index, param);
		}
		return path;
	}

	/**
	 * Places a trap at the cursor, which must be in reach, free and without a trap. The trap costs
	 * 10 energy and ends the unit's action.
	 */
	public boolean tryPlant() {
		int index;
		if ((index = indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow)) < 0)
			return false;

		if (board.isBlocked(cursorCol, cursorRow, true, false)
				|| board.traps[cursorCol][cursorRow] != 0) {
			showMessage(Text.cannotPlace);
			return false;
		} else {
			board.traps[cursorCol][cursorRow] = currentUnit.trapType;
			showMessage(Text.trapPlaced);
			currentUnit.energy -= 10;
			nextUnit();
		}

		return true;
	}

	/**
	 * Advances the turn machine one frame in screen mode 4 while no script runs. Menu states draw
	 * their labels and cursor states force a full redraw so the marks show. The other states wait
	 * for walks, animations or timers, then call nextUnit, nextEnemy, startDefeat or
	 * showStageClear.
	 */
	private final void updateTurn(Graphics graphics, Unit unit) throws Exception {
		switch (turnState) {
		case -4:
			return;
		case -3:
			freezeBoard(graphics);
			drawMode = 3;
			return;
		case -2:
			freezeBoard(graphics);
			drawMode = 1;
			return;
		// The four labels sit above, left of, right of and below the unit, matching UP, LEFT,
		// RIGHT and DOWN in handleGameKey.
		case 0:
			drawUnitLabels(graphics, currentUnit, new String[] { Text.cmdAction, Text.cmdWait, Text.cmdEndTurn,
					Text.cmdMove });
			selectedUnit = null;
			return;
		case 1:
			drawUnitLabels(graphics, currentUnit, new String[] { Text.cmdAction, Text.cmdWait, Text.cmdEndTurn,
					Text.cmdBack });
			selectedUnit = null;
			return;
		// When the walk ends, the after-move menu (state 1) opens.
		case 2:
			if (!currentUnit.moving) {
				currentUnit.activate(false);
				savedState = turnState;
				setNextAction((byte) 1);
			} else {
				board.needsRedraw = true;
			}
			selectedUnit = null;
			return;
		// A missing trap or skill gives a null label, which drawUnitLabels leaves out.
		case 4:
			drawUnitLabels(graphics, currentUnit, new String[] { Text.cmdAttack,
					unit.trapType > -1 ? Text.cmdTrap : null, unit.skillType > -1 ? Text.cmdSkill : null,
					Text.cmdBack });
			selectedUnit = null;
			return;
		case 6:
			freezeBoard(graphics);
			drawMode = 0;
			return;
		case 7:
			board.fullRedraw = true;
			board.needsRedraw = true;
			drawMode = 0;
			return;
		case 8:
			// Capture path from startAttack: the attack starts on the first frame, and the board
			// is painted here each frame until both animations end.
			if (pendingAttack) {
				board.effectMode = true;
				busy = true;
				if (armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
					if (pendingMove) {
						pendingMove = false;
						currentUnit.attack(true, targetUnit, (byte) computeDamage(currentUnit, targetUnit));
					}
					busy = true;
					board.paint(graphics);
					if (!currentUnit.attacking && !targetUnit.hurting) {
						if (targetUnit.hp <= 0) {
							startDefeat(targetUnit, false);
						} else {
							nextUnit();
						}
						pendingAttack = false;
						board.effectMode = false;
						busy = false;
					}
				} else {
					board.paint(graphics);
					board.effectMode = false;
				}
				selectedUnit = null;
			} else if (!currentUnit.attacking && !targetUnit.hurting) {
				if (targetUnit.hp <= 0) {
					startDefeat(targetUnit, false);
				} else {
					nextUnit();
				}
			}
			selectedUnit = null;
			return;
		// Enemy decision from resolveCombat against the allies: -1 rests with the sleep icon, 1
		// duels now, 2 and 3 walk pathVector and finish in state 12.
		case 9:
			switch (resolveCombat(currentEnemy, board.allies)) {
			case -1:
				otherUnit = null;
				turnState = 13;
				frameCount = 0;
				break;
			case 1:
				startDuel(currentEnemy, otherUnit);
				break;
			case 2:
			case 3:
				currentEnemy.activate(false);
				currentEnemy.setPath(pathVector);
				turnState = 12;
				break;
			}
			return;
		// After a duel a dead target goes to startDefeat. A dazed enemy rests, with the icon drawn
		// over the other unit, which becomes currentEnemy. Otherwise the next enemy acts.
		case 10:
			if (!currentEnemy.attacking && !otherUnit.hurting) {
				if (otherUnit.hp <= 0) {
					startDefeat(otherUnit, true);
					currentEnemy.dazed = false;
					return;
				}
				if (currentEnemy.dazed) {
					currentEnemy.dazed = false;
					turnState = 13;
					frameCount = 0;
					currentEnemy = otherUnit;
					return;
				}
				nextEnemy();
				return;
			}
			break;
		case 11:
			return;
		// Enemy walking: specialReady switches to the capture effect (state 15). On arrival a
		// pending counterattack starts a duel; otherwise the next enemy acts.
		case 12:
			if (currentEnemy.specialReady) {
				startCapture(currentEnemy);
				return;
			}
			if (!currentEnemy.moving && counterAttack) {
				startDuel(currentEnemy, otherUnit);
				return;
			}
			if (!currentEnemy.moving) {
				nextEnemy();
				return;
			}
			break;
		case 13:
		case 24: {
			int drawX = currentEnemy.pixelX + board.offsetX;
			int drawY = currentEnemy.pixelY + board.offsetY;
			// Sleep icon above the unit for 15 frames: cell 2 for a stunned enemy (state 24), cell
			// 1 otherwise.
			sleepSprite.drawCell(graphics, drawX - 5, drawY - 40, 1, turnState == 24 ? 2 : 1);
			frameCount++;
			if (frameCount >= 15) {
				nextEnemy();
				return;
			}
			break;
		}
		// Skill effect from attackTile. It waits for the camera, then runs playEffect each frame;
		// when the effect ends, the target dies or the next ally acts.
		case 14:
			if (board.scrolling) {
				return;
			}
			board.effectMode = true;
			busy = true;
			if (armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
				board.paint(graphics);
				if (playEffect(graphics, targetUnit)) {
					board.effectMode = false;
					busy = false;
					currentUnit.endAttack();
					if (targetUnit.hp <= 0) {
						startDefeat(targetUnit, true);
					} else {
						nextUnit();
					}
				}
			} else {
				board.paint(graphics);
				board.effectMode = false;
			}
			selectedUnit = null;
			return;
		// Capture effect on the current enemy; applyEffect gets 5 * plan once, so plan 3 gives 15.
		// When animationDone finishes, a dead enemy is defeated and pendingCapture keeps state 20
		// in the enemy phase. captureType 3 makes the enemy act against the other enemies in state
		// 25; otherwise the next enemy acts.
		case 15:
			board.effectMode = true;
			busy = true;
			if (armConfirm(graphics, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
				if (pendingMove) {
					pendingMove = false;
					currentEnemy.applyEffect((byte) (5 * plan));
				}
				busy = true;
				board.paint(graphics);
				if (animationDone(graphics, currentEnemy)) {
					if (currentEnemy.hp <= 0) {
						pendingCapture = true;
						startDefeat(currentEnemy, true);
					} else if (currentEnemy.captureType == 3) {
						turnState = 25;
					} else {
						nextEnemy();
					}
					board.effectMode = false;
					busy = false;
				}
			} else {
				board.paint(graphics);
				board.effectMode = false;
			}
			selectedUnit = null;
			return;
		// Turn banners: 17 before the allies, 18 before the enemies. drawTip returns true after
		// the slide and the hold.
		case 17:
			if (drawTip(graphics, (byte) 17)) {
				nextUnit();
				return;
			}
			break;
		case 18:
			if (drawTip(graphics, (byte) 18)) {
				nextEnemy();
				return;
			}
			break;
		// Lost ally, which is otherUnit from the enemy's duel. At frameTick 10 the game ends if at
		// most one ally is in the list. From frame 18 it waits until the unit can be removed, then
		// the enemy phase goes on.
		case 19:
			if (frameTick == 10 && board.allies.size() <= 1) {
				showGameOver();
			}
			if (frameTick >= 18) {
				if (otherUnit.removable) {
					otherUnit.remove(true);
					nextEnemy();
					return;
				}
				break;
			}
			frameTick++;
			return;
		case 20:
			if (frameTick >= 18) {
				if (targetUnit.removable) {
					// Rewards, by the defeated unit's level, are added only below 100 exp and 80
					// energy. The check comes before the addition, so energy 75 plus the reward
					// can end above 80.
					if (currentUnit.exp < 100) {
						currentUnit.exp += Unit.expReward[targetUnit.level];
					}
					if (currentUnit.energy < 80) {
						currentUnit.energy += Unit.energyReward[targetUnit.level];
					}
					targetUnit.remove(true);
					// expToLevel holds the experience that ends each level.
					if (currentUnit.exp >= Unit.expToLevel[currentUnit.level]) {
						levelUp(currentUnit);
						return;
					}
					// With enemies left, the phase in which the defeat happened goes on; with none
					// left, the stage is cleared.
					if (board.enemies.size() > 0) {
						if (pendingCapture) {
							nextEnemy();
						} else {
							nextUnit();
						}
						pendingCapture = false;
						return;
					}
					showStageClear();
					return;
				}
				break;
			}
			frameTick++;
			return;
		// An ally with autoControl decides like an enemy, against the enemy list: -1 rests (state
		// 26), 1 attacks at once, 2 and 3 walk and then act in state 23.
		case 21:
			switch (resolveCombat(currentUnit, board.enemies)) {
			case -1:
				turnState = 26;
				frameCount = 0;
				break;
			case 1:
				targetUnit = otherUnit;
				startAttack();
				break;
			case 2:
			case 3:
				currentUnit.activate(false);
				currentUnit.setPath(pathVector);
				turnState = 23;
				break;
			}
			return;
		case 23:
			if (!currentUnit.moving && counterAttack) {
				targetUnit = otherUnit;
				startAttack();
				return;
			}
			if (!currentUnit.moving) {
				nextUnit();
				return;
			}
			break;
		// An enemy hit by a captureType 3 effect acts against its own side: -1 and 3 rest with
		// dazed cleared, 1 duels, 2 walks and then duels.
		case 25:
			switch (resolveCombat(currentEnemy, board.enemies)) {
			case -1:
			case 3:
				turnState = 13;
				frameCount = 0;
				currentEnemy.dazed = false;
				break;
			case 1:
				startDuel(currentEnemy, otherUnit);
				break;
			case 2:
				currentEnemy.activate(false);
				currentEnemy.setPath(pathVector);
				turnState = 12;
				break;
			}
			return;
		case 26: {
			int drawX = currentUnit.pixelX + board.offsetX;
			int drawY = currentUnit.pixelY + board.offsetY;
			sleepSprite.drawCell(graphics, drawX - 5, drawY - 40, 1, 1);
			frameCount++;
			if (frameCount >= 15) {
				nextUnit();
				return;
			}
			break;
		}
		// Panel with the right soft key; handleGameKey leaves it on FIRE or key 7.
		case 27: {
			wipeScreen(graphics, 40, true);
			drawPanel(graphics, 8, 75, 160, 70, false, new boolean[] { true, true, true, true });
			drawSoftKeys(graphics, null, "");
			break;
		}
		}
	}

	/**
	 * Switches to the level-up view, which raises hp and attack to the new level's maximums.
	 */
	private final void levelUp(Unit unit) {
		screenMode = 6;
		unit.level++;
	}

	private final void resetWipeOffset() {
		wipeOffset = 40;
	}

	/**
	 * Draws letterbox bars of the given height at the top and bottom, each shortened by
	 * wipeOffset. With reset the offset is 0, the bars are full and it returns true. Without
	 * reset, from offset 40 it draws at 40, 28, 16 and 4 returning false, then draws at -8,
	 * returns true and leaves 0.
	 */
	private final boolean wipeScreen(Graphics graphics, int height, boolean reset) {
		graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		board.overlay = true;
		int top = height;
		int bottom = UiUtil.screenHeight - top;
		if (reset) {
			wipeOffset = 0;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, UiUtil.screenWidth, top - wipeOffset);
		graphics.fillRect(0, bottom + wipeOffset, UiUtil.screenWidth, top - wipeOffset);
		if (wipeOffset > 0) {
			wipeOffset -= 12;
			return false;
		}
		wipeOffset = 0;
		return true;
	}

	/**
	 * Plays the skill effect for the current effectType. Damage is the caster's level * 5, dealt
	 * once when the effect lands. Returns true once the effect has moved off the left edge (mode 2:
	 * once it has fallen onto the unit) and the unit has stopped flinching.
	 */
	public final boolean playEffect(Graphics graphics, Unit unit) {
		switch (effectType) {
		// Effect 0 drops in from the right. From x 144 it moves 12 left and 6 down per frame and
		// lands at x 96, the first x within 10 of 88. It then flies off 4 left and 2 up per frame,
		// 24 more frames to reach x 0.
		case 0:
			if (effectActive) {
				if (effectX <= effectEndX + 10) {
					diaoEffect.setAction(1);
					diaoEffect.draw(graphics, effectX, effectY + 15);
					unit.takeDamage((byte) (currentUnit.level * 5));
					effectActive = false;
				} else {
					diaoEffect.setAction(0);
					diaoEffect.draw(graphics, effectX, effectY + 15);
					effectX -= 12;
					effectY += 6;
				}
			} else {
				diaoEffect.setAction(2);
				diaoEffect.draw(graphics, effectX, effectY + 15);
				effectX -= 4;
				effectY -= 2;
			}
			if (effectX <= 0 && !unit.hurting) {
				return true;
			}
			break;
		// Effect 1 plays pandaEffect in place until its draw reports the end, then deals the
		// damage. The sprite then slides 4 left and 2 down per frame until x reaches 0, 22 frames
		// from 88.
		case 1:
			if (effectActive) {
				effectActive = !pandaEffect.draw(graphics, effectEndX, effectEndY);
				if (!effectActive) {
					unit.takeDamage((byte) (currentUnit.level * 5));
				}
				break;
			}
			pandaEffect.setAction(1);
			pandaEffect.draw(graphics, effectEndX, effectEndY);
			if (effectEndX <= 0) {
				return true;
			}
			effectEndY += 2;
			effectEndX -= 4;
			break;
		// Effect 2 falls from (88, 0), moving 4 left and 16 down per frame, and lands after 7
		// steps at (60, 112). It then waits for the unit to stop flinching.
		case 2:
			if (effectActive) {
				lightEffect.draw(graphics, effectX, effectY);
				effectX -= 4;
				effectY += 16;
				if (effectX <= effectEndX) {
					unit.takeDamage((byte) (currentUnit.level * 5));
					effectActive = false;
				}
			} else if (!unit.hurting) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * FIRE in skill mode. The cursor cell must be in reach and hold a target that findUnit
	 * accepts. The target is activated, the effect for the caster's skillType is set up, and state
	 * 14 plays it.
	 */
	public final void attackTile() {
		if (indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow) >= 0) {
			targetUnit = findUnit((byte) cursorCol, (byte) cursorRow);
			if (targetUnit != null) {
				turnState = 14;
				board.refresh(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				targetUnit.activate(false);
				beginEffect(targetUnit, currentUnit.skillType);
				currentUnit.castSkill();
				return;
			}
			showMessage(Text.noTarget);
			return;
		}
		showMessage(Text.noTarget);
	}

	/**
	 * Ends a capture when the unit's animation stops. attackType 2 stuns the unit for its next
	 * turn (see nextEnemy) and 3 dazes it; any other value never ends.
	 */
	private final boolean animationDone(Graphics graphics, Unit enemy) {
		switch (attackType) {
		case 1:
			if (!enemy.animating) {
				return true;
			}
			break;
		case 2:
			if (!enemy.animating) {
				enemy.stunned = true;
				return true;
			}
			break;
		case 3:
			if (!enemy.animating) {
				enemy.dazed = true;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Enters a cursor mode with reach rebuilt for the unit's moveRange, so the marks and the
	 * cursor start at the unit. Skill mode also jumps the cursor to the first enemy in reach and,
	 * for skillType 2, then to the first other ally in reach. When neither is found it shows a
	 * notice and stays in the menu.
	 */
	private final void setTurnState(Unit unit, byte state) {
		rebuildReach(unit, unit.moveRange);

		if (state == -3) {
			int foundTile = 0;

			for (int i = 0; i < board.enemies.size(); i++) {
				Unit enemy = (Unit) board.enemies.elementAt(i);
				if (indexOfCell(reachable, (byte) enemy.col, (byte) enemy.row) < 0)
					continue;

				foundTile = 1;
				cursorCol = enemy.col;
				cursorRow = enemy.row;
				selectedUnit = enemy;
				break;
			}
			if (currentUnit.skillType == 2) {
				for (int i = 0; i < board.allies.size(); i++) {
					Unit ally;
					if ((ally = (Unit) board.allies.elementAt(i)) == currentUnit)
						continue;
					if (indexOfCell(reachable, (byte) ally.col, (byte) ally.row) < 0)
						continue;

					cursorCol = ally.col;
					cursorRow = ally.row;
					selectedUnit = ally;
					foundTile = 1;
					break;
				}
			}

			if (foundTile == 0) {
				showMessage(Text.noTargetInRange);
				return;
			}
		}

		// returnState lets key 7 come back to the menu state.
		returnState = turnState;
		turnState = state;
	}

	/**
	 * Capture effect on the enemy: attackType comes from the target, and pendingMove starts the
	 * effect on the first frame of state 15.
	 */
	private final void startCapture(Unit target) {
		turnState = 15;
		attackType = target.captureType;
		pendingMove = true;
		clearConfirm(true);
	}

	/**
	 * mode also becomes effectType, which tells playEffect which effect to play.
	 */
	private final void beginEffect(Unit target, byte mode) {
		// Start and landing points in screen pixels for each effect; playEffect moves them from
		// here.
		switch (mode) {
		case 0:
			effectX = 144;
			effectY = 47;
			effectEndX = 88;
			break;
		case 1:
			pandaEffect.setAction(0);
			pandaEffect.playMode = 1;
			effectEndX = 88;
			effectEndY = 115;
			break;
		case 2:
			effectX = 88;
			effectY = 0;
			effectEndX = 60;
			break;
		}

		effectActive = true;
		pendingMove = true;
		effectType = mode;
		clearConfirm(true);
	}

	/**
	 * Asks the board for a full redraw, so the cursor and marks are repainted on every frame of a
	 * cursor mode.
	 */
	public void freezeBoard(Graphics graphics) {
		board.fullRedraw = true;
		board.needsRedraw = true;
	}

	/**
	 * Turns the cursor cell into screen pixels: x = col * tileWidth plus half a tile on odd rows,
	 * y = row * tileHeight / 2, then the camera offset. Example with 24 x 16 tiles: cell (2, 3)
	 * gives x 60 and y 24 before the offsets.
	 */
	public void drawCursor(Graphics graphics) {
		int destX = cursorCol * board.tileWidth + board.offsetX;
		int destY = cursorRow * board.tileHeight / 2 + board.offsetY;
		// odd rows are shifted by half a tile
		if (cursorRow % 2 != 0) {
			destX += board.tileWidth / 2;
		}
		destY -= 3;

		byte shift = 0;
		switch (drawMode) {
		case 0:
		case 3: {
			byte height;

			// A cell with a height index draws the marker raised by board.heights for that index,
			// and shift carries the same lift to the pointer.
			if ((height = board.heightIndex[cursorRow * board.columns + cursorCol]) >= 0)
				graphics.drawImage(choiceImage, destX, height >= 0 ? destY - board.heights[height] : destY, 0);
			else
				graphics.drawImage(choiceImage, destX, destY, 0);
			shift = height >= 0 ? board.heights[height] : (byte) 0;
			break;
		}
		// Trap mode shows the unit's trap sprite on the cell, raised only when the cell is not
		// blocked.
		case 1: {
			destX += 5;
			destY += 2;
			byte offset = board.heightIndex[cursorRow * board.columns + cursorCol];
			if (!board.isBlocked(cursorCol, cursorRow, false, false)) {
				trapSprite.drawCell(graphics, destX, offset >= 0 ? destY - board.heights[offset] : destY, 1,
						currentUnit.trapType);
			} else {
				trapSprite.drawCell(graphics, destX, destY, 1, currentUnit.trapType);
			}
			shift = offset >= 0 ? (byte) board.heights[offset] : 0;
			destX -= 5;
			break;
		}
		}
		destY -= 2;

		// labelX and labelY also place the unit name in drawInfoPanel.
		labelX = destX + 12;
		labelY = destY - 25 - shift + labelFrame;
		graphics.drawImage(pointImage, labelX, labelY, 0);

		labelFrame++;
		if (labelFrame >= 5)
			labelFrame = 0;
	}

	/**
	 * Starts the player phase of a stage: banner 17, then nextUnit from index 0.
	 */
	private final void startPlayerTurn() {
		gameState = 2;
		unitIndex = 0;
		waitCounter = 0;
		setIntroState((byte) 17);
	}

	private void enterBoardMode() {
		screenMode = 4;
		selectedUnit = currentUnit;
	}

	public void showNotify() {
	}

	/**
	 * Losing the display pauses the game.
	 */
	public void hideNotify() {
		pause();
	}

	/**
	 * Only the game and the plan text can be paused.
	 */
	public void pause() {
		if ((gameState == 2) || (gameState == 4)) {
			paused = true;
		}
	}

	public boolean isBackKey(int keyCode) {
		switch (platformType) {
		case 0:
		case 3:
			if (keyCode == 6)
				return true;
			break;
		case 1:
			if (keyCode == 7 || keyCode == -99)
				return true;
			break;
		case 2:
			if (keyCode == 6)
				return true;
			break;
		default:
			if (keyCode == 6)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Four presses of 0 with less than a second between them skip ahead: the script ends, or the
	 * stage clear screen shows. A slower press resets the count to 0 without counting itself. A
	 * skip starts the count again from 0.
	 */
	public void keyPressed(int keyCode) {
		long tapTime = System.currentTimeMillis();
		// four quick presses of 0 skip ahead
		if (keyCode == '0') {
			if (lastTapTime == 0) {
				lastTapTime = tapTime;
				tapCount++;
			} else {
				if (tapTime - lastTapTime < 1000) {
					lastTapTime = tapTime;
					tapCount++;
				} else {
					lastTapTime = 0;
					tapCount = 0;
				}
			}
			if (tapCount == 4) {
				tapCount = 0;
				lastTapTime = 0;
				if (scriptRunning) {
					endScript();
				} else {
					showStageClear();
				}
			}
		}
		// Negative key codes are folded to positive before the action lookup, so getGameAction and
		// the key 7 checks see the absolute value.
		keyCode = Math.abs(keyCode);
		int gameAction = getGameAction(keyCode);

		try {
			switch (gameState) {
			// Sound prompt: FIRE turns sound on, key 7 turns it off; both go on to the cover.
			case -1:
				if (gameAction == FIRE) {
					Sound.disabled = false;
					GameScreen.gameState = 13;
					return;
				}
				if (keyCode == 7) {
					Sound.disabled = true;
					GameScreen.gameState = 13;
				}
				return;
			// In the game the back key opens the pause menu at its first item; while paused, keys
			// go to the pause menu.
			case 2:
				if (!paused && isBackKey(keyCode)) {
					menuCursor = 0;
					pause();
					return;
				}
				if (paused) {
					handlePauseMenuKey(keyCode, gameAction);
					return;
				}
				switch (screenMode) {
				// Screen mode 1: FIRE moves to the next unit, and other keys go to the current
				// unit.
				case 1:
					if (gameAction == FIRE) {
						nextUnit();
					} else
						currentUnit.keyPressed(keyCode, gameAction);
					return;
				case 3:
					if (textActive)
						handleDialogKey(keyCode, gameAction);
					return;
				case 4:
					handleGameKey(keyCode, gameAction);
					return;
				}
				return;
			// Main menu items: 0 new game (asks first when a save exists), 1 continue (only when
			// unlocked), 2 help, 3 settings, 4 open the link, 5 about, 6 quit.
			case 3:
				if (gameAction == FIRE) {
					switch (menuCursor) {
					case 0:
						if (unlocked)
							GameScreen.gameState = 9;
						else
							startNewGame();
						break;
					case 1:
						if (unlocked)
							startLoading((byte) 4, (byte) 4);
						break;
					case 2:
						openSubMenu(false, (byte) 1);
						break;
					case 3:
						openSubMenu(false, (byte) 2);
						break;
					case 4:
						Main.main.gotoURL(Main.main.siteUrl);
						break;
					case 5:
						openSubMenu(false, (byte) 3);
						break;
					case 6:
						showQuitPrompt(false);
						break;
					}
					return;
				}
				switch (gameAction) {
				case UP:
					if (menuCursor > 0) {
						// UP skips item 1 while locked (2 goes to 0) and item 4 when siteUrl is
						// "0" (5 goes to 3). DOWN mirrors both skips, and both keys wrap at the
						// ends.
						if (!unlocked && menuCursor == 2) {
							menuCursor = 0;
							return;
						}
						if (Main.main.siteUrl.equals("0") && menuCursor == 5) {
							menuCursor -= 2;
							return;
						}
						menuCursor--;
					} else {
						menuCursor = (byte) (mainMenuItems.length - 1);
					}
					break;
				case DOWN:
					if (menuCursor < mainMenuItems.length - 1) {
						if (!unlocked && menuCursor == 0) {
							menuCursor = 2;
							return;
						}
						if (Main.main.siteUrl.equals("0") && menuCursor == 3) {
							menuCursor = 5;
							return;
						}
						menuCursor++;
					} else {
						menuCursor = 0;
					}
					break;
				}
				return;
			// Plan text: a key first clears a pause. FIRE is taken once, only after a frame was
			// drawn, and paint then starts the battle.
			case 4:
				if (paused) {
					paused = false;
					return;
				}
				if (menuPanel != null)
					menuPanel.scrollPage(keyCode);
				if (gameAction == FIRE && confirmReady && !keyLatch) {
					keyLatch = true;
					clearConfirm(true);
				}
				return;
			// Game over: FIRE reloads the saved plan, key 7 goes to the end screen.
			case 5:
				if (confirmReady || !keyLatch) {
					keyLatch = true;
					if (gameAction == FIRE)
						startLoading((byte) 4, (byte) 4);
					else if (keyCode == 7)
						showEndScreen();
				}
				break;
			case 6:
				if (gameAction == FIRE)
					nextPlan();
				return;
			// Quit prompt: key 7 goes back; FIRE goes to the end screen from the game, or closes
			// the app from the menu.
			case 7:
				if (keyCode == 7) {
					GameScreen.gameState = fromGame ? (byte) 2 : (byte) 3;
				} else if (gameAction == FIRE) {
					if (fromGame)
						showEndScreen();
					else
						Main.main.destroyApp(true);
				}
				return;
			case 8:
				handleSubMenuKey(keyCode, gameAction);
				return;
			case 9:
				if (keyCode == 7) {
					GameScreen.gameState = 3;
				} else if (gameAction == FIRE) {
					startNewGame();
				}
				return;
			case 11:
				GameScreen.gameState = 3;
				return;
			// Credits: FIRE turns the page until the last one, then loads the end screen.
			case 12:
				if (confirmReady || !keyLatch) {
					if (menuPanel != null)
						menuPanel.scrollPage(keyCode);

					keyLatch = true;

					if (gameAction == FIRE) {
						if (creditsIndex >= creditsCount - 1)
							showEndScreen();
						else {
							creditsIndex++;
							buildTextPanel();
							menuPanel.setAlignment((byte) 3, 0xffffff, 255, 1);
							clearConfirm(true);
						}
					}
				}
				return;
			case 13:
				GameScreen.gameState = 3;
				return;
			// Title pages: LEFT and RIGHT cycle 0 to 3 with wraparound, key 7 frees the page and
			// opens the main menu, and FIRE on page 3 opens the link.
			case 127:
				if (titlePanel != null) {
					titlePanel.scrollPage(keyCode);
				}
				switch (gameAction) {
				case LEFT:
				case RIGHT:
					if (gameAction == RIGHT) {
						titleChoice++;
						if (titleChoice > 3)
							titleChoice = 0;
					} else {
						titleChoice--;
						if (titleChoice < 0)
							titleChoice = 3;
					}
					showTitle(titleChoice);
					return;
				case 7:
					titleBackground = null;
					titlePanel = null;
					gameState = 3;
					return;
				case FIRE:
					if (titleChoice == 3)
						Main.main.gotoURL(Main.main.siteUrl);
					return;
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both branches map the same keys: 2/8/4/6 and codes 1-4 to UP/DOWN/LEFT/RIGHT, 5, 6 or '5' to
	 * FIRE, and 7 to 7. Anything else gives 10000, which matches no case.
	 */
	public int getGameAction(int keyCode) {
		if (gameState != 2) {
			switch (keyCode) {
			case '2':
			case 1:
				return UP;
			case '8':
			case 2:
				return DOWN;
			case '4':
			case 3:
				return LEFT;
			case '6':
			case 4:
				return RIGHT;
			case 5:
			case 6:
			case '5':
				return FIRE;
			case 7:
				return 7;
			}
		} else {
			switch (keyCode) {
			case '2':
			case 1:
				return UP;
			case '8':
			case 2:
				return DOWN;
			case '4':
			case 3:
				return LEFT;
			case '6':
			case 4:
				return RIGHT;
			case 5:
			case 6:
			case '5':
				return FIRE;
			case 7:
				return 7;
			}
		}
		return 10000;
	}

	/**
	 * Forwards releases to the current unit, if there is one.
	 */
	public void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		int gameAction = getGameAction(keyCode);

		if (currentUnit != null)
			currentUnit.keyReleased(keyCode, gameAction);
	}

	/**
	 * Builds the four attack lines, then takes the first enemy on any line, checking directions 0
	 * to 3 in order. When one is found, the cursor and the info panel move to it and state 7 waits
	 * for FIRE.
	 */
	private final void selectAttackTarget() {
		buildReachSets(currentUnit);
		int found = 0;
		Unit unit = null;
		search: for (int dir = 0; dir < 4; dir++) {
			for (int i = 0; i < board.enemies.size(); i++) {
				unit = (Unit) board.enemies.elementAt(i);
				if (indexOfCell(reachSets[dir], (byte) unit.col, (byte) unit.row) >= 0) {
					found = 1;
					break search;
				}
			}
		}
		if (found != 0) {
			turnState = 7;
			cursorCol = unit.col;
			cursorRow = unit.row;
			selectedUnit = unit;
			return;
		}
		showMessage(Text.noTargetInRange);
	}

	/**
	 * Linear search for a cell by board position; -1 when the array is null or holds no such cell.
	 */
	private final int indexOfCell(byte[][] cells, byte col, byte row) {
		if (cells == null) {
			return -1;
		}
		int i = 0;
		int length = cells.length;
		do {
			byte[] cell;
			if ((cell = cells[i]) != null && cell[0] == col && cell[1] == row) {
				return i;
			}
		} while (++i < length);
		return -1;
	}

	/**
	 * Clears the marks and rebuilds them from the four attack lines for the unit's attackRange.
	 */
	private final void buildReachSets(Unit unit) {
		byte col = (byte) unit.col;
		byte row = (byte) unit.row;
		byte range = unit.attackRange;
		for (int i = 0; i < board.columns; i++) {
			for (int j = 0; j < board.rows; j++) {
				board.marks[i][j] = 0;
			}
		}
		reachSets = new byte[4][][];
		reachSets[0] = traceLine(col, row, (byte) 0, range);
		reachSets[1] = traceLine(col, row, (byte) 1, range);
		reachSets[2] = traceLine(col, row, (byte) 2, range);
		reachSets[3] = traceLine(col, row, (byte) 3, range);
	}

	/**
	 * Attack cells in one direction. Range 0 gives one slot, the adjacent cell. Any other range
	 * gives three slots: slot 0 stays empty and slots 1 and 2 hold the second and third cells out.
	 * The line stops at the edge or a blocked cell, leaving null slots, and each cell found is
	 * marked 1.
	 */
	private final byte[][] traceLine(byte col, byte row, byte direction, byte range) {
		int count;
		byte[][] cells = new byte[count = range == 0 ? 1 : 3][];
		int start = range == 0 ? 0 : 1;
		// a ranged attack starts one cell away
		if (range != 0) {
			byte[] first;
			// on the board edge in this direction the line holds no cell
			if ((first = board.neighbor(col, row, direction, true)) == null) {
				return cells;
			}
			col = first[0];
			row = first[1];
		}
		for (int i = start; i < count; i++) {
			byte fromCol;
			byte fromRow;
			if (i == start) {
				fromCol = col;
				fromRow = row;
			} else {
				fromCol = cells[i - 1][0];
				fromRow = cells[i - 1][1];
			}
			byte[] next;
			if ((next = board.neighbor(fromCol, fromRow, direction, true)) == null
					|| board.isBlocked(next[0], next[1], false, false)) {
				break;
			}
			cells[i] = next;
			board.marks[next[0]][next[1]] = 1;
		}
		return cells;
	}

	/**
	 * Clears the marks, puts the cursor on the unit, builds reachable at the given size and marks
	 * each free cell in it plus the unit's own cell. wideReach is built two cells wider for the
	 * path search.
	 */
	private final void buildReach(Unit unit, byte size) {
		for (int i = 0; i < board.columns; i++) {
			for (int j = 0; j < board.rows; j++) {
				board.marks[i][j] = 0;
			}
		}
		cursorCol = unit.col;
		cursorRow = unit.row;
		reachable = reachGrid(unit, size);
		int count = size * size;
		for (int i = 0; i < count; i++) {
			byte[] cell;
			if ((cell = reachable[i]) != null && !board.isBlocked(cell[0], cell[1], true, false)) {
				board.marks[cell[0]][cell[1]] = 1;
			}
		}
		if (board.marks[unit.col][unit.row] != 1) {
			board.marks[unit.col][unit.row] = 1;
		}
		wideReach = reachGrid(unit, (byte) (size + 2));
	}

	// diamond of cells around the unit, stored row by row in a size x size grid
	private final byte[][] reachGrid(Unit unit, byte size) {
		byte[][] grid = new byte[size * size][];
		// The middle row comes from a horizontal scan through the unit's cell.
		byte[][] middle = scanRow((byte) unit.col, (byte) unit.row, size, true);
		for (int i = 0; i < size; i++) {
			int index = size / 2 * size + i;
			if (middle[i] != null) {
				grid[index] = new byte[2];
				grid[index][0] = middle[i][0];
				grid[index][1] = middle[i][1];
			}
		}
		// Each column from 1 to size - 2 is filled by a vertical scan centred on its middle-row
		// cell. The span grows by 2 up to the centre column and shrinks after it. Example size 5:
		// column 1 fills rows 1 to 3, column 2 rows 0 to 4, column 3 rows 1 to 3, and columns 0
		// and 4 keep only the middle cell.
		int span = 3;
		for (int i = 1; i < size - 1; i++) {
			int first = size / 2 - span / 2;
			int index = size / 2 * size + i;
			if (grid[index] != null) {
				byte[][] column = scanRow(grid[index][0], grid[index][1], span, false);
				for (int r = first; r < first + span; r++) {
					int cellIndex = r * size + i;
					if (column[r - first] != null) {
						grid[cellIndex] = new byte[2];
						grid[cellIndex][0] = column[r - first][0];
						grid[cellIndex][1] = column[r - first][1];
					}
				}
			}
			if (i >= size / 2) {
				span -= 2;
			} else {
				span += 2;
			}
		}
		return grid;
	}

	/**
	 * Walks outward from the centre cell up to length / 2 steps each way: horizontal scans go
	 * right (3) and left (2), vertical scans down (1) and up (0). A side stops at the board edge
	 * or at a neighbour whose third byte is 2 or more, and its later slots stay null.
	 */
	private final byte[][] scanRow(byte col, byte row, int length, boolean horizontal) {
		byte[][] cells = new byte[length][];
		byte half = (byte) (length / 2);
		byte forward = (byte) (length / 2);
		byte backward = (byte) (length / 2);
		cells[length / 2] = new byte[] { col, row };
		byte[] ahead = { col, row };
		byte[] behind = { col, row };
		for (int i = 0; i < half; i++) {
			forward++;
			backward--;
			if (ahead != null) {
				byte[] next;
				if ((next = board.neighbor(ahead[0], ahead[1], horizontal ? (byte) 3 : (byte) 1, false)) != null
						&& next[2] < 2) {
					cells[forward] = new byte[2];
					cells[forward][0] = next[0];
					cells[forward][1] = next[1];
					ahead[0] = next[0];
					ahead[1] = next[1];
				} else {
					ahead = null;
				}
			}
			if (behind != null) {
				byte[] next;
				if ((next = board.neighbor(behind[0], behind[1], horizontal ? (byte) 2 : (byte) 0, false)) != null
						&& next[2] < 2) {
					cells[backward] = new byte[2];
					cells[backward][0] = next[0];
					cells[backward][1] = next[1];
					behind[0] = next[0];
					behind[1] = next[1];
				} else {
					behind = null;
				}
			}
		}
		return cells;
	}

	private final void rebuildReach(Unit unit, byte size) {
		buildReach(unit, size);
	}

	/**
	 * Greedy walk through wideReach. index is a cell of the span x span grid; adding one to its
	 * row and column maps it into wideReach, whose stride is span + 2, and the walk starts at the
	 * centre. Example span 7: the start (4, 4) is wideReach[40], and index 10 maps to (4, 2),
	 * wideReach[22]. Returns null if a step fails, else the board cells after the start up to the
	 * target.
	 */
	private final Vector pathFromCells(byte[][] cells, int index, byte span) {
		Vector visited = new Vector();
		Vector path = new Vector();
		byte startCol = (byte) (span / 2 + 1);
		byte startRow = (byte) (span / 2 + 1);
		byte targetCol = (byte) (index % span + 1);
		byte targetRow = (byte) (index / span + 1);
		byte stride = (byte) (span + 2);
		path.addElement(wideReach[startRow * stride + startCol]);
		visited.addElement("" + startCol + "" + startRow);
		byte col = startCol;
		byte row = startRow;
		byte[] target = wideReach[targetRow * stride + targetCol];
		byte[] step;
		// The walk stops when a step's board cell equals the target's board cell.
		do {
			if ((step = nextPathStep(col, row, targetCol, targetRow, stride, visited)) == null) {
				return null;
			}
			path.addElement(new byte[] { step[0], step[1] });
			visited.addElement("" + step[2] + "" + step[3]);
			col = step[2];
			row = step[3];
		} while (step[0] != target[0] || step[1] != target[1]);
		path.removeElementAt(0);
		return path;
	}

	/**
	 * Prices the four grid neighbours: stepCost for a free cell, 2 * stride for an edge, a visited
	 * or blocked cell, or the cell a retry must avoid. The lowest cost wins, and ties go to the
	 * lower direction. When all four cost 2 * stride, direction 0 wins with no step and null is
	 * returned. A step holds the board cell first, then the grid cell.
	 */
	private final byte[] nextPathStep(byte col, byte row, byte targetCol, byte targetRow, byte stride, Vector visited) {
		int[] costs = new int[4];
		byte[][] neighbors = new byte[4][];
		byte[][] steps = new byte[4][];
		for (int dir = 0; dir < 4; dir++) {
			neighbors[dir] = neighborCell(col, row, (byte) dir, stride);
			if (neighbors[dir] != null) {
				byte nextCol = neighbors[dir][0];
				byte nextRow = neighbors[dir][1];
				if (firstStep && nextCol == pathFirstX && nextRow == pathFirstY) {
					firstStep = false;
					costs[dir] = stride + stride;
				} else if (visited.contains("" + nextCol + "" + nextRow)) {
					costs[dir] = stride + stride;
				} else {
					byte[] cell;
					try {
						cell = wideReach[nextRow * stride + nextCol];
					} catch (Exception ex) {
						ex.printStackTrace();
						return null;
					}
					if (cell != null && !board.isBlocked(cell[0], cell[1], false, false)) {
						steps[dir] = new byte[4];
						steps[dir][0] = cell[0];
						steps[dir][1] = cell[1];
						steps[dir][2] = nextCol;
						steps[dir][3] = nextRow;
						costs[dir] = stepCost(nextCol, nextRow, targetCol, targetRow, col, row);
					} else {
						costs[dir] = stride + stride;
					}
				}
			} else {
				costs[dir] = stride + stride;
			}
		}
		int best = costs[0];
		int bestDir = 0;
		for (int dir = 0; dir < 4; dir++) {
			if (costs[dir] < best) {
				bestDir = dir;
				best = costs[dir];
			}
		}
		// On a search's first step the chosen grid cell is saved for a possible retry.
		if (recordPath) {
			pathFirstX = neighbors[bestDir][0];
			pathFirstY = neighbors[bestDir][1];
			recordPath = false;
		}
		return steps[bestDir];
	}

	// manhattan distance, one more when the step passes the previous cell's line
	private final int stepCost(byte col, byte row, byte targetCol, byte targetRow, byte fromCol, byte fromRow) {
		// Example from (4, 4) toward (4, 1): stepping to (4, 3) costs 2 and stepping sideways to
		// (3, 4) costs 4. Stepping back to (4, 5) costs 4 + 1 = 5, since it moves away along the
		// target's line.
		int cost = Math.abs(targetCol - col) + Math.abs(targetRow - row);
		if (fromCol == targetCol) {
			if (fromRow > targetRow && row > fromRow) {
				cost++;
			} else if (fromRow < targetRow && row < fromRow) {
				cost++;
			}
		} else if (fromRow == targetRow) {
			if (fromCol > targetCol && col > fromCol) {
				cost++;
			} else if (fromCol < targetCol && col < fromCol) {
				cost++;
			}
		}
		return cost;
	}

	/**
	 * The two directions across the given one: 2 and 3 for 0 and 1, 0 and 1 for 2 and 3; any other
	 * value gives 0 and 0.
	 */
	private final byte[] directionPair(byte direction) {
		byte[] pair = new byte[2];
		switch (direction) {
		case 0:
		case 1:
			pair[0] = 2;
			pair[1] = 3;
			break;
		case 2:
		case 3:
			pair[0] = 0;
			pair[1] = 1;
			break;
		}
		return pair;
	}

	/**
	 * Moves one cell inside the grid, or gives null at an edge. Columns are checked with col %
	 * size; rows are checked against size - 1.
	 */
	private final byte[] neighborCell(byte col, byte row, byte direction, byte size) {
		switch (direction) {
		case 0:
			if (row > 0) {
				return new byte[] { col, (byte) (row - 1) };
			}
			break;
		case 1:
			if (row < size - 1) {
				return new byte[] { col, (byte) (row + 1) };
			}
			break;
		case 2:
			if (col % size > 0) {
				return new byte[] { (byte) (col - 1), row };
			}
			break;
		case 3:
			if (col % size < size - 1) {
				return new byte[] { (byte) (col + 1), row };
			}
			break;
		}
		return null;
	}

	/**
	 * Shows the loading screen; on its next frame the run loop calls runLoadStep while gameState
	 * is 1.
	 */
	private final void startLoading(byte mode, byte unused) throws Exception {
		gameState = 1;
		loadMode = mode;
		coverImage = null;
		introTimer = 150;
	}

	/**
	 * Runs on the run thread. Modes 0 and 6 read the saved settings and load all art; mode 2 loads
	 * a new plan and saves; mode 4 reads the saved plan number, then loads that plan; mode 5
	 * reloads the cover. One repaint is served before afterLoad picks the next state.
	 */
	public final void runLoadStep() throws Exception {
		switch (loadMode) {
		case 0:
		case 6: {
			String record = loadRecordString("rms", "record");
			// Record "0" marks a save, and sound "1" means sound off. ctrl "1" selects the rotated
			// layout; a missing value keeps the normal one.
			unlocked = record != null && record.equals("0");
			String sound;
			Sound.disabled = (sound = loadRecordString("sound", "close")) != null && sound.equals("1");
			String vibra;
			if ((vibra = loadRecordString("vibra", "close")) != null) {
				vibra.equals("1");
			}
			String ctrl;
			controlMode = (ctrl = loadRecordString("ctrl", "value")) == null || !ctrl.equals("1");
			loadAssets();
			coverImage = Image.createImage("/res/cover.png");
			break;
		}
		case 2:
			loadPlan(false);
			saveRecord();
			break;
		case 4:
			loadRecord();
			loadPlan(true);
			break;
		case 5:
			coverImage = Image.createImage("/res/cover.png");
			break;
		}
		repaint();
		serviceRepaints();
		afterLoad();
	}

	/**
	 * Runs from screen mode 14: it returns to the board with the script running, and processScript
	 * starts the first command.
	 */
	private final void resumeGame() {
		gameState = 2;
		screenMode = 4;
		resetWipeOffset();
		scriptRunning = true;
		try {
			processScript();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Queues the stage script and adds "-111" so that processScript always reaches endScript.
	 * nextScene ends one past the stage, and endScript subtracts that one again.
	 */
	private final void loadScript(byte stage) {
		// One scene loader and one queue are reused; the queue is emptied before the new stage's
		// commands are added.
		if (sceneLoader == null) {
			sceneLoader = new StoryScriptLoader(this);
		}
		if (scriptQueue == null) {
			scriptQueue = new Vector();
		} else {
			scriptQueue.removeAllElements();
		}
		sceneLoader.loadScene(stage);
		// sceneLoader.loadScene is expected to fill the static sceneCommands; its entries are queued
		// in order.
		int length = sceneCommands.length;
		for (int i = 0; i < length; i++) {
			scriptQueue.addElement(sceneCommands[i]);
		}
		scriptQueue.addElement("-111");
		nextScene = stage;
		nextScene++;
	}

	/**
	 * Resets the board and reloads the cover, which ends in the main menu.
	 */
	private final void showEndScreen() throws Exception {
		board.reset();
		reportMemory();
		menuCursor = 0;
		startLoading((byte) 5, (byte) 3);
	}

	/**
	 * Plan-end view (screen mode 13): the next game frame confirms, and nextPlan loads the
	 * following stage.
	 */
	private final void showPlanEnd() {
		screenMode = 13;
		clearConfirm(true);
	}

	private final void showGameOver() {
		gameState = 5;
		clearConfirm(true);
	}

	/**
	 * Credits open at page 0 of count pages in gameState 12.
	 */
	private final void startCredits(byte count) {
		creditsIndex = 0;
		creditsCount = count;
		buildTextPanel();
		gameState = 12;
		clearConfirm(true);
	}

	/**
	 * Picks the text for page 0 or 1; the panel is centred after it is built, whatever x it starts
	 * from.
	 */
	private final void buildTextPanel() {
		String[] pages = null;
		switch (creditsIndex) {
		case 0:
			pages = Text.endingPage1;
			break;
		case 1:
			pages = Text.endingPage2;
			break;
		}
		int lineHeight = UiUtil.defaultFont.getHeight();
		if (gameState == 12) {
			menuPanel = new TextPager(pages, 88, 10, UiUtil.screenWidth - 30, lineHeight,
					(UiUtil.screenHeight - 10) / lineHeight, UiUtil.defaultFont);
		} else {
			menuPanel = new TextPager(pages, 10, 10, UiUtil.screenWidth - 30, lineHeight,
					(UiUtil.screenHeight - 10) / lineHeight, UiUtil.defaultFont);
		}
		menuPanel.centerX();
		menuPanel.centerY();
	}

	/**
	 * Stage clear: gameState 6 with the picture sliding in from offset 20; FIRE then calls
	 * nextPlan.
	 */
	private final void showStageClear() {
		gameState = 6;
		slideOffset = 20;
		clearConfirm(true);
	}

	/**
	 * A new game restarts at plan 0 and saves once that plan has loaded.
	 */
	private final void startNewGame() throws Exception {
		reportMemory();
		plan = 0;
		startLoading((byte) 2, (byte) 4);
	}

	/**
	 * nextScene - 1 is the stage just played: 0, 1 and 3 show the plan end, 10 starts the credits,
	 * and anything else starts the next turn phase.
	 */
	private final void endScript() {
		scriptQueue.removeAllElements();
		scriptRunning = false;
		switch (nextScene - 1) {
		case 0:
		case 1:
		case 3:
			showPlanEnd();
			break;
		case 10:
			startCredits((byte) 2);
			break;
		default:
			startPlayerTurn();
			break;
		}
		// Dropping the arrays lets the next loadScript build a new queue.
		sceneCommands = null;
		scriptQueue = null;
		showMenuHint = true;
	}

	/**
	 * After plan 8 the credits follow. Before that the next plan loads in mode 2 and is saved; for
	 * example plan 3 becomes 4.
	 */
	private final void nextPlan() throws Exception {
		if (plan >= 8) {
			startCredits((byte) 2);
		} else {
			plan++;
			startLoading((byte) 2, (byte) 4);
		}
		showMenuHint = false;
	}

	// takes the next command of the story script and sets it up
	private final void processScript() throws Exception {
		// A command is taken only when the camera has stopped, the queue holds one and no other
		// command is being set up.
		if (board.scrolling) {
			return;
		}
		if (scriptQueue.size() <= 0) {
			return;
		}
		if (dispatching) {
			return;
		}
		dispatching = true;
		screenMode = 4;
		// The head is always a command code String; each case below removes its own arguments,
		// which are String ids or numbers, or arrays.
		byte command = Byte.parseByte((String) scriptQueue.elementAt(0));
		currentCommand = command;
		scriptQueue.removeElementAt(0);
		switch (command) {
		case -111:
			endScript();
			dispatching = false;
			return;
		// -110 puts each listed unit into state 15 and makes the first one current. runScriptStep
		// waits for the camera and for that unit to stop being busy.
		case -110: {
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			currentUnit.active = false;
			for (int i = 0; i < ids.length; i++) {
				Unit unit = board.unitById(ids[i]);
				if (i == 0) {
					currentUnit = unit;
				}
				unit.setState((byte) 15);
			}
			scriptQueue.removeElementAt(0);
			enterBoardMode();
			break;
		}
		// -109 gives units new facings; unit type -9 also gets a pose for facings 1, 2 and 3. The
		// following String id becomes the active unit, or none if it does not parse.
		case -109: {
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			byte[] facings = (byte[]) scriptQueue.elementAt(0);
			for (int i = 0; i < ids.length; i++) {
				Unit unit;
				(unit = board.unitById(ids[i])).facing = facings[i];
				if (unit.type == -9) {
					switch (facings[i]) {
					case 1:
						unit.pose = 0;
						break;
					case 2:
						unit.pose = 6;
						break;
					case 3:
						unit.pose = 7;
						break;
					}
				}
			}
			scriptQueue.removeElementAt(0);
			if (currentUnit != null) {
				currentUnit.active = false;
			}
			try {
				byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
				currentUnit = board.unitById(id);
				currentUnit.activate(false);
			} catch (Exception ex) {
				currentUnit = null;
			}
			scriptQueue.removeElementAt(0);
			enterBoardMode();
			break;
		}
		// -108 holds dialog lines; the next command runs when handleDialogKey confirms the last
		// page.
		case -108: {
			String[] lines = (String[]) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			startTextDialog(lines);
			break;
		}
		// -107 walks each unit to its target cell and -103 makes them stand. Both end with the
		// String id of the unit to activate.
		case -107:
		case -103: {
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			byte[][] targets = null;
			if (command == -107) {
				targets = (byte[][]) scriptQueue.elementAt(0);
				scriptQueue.removeElementAt(0);
			}
			for (int i = 0; i < ids.length; i++) {
				Unit unit = board.unitById(ids[i]);
				if (command == -107) {
					unit.walkTo(targets[i][0], targets[i][1]);
				} else {
					unit.stand();
				}
			}
			try {
				byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
				currentUnit = board.unitById(id);
				currentUnit.activate(true);
			} catch (Exception ex) {
				currentUnit = null;
			}
			scriptQueue.removeElementAt(0);
			break;
		}
		// -106 holds a message shown until FIRE or key 7.
		case -106:
			enterBoardMode();
			message = (String) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			break;
		// -105 pans the camera between two cells, converted as in drawCursor: x = col * tileWidth
		// (plus half a tile on odd rows), y = row * tileHeight / 2. The pan ends when both
		// positions match, so each distance must be a multiple of 4 pixels.
		case -105: {
			byte[] move = (byte[]) scriptQueue.elementAt(0);
			startX = move[0] * board.tileWidth;
			if (move[1] % 2 != 0) {
				startX += board.tileWidth / 2;
			}
			startY = move[1] * board.tileHeight / 2;
			endX = move[2] * board.tileWidth;
			if (move[3] % 2 != 0) {
				endX += board.tileWidth / 2;
			}
			endY = move[3] * board.tileHeight / 2;
			stepX = (byte) (move[0] == move[2] ? 0 : move[0] > move[2] ? 4 : -4);
			stepY = (byte) (move[1] == move[3] ? 0 : move[1] > move[3] ? 4 : -4);
			scriptQueue.removeElementAt(0);
			break;
		}
		// -104 waits the given number of frames.
		case -104:
			waitTimer = Byte.parseByte((String) scriptQueue.elementAt(0));
			scriptQueue.removeElementAt(0);
			break;
		// -102 and -101 hold pose 2 or 4 on unit -9 for 21 frames, then set 1 or 0; -100 and -99
		// set pose 1 or 0 and go on the next frame.
		case -102:
			board.unitById((byte) -9).pose = 2;
			waitCounter = 0;
			break;
		case -101:
			board.unitById((byte) -9).pose = 4;
			waitCounter = 0;
			break;
		case -100:
			board.unitById((byte) -9).pose = 1;
			break;
		case -99:
			board.unitById((byte) -9).pose = 0;
			break;
		// -98 puts the listed units to sleep and makes the last one current; runScriptStep wakes
		// them when the timer runs out.
		case -98: {
			Unit unit = null;
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			batchIds = ids;
			scriptQueue.removeElementAt(0);
			for (int i = 0; i < ids.length; i++) {
				(unit = board.unitById(ids[i])).sleep();
			}
			if (currentUnit != null) {
				currentUnit.active = false;
			}
			currentUnit = unit;
			currentUnit.activate(true);
			waitTimer = 20;
			break;
		}
		// -97 highlights the listed units for 14 frames.
		case -97: {
			Unit unit = null;
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			batchIds = ids;
			scriptQueue.removeElementAt(0);
			for (int i = 0; i < ids.length; i++) {
				(unit = board.unitById(ids[i])).highlighted = true;
			}
			if (currentUnit != null) {
				currentUnit.active = false;
			}
			currentUnit = unit;
			currentUnit.activate(true);
			waitTimer = 13;
			break;
		}
		// -2, 6 and 7 show a cursor mode on a given cell, with reach rebuilt at size 9 around the
		// current unit.
		case -2:
		case 6:
		case 7: {
			byte[] cell = (byte[]) scriptQueue.elementAt(0);
			rebuildReach(currentUnit, (byte) 9);
			cursorCol = cell[0];
			cursorRow = cell[1];
			enterBoardMode();
			scriptQueue.removeElementAt(0);
			break;
		}
		// 0 and 4 switch the current unit and slide its labels in from offset 14.
		case 0:
		case 4: {
			byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
			currentUnit.active = false;
			currentUnit = board.unitById(id);
			currentUnit.activate(false);
			enterBoardMode();
			bubbleOffset = 14;
			scriptQueue.removeElementAt(0);
			break;
		}
		// 2 takes a count, then that many pairs of unit id and cell; each unit walks a path from
		// buildPath to its cell. The unit whose cell has 1 in its third byte becomes current; with
		// none, the last one does.
		case 2: {
			byte count = Byte.parseByte((String) scriptQueue.elementAt(0));
			scriptQueue.removeElementAt(0);
			int found = 0;
			Unit unit = null;
			for (int i = 0; i < count; i++) {
				byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
				scriptQueue.removeElementAt(0);
				byte[] cell = (byte[]) scriptQueue.elementAt(0);
				unit = board.unitById(id);
				enterBoardMode();
				if (cell[2] == 1) {
					found = 1;
					currentUnit = unit;
					unit.activate(false);
				} else {
					unit.active = false;
				}
				unit.setPath(buildPath(unit, cell[0], cell[1]));
				scriptQueue.removeElementAt(0);
			}
			if (found == 0) {
				currentUnit = unit;
			}
			selectedUnit = null;
			break;
		}
		// 8 runs scripted attacks of 20 damage, unit i on target i; a null target list attacks
		// nothing. The first pair becomes currentUnit and otherUnit, which runScriptStep waits on.
		case 8: {
			byte[] ids = (byte[]) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			byte[] targets = (byte[]) scriptQueue.elementAt(0);
			for (int i = 0; i < ids.length; i++) {
				Unit unit = board.unitById(ids[i]);
				Unit target = null;
				if (targets != null) {
					target = board.unitById(targets[i]);
				}
				if (i == 0) {
					if (currentUnit != null) {
						currentUnit.active = false;
					}
					currentUnit = unit;
					currentUnit.activate(false);
					otherUnit = target;
				}
				unit.attack(false, target, 20);
				if (target != null) {
					unit.facing = GameMap.directionTo((byte) unit.col, (byte) unit.row, (byte) target.col,
							(byte) target.row);
				}
			}
			enterBoardMode();
			scriptQueue.removeElementAt(0);
			break;
		}
		// 14 runs a scripted skill from one unit to another, with the same effect setup as
		// attackTile.
		case 14: {
			resetWipeOffset();
			clearConfirm(true);
			byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
			scriptQueue.removeElementAt(0);
			currentUnit.active = false;
			currentUnit = board.unitById(id);
			byte targetId = Byte.parseByte((String) scriptQueue.elementAt(0));
			otherUnit = board.unitById(targetId);
			otherUnit.activate(false);
			currentUnit.castSkill();
			beginEffect(otherUnit, currentUnit.skillType);
			enterBoardMode();
			scriptQueue.removeElementAt(0);
			break;
		}
		// 15 starts a capture effect on the unit; runScriptStep applies it as applyEffect(-50).
		case 15: {
			resetWipeOffset();
			clearConfirm(true);
			byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
			currentUnit.active = false;
			currentUnit = board.unitById(id);
			currentUnit.activate(false);
			pendingMove = true;
			attackType = 1;
			scriptQueue.removeElementAt(0);
			break;
		}
		// 16 makes the unit die; runScriptStep removes it after the wait.
		case 16: {
			byte id = Byte.parseByte((String) scriptQueue.elementAt(0));
			currentUnit.active = false;
			currentUnit = board.unitById(id);
			currentUnit.activate(false);
			currentUnit.die();
			scriptQueue.removeElementAt(0);
			break;
		}
		case 17:
		case 18:
			enterBoardMode();
			setIntroState(currentCommand);
			break;
		}
		dispatching = false;
		currentCommand = command;
		// frameTick restarts, so the waits in runScriptStep count from this command.
		frameTick = 0;
	}

	private final void setIntroState(byte state) {
		unitIndex = 0;
		screenMode = 4;
		slideOffset = 20;
		waitCounter = 0;
		turnState = state;
		frameTick = 0;
		board.refresh(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);

		selectedUnit = null;
	}

	// plays the current script command until it is finished
	private final void runScriptStep(Graphics graphics) throws Exception {
		// The letterbox bars stay on while the script runs.
		wipeScreen(graphics, 15, true);
		switch (currentCommand) {
		case -110:
			if (!board.scrolling && !currentUnit.busy) {
				processScript();
			}
			break;
		case -109:
			selectedUnit = null;
			if (!board.scrolling) {
				processScript();
			}
			break;
		case -107:
			if (!currentUnit.arrived) {
				processScript();
			}
			break;
		case -106:
			drawScriptMessage(graphics, message);
			break;
		// Moves the camera one step in each axis that has not arrived yet.
		case -105:
			if (startX != endX) {
				board.offsetX += stepX;
				startX -= stepX;
			}
			if (startY != endY) {
				board.offsetY += stepY;
				startY -= stepY;
			}
			if (startX == endX && startY == endY) {
				processScript();
			}
			break;
		// The timer is decremented here and again in the -104 check, so from 20 the units wake and
		// the script moves on during the 11th frame.
		case -98:
			if (waitTimer-- <= 0) {
				for (int i = 0; i < batchIds.length; i++) {
					board.unitById(batchIds[i]).wake();
				}
			}
			// continues with the shared wait below
		case -104:
			if (waitTimer-- <= 0) {
				processScript();
			}
			break;
		case -103:
			if (currentUnit.arrived) {
				processScript();
			}
			break;
		// The pose holds while waitCounter goes from 0 to 20, and the next command starts on the
		// 21st frame.
		case -102:
			if (waitCounter++ >= 20) {
				board.unitById((byte) -9).pose = 1;
				waitCounter = 0;
				processScript();
			}
			break;
		case -101:
			if (waitCounter++ >= 20) {
				board.unitById((byte) -9).pose = 0;
				waitCounter = 0;
				processScript();
			}
			break;
		case -100:
		case -99:
			processScript();
			break;
		case -97:
			if (waitTimer-- <= 0) {
				for (int i = 0; i < batchIds.length; i++) {
					board.unitById(batchIds[i]).highlighted = false;
				}
				processScript();
			}
			break;
		case -2:
			freezeBoard(graphics);
			drawMode = 1;
			break;
		case 2:
			selectedUnit = null;
			if (!currentUnit.moving) {
				processScript();
			}
			break;
		case 6:
			freezeBoard(graphics);
			drawMode = 0;
			break;
		case 7:
			freezeBoard(graphics);
			drawMode = 0;
			break;
		// With a target, both the attack and the target's hurt animation must end; without one,
		// only the attack.
		case 8:
			if (otherUnit != null) {
				if (!currentUnit.attacking && !otherUnit.hurting) {
					processScript();
				}
				break;
			}
			if (!currentUnit.attacking) {
				processScript();
			}
			break;
		// Plays the skill effect as state 14 of updateTurn does, then takes the next command.
		case 14:
			if (board.scrolling) {
				return;
			}
			board.effectMode = true;
			busy = true;
			if (armConfirm(graphics, 0, 40, UiUtil.screenWidth, 140)) {
				busy = true;
				board.paint(graphics);
				if (playEffect(graphics, otherUnit)) {
					board.effectMode = false;
					busy = false;
					currentUnit.endAttack();
					processScript();
				}
				break;
			}
			board.paint(graphics);
			board.effectMode = false;
			break;
		case 15:
			board.effectMode = true;
			busy = true;
			if (armConfirm(graphics, 0, 40, UiUtil.screenWidth, 140)) {
				if (pendingMove) {
					currentUnit.applyEffect((byte) -50);
					pendingMove = false;
				}
				busy = true;
				board.paint(graphics);
				if (animationDone(graphics, currentUnit)) {
					processScript();
					board.effectMode = false;
					busy = false;
				}
				break;
			}
			board.paint(graphics);
			board.effectMode = false;
			break;
		// frameTick also rises at the end of this method, so it grows by 2 a frame: 0, 2, and so
		// on to 16, which passes 15 on the ninth frame. The unit is then removed once it is
		// removable.
		case 16:
			if (frameTick >= 15) {
				if (currentUnit.removable) {
					currentUnit.remove(true);
					processScript();
				}
				break;
			}
			frameTick++;
			break;
		}
		frameTick++;
	}

	/**
	 * Banner picture and text slide up from slideOffset 20 (20, 11, 2, -7), then hold while
	 * waitCounter counts 0 to 10; the frame that finds 10 returns true. Both pictures are centred
	 * using ratTipImage's size.
	 */
	private final boolean drawTip(Graphics graphics, byte type) {
		graphics.drawImage(type == 17 ? ratTipImage : eatTipImage,
				0 + (UiUtil.screenWidth - ratTipImage.getWidth()) / 2,
				81 + (30 - ratTipImage.getHeight()) / 2 - slideOffset, 0);
		drawLabel(graphics, type == 17 ? Text.playerTurn : Text.enemyTurn, 0, 110 - fontHeight + slideOffset,
				(byte) 1, (byte) 2, new int[] { 16777215, 0 });
		if (slideOffset > 0) {
			slideOffset -= 9;
		} else {
			if (waitCounter >= 10) {
				return true;
			}
			waitCounter++;
			slideOffset = 0;
		}
		return false;
	}

	/**
	 * Centres a block charsPerLine cells wide and lifts it one line for each full charsPerLine
	 * characters. Example: 30 characters at 13 per line take 30 / 13 + 1 = 3 lines, drawn from y =
	 * screenHeight - 3 * fontHeight + 15.
	 */
	private final void drawScriptMessage(Graphics graphics, String text) {
		int x = (UiUtil.screenWidth - charsPerLine * cellSize) / 2;
		int y = UiUtil.screenHeight - (text.length() / charsPerLine + 1) * fontHeight + 10;
		graphics.setColor(16776960);
		drawWrappedText(graphics, text, x, y + 5, charsPerLine, 16776960);
	}

	/**
	 * Confirm keys work only once the panel shows its last page (textDone). Then the next line
	 * shows; after the last line the script continues, or outside a script the player turn starts.
	 * Every key also pages the panel.
	 */
	private final void handleDialogKey(int key, int gameAction) throws Exception {
		if ((gameAction == FIRE || key == 7) && textDone) {
			if (textPage < textPageCount - 1) {
				textPage++;
				showDialogLine();
			} else {
				textActive = false;
				if (scriptRunning) {
					processScript();
				} else {
					startPlayerTurn();
				}
			}
		}
		if (dialogPanel != null) {
			dialogPanel.scrollPage(gameAction);
		}
	}

	/**
	 * Waits for the camera, then draws the speaker's icon above the text box and updates textDone
	 * from the panel.
	 */
	private final void drawDialogPanel(Graphics graphics) {
		if (board.scrolling) {
			return;
		}
		int height = fontHeight * 2 + 15;
		drawIcon(graphics, (UiUtil.screenWidth - gridSize / 2 * cellSize) / 2, UiUtil.screenHeight - height + 2 - 60,
				speakerId, true);
		if (dialogPanel != null) {
			dialogPanel.paint(graphics);
			textDone = dialogPanel.isLastPage();
		}
	}

	/**
	 * Starts dialog mode (screen mode 3) at page 0 and parses the first line.
	 */
	private void startTextDialog(String[] lines) {
		selectedUnit = null;
		screenMode = 3;
		textPage = 0;
		textLines = lines;
		textDone = false;
		textPageCount = (byte) textLines.length;
		textActive = true;
		needsParse = true;

		showDialogLine();
	}

	// a dialog line starts with the speaker's id followed by a colon
	private final void showDialogLine() {
		// Example: "3:Hello" activates unit 3, stores "Hello" back into textLines and builds a
		// two-line panel for it. A line without a colon leaves the previous panel in place.
		try {
			if (textLines[textPage].indexOf(":") != -1) {
				needsParse = true;
			} else {
				needsParse = false;
			}
			if (needsParse) {
				needsParse = false;
				String line = textLines[textPage];
				int headerEnd = line.indexOf(":");
				speakerId = Byte.parseByte(line.substring(0, headerEnd));
				if (currentUnit != null)
					currentUnit.active = false;
				currentUnit = board.unitById(speakerId);
				currentUnit.activate(false);
				textLines[textPage] = textLines[textPage].substring(textLines[textPage].indexOf(":") + 1);

				String text = textLines[textPage];

				dialogPanel = new TextPager(text, 10, UiUtil.screenHeight - (fontHeight * 2) - 22, 156, fontHeight, 2,
						UiUtil.defaultFont);
				dialogPanel.setAlignment((byte) 0, 16777215, 0, 0);
				// every line waits until drawDialogPanel has shown it, after the camera arrives
				textDone = false;
			}
		} catch (Exception ex) {
			System.out.println(textLines[textPage]);
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a unit type to a cell of iconSprite; -20 and -21 draw nothing, and unlisted types share
	 * the cell used for -9.
	 */
	private final void drawIcon(Graphics graphics, int x, int y, int iconType, boolean flag) {
		switch (iconType) {
		case -23:
		case -18:
		case -17:
		case -12:
			iconSprite.drawCell(graphics, x, y, 1, 5);
			return;
		case -22:
			iconSprite.drawCell(graphics, x, y, 1, 2);
			return;
		case -20:
		case -21:
			return;
		case -19:
			iconSprite.drawCell(graphics, x, y, 2, 1);
			return;
		case -11:
		case -13:
		case -16:
		case -15:
		case -10:
			iconSprite.drawCell(graphics, x, y, 2, 2);
			return;
		case -14:
			iconSprite.drawCell(graphics, x, y, 2, 5);
			return;
		case -9:
			iconSprite.drawCell(graphics, x, y, 1, 1);
			return;
		case -8:
			iconSprite.drawCell(graphics, x, y, 2, 3);
			return;
		case -7:
			iconSprite.drawCell(graphics, x, y, 2, 4);
			return;
		case -5:
			iconSprite.drawCell(graphics, x, y, 1, 3);
			return;
		case -6:
			iconSprite.drawCell(graphics, x, y, 1, 4);
			return;
		}
		iconSprite.drawCell(graphics, x, y, 1, 1);
	}

	/**
	 * Game loop: each frame bumps UiUtil.counter, asks for a repaint, runs a load step while
	 * gameState is 1 and sleeps frameDelay ms. The body holds this object's lock; exceptions are
	 * printed and the loop goes on.
	 */
	public void run() {
		while (running) {
			synchronized (this) {
				try {
					UiUtil.counter++;
					repaint();
					switch (gameState) {
					case 1:
						runLoadStep();
						break;
					}
					Thread.sleep(frameDelay);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Once running is false the loop ends and the app closes.
		Main.main.destroyApp(true);
	}

	/**
	 * Screen mode 14 resumes the script on the next game frame.
	 */
	public void beginBattle() {
		gameState = 2;
		screenMode = 14;

		clearConfirm(false);
	}

	/**
	 * Called after a plan load; it opens the plan's story text or starts the battle at once.
	 */
	public void openPostBattle() {
		keyLatch = false;
		openPlanMenu();
		clearConfirm(false);
	}

	/**
	 * Plans 0, 3, 6 and 8 have a story text shown in gameState 4; any other plan sets keyLatch and
	 * begins the battle.
	 */
	private final void openPlanMenu() {
		String[] planStrings = null;
		switch (plan) {
		case 0:
			planStrings = Text.storyPlan0;
			break;
		case 3:
			planStrings = Text.storyPlan3;
			break;
		case 6:
			planStrings = Text.storyPlan6;
			break;
		case 8:
			planStrings = Text.storyPlan8;
			break;
		default:
			keyLatch = true;
			beginBattle();
			return;
		}

		int lineHeight = UiUtil.defaultFont.getHeight();

		menuPanel = new TextPager(planStrings, 10, 10, UiUtil.screenWidth - 30, lineHeight,
				(UiUtil.screenHeight - 10) / lineHeight, UiUtil.defaultFont);
		menuPanel.centerX();
		menuPanel.centerY();
		gameState = 4;
	}

	/**
	 * Loads a plan into a reused GameMap. It resets the board, reads the map and data files chosen
	 * by stageIds and stageTypes, refreshes the whole screen, turns effects off, queues the script
	 * and focuses the camera on each plan's start cell. reentry is passed to loadData when a save
	 * is continued.
	 */
	public void loadPlan(boolean reentry) throws Exception {
		dispatching = false;
		if (board == null)
			board = new GameMap(this);

		board.reset();

		board.setStage(plan);
		board.loadMap(this, "/res/" + stageIds[plan] + ".mpd");
		board.loadData("/res/" + stageIds[plan] + ".bin", stageTypes[plan], reentry);

		board.refresh(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		busy = false;
		board.effectMode = false;

		board.overlay = false;
		paused = false;

		loadScript(plan);

		switch (plan) {
		case 0:
			board.focus((byte) 6, (byte) 34, true);
			break;
		case 1:
			board.focus((byte) 1, (byte) 27, true);
			break;
		case 4:
			board.focus((byte) 8, (byte) 26, true);
			break;
		case 5:
			board.focus((byte) 7, (byte) 25, true);
			break;
		case 6:
			board.focus((byte) 0, (byte) 27, true);
			break;
		default:
			board.focus((byte) 2, (byte) 6, true);
		}

		// Plan 2 starts with the first ally facing 1.
		if (plan == 2) {
			((Unit) board.allies.elementAt(0)).facing = 1;
		}
	}

	/**
	 * Writes record "0", which enables Continue, and the plan number, then asks each ally to save
	 * its state. Errors are printed, not thrown.
	 */
	public void saveRecord() {
		try {
			RecordStoreHelper store = new RecordStoreHelper();
			store.open("rms");
			try {
				store.put("record", "0");
				unlocked = true;
				store.put("plan", "" + plan);
			} finally {
				store.close();
			}
			if (board != null) {
				for (int i = 0; i < board.allies.size(); i++) {
					((Unit) board.allies.elementAt(i)).saveState();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the saved plan number, 0 if absent.
	 */
	public void loadRecord() {
		try {
			RecordStoreHelper store = new RecordStoreHelper();
			store.open("rms");
			try {
				plan = (byte) store.getInt("plan", 0);
			} finally {
				store.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Image numberImage;

	public static TileImage deadSprite;

	/**
	 * Loads the art used by the menus, the board and the effects during startup loading. loadImage
	 * leaves null on failure, while Image.createImage throws and stops the load step.
	 */
	public void loadAssets() throws Exception {
		numberImage = GameScreen.loadImage("/res/nums.png");
		deadSprite = new TileImage("/res/dead.png", 15, 34);
		buttonSprite = new TileImage("/res/button.png", 17, 14);
		shadowImage = GameScreen.loadImage("/res/shadow.png");
		lightEffect = new Animation("/res/light.dat", "/res/light.png");
		magicEffect = new Animation("/res/magic.dat", "/res/magic.png");
		fireEffect = new Animation("/res/fire.dat", "/res/fire.png");
		diaoEffect = new Animation("/res/diao.dat", "/res/diao.png");
		diaoEffect.setAction(0);
		pandaEffect = new Animation("/res/panda.dat", "/res/panda.png");
		ratTipImage = Image.createImage(
				"/res/rat_tip.png");
		eatTipImage = Image.createImage("/res/eat_tip.png");
		arrowSprite = new TileImage("/res/jiantou.png", 18, 18);
		sleepSprite = new TileImage("/res/sleep.png", 17, 20);
		puzzleSprite = new TileImage("/res/puzzle.png", 40, 40);
		trapSprite = new TileImage("/res/trap.png", 22, 12);
		cornerLight = GameScreen.loadImage("/res/corner1.png");
		cornerDark = GameScreen.loadImage("/res/corner2.png");
		iconSprite = new TileImage("/res/icon1.png", 67, 58);
		backdrop = GameScreen.loadImage("/res/rect.png");
		choiceImage = GameScreen.loadImage("/res/choice.png");
		pointImage = GameScreen.loadImage("/res/point1.png");
	}

	/**
	 * Enters a menu state with the labels sliding in: bubbleOffset 24 drops to 14, then 4, then 0
	 * over the next frames.
	 */
	private final void setNextAction(byte state) {
		bubbleOffset = 24;
		turnState = state;
		selectedUnit = null;
	}

	/**
	 * Draws the soft-key buttons in the bottom corners; only whether each label is null matters.
	 */
	private void drawSoftKeys(Graphics graphics, String left, String right) {

		if (left != null) {
			buttonSprite.drawCell(graphics, 7, 200, 1, 1);
		}

		if (right != null) {
			buttonSprite.drawCell(graphics, 152, 200, 1, 2);
		}

	}

	/**
	 * Draws labels above, left of, right of and below the unit, each pushed toward it by
	 * bubbleOffset, so they slide outward as the offset drops.
	 */
	public void drawUnitLabels(Graphics graphics, Unit attacker, String[] labels) {
		int drawX = attacker.pixelX + board.offsetX;
		int drawY = attacker.pixelY + board.offsetY - attacker.lift;
		if (labels[0] != null)
			drawText(graphics, drawX - (UiUtil.defaultFont.stringWidth(labels[0]) >> 1),
					drawY - 25 - fontHeight + bubbleOffset, labels[0]);

		if (labels[1] != null)
			drawText(graphics, drawX - 10 - (UiUtil.defaultFont.stringWidth(labels[1])) + bubbleOffset,
					drawY - 10 - (fontHeight >> 1), labels[1]);

		if (labels[2] != null)
			drawText(graphics, drawX + 8 - bubbleOffset, drawY - 10 - (fontHeight >> 1), labels[2]);

		if (labels[3] != null)
			drawText(graphics, drawX - (UiUtil.defaultFont.stringWidth(labels[3]) >> 1), drawY + 1 - bubbleOffset,
					labels[3]);

		if (bubbleOffset > 4)
			bubbleOffset -= 10;
		else
			bubbleOffset = 0;
	}

	public void drawText(Graphics graphics, int labelX, int labelY, String text) {
		drawOutlinedText(graphics, text, labelX, labelY, 16776960, 0);
	}

	/**
	 * Unselected panels get four nested outlines and a fill; selected ones get only corners.
	 * Corners come from cornerLight or cornerDark, mirrored or rotated per corner. Returns true.
	 */
	public final static boolean drawPanel(Graphics graphics, int x, int y, int w, int h, boolean selected,
			boolean[] corners) {
		Image image = (selected) ? (cornerLight) : (cornerDark);
		int cellW = image.getWidth();

		if (!selected) {
			graphics.setColor(2920705);
			graphics.drawRect(x + 1, y + 1, w - 3, h - 3);

			graphics.setColor(15728485);
			graphics.drawRect(x + 2, y + 2, w - 5, h - 5);

			graphics.setColor(12244787);
			graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
			graphics.drawRect(x + 4, y + 4, w - 9, h - 9);

			graphics.setColor(1996488704);
			graphics.fillRect(x + 5, y + 5, w - 11, h - 11);

			graphics.setColor(9873722);
			graphics.drawRect(x + 5, y + 5, w - 11, h - 11);
		}

		if (corners[0]) {
			UiUtil.drawTransformed(graphics, image, x, y, Sprite.TRANS_MIRROR_ROT180);
		}

		if (corners[1]) {
			UiUtil.drawTransformed(graphics, image, x + w - cellW, y, Sprite.TRANS_ROT180);
		}

		if (corners[2]) {
			graphics.drawImage(image, x, y + h - cellW, 0);
		}

		if (corners[3]) {
			UiUtil.drawTransformed(graphics, image, x + w - cellW, y + h - cellW, Sprite.TRANS_MIRROR);
		}

		return true;
	}

	/**
	 * Withdraws the confirm; the next armConfirm during paint restores it.
	 */
	public void clearConfirm(boolean flag) {
		confirmReady = false;
	}

	/**
	 * Marks the confirm as ready and returns true for any area passed.
	 */
	public static final boolean armConfirm(Graphics graphics, int x, int y, int width, int height) {
		confirmReady = true;
		return true;
	}

	/**
	 * Centres the text on the screen width measured with the default font, then draws it with the
	 * bitmap font (0 and 1) or outlined (2). Returns the x used.
	 */
	private final int drawLabel(Graphics graphics, String text, int x, int y, byte align, byte font, int[] colors) {
		int textX = (UiUtil.screenWidth - UiUtil.defaultFont.stringWidth(text)) >> 1;
		switch (font) {
		case 0:
			graphics.setColor(colors[0]);
			dialogFont.drawString(graphics, text, textX, y, 0);
			break;
		case 1:
			drawFontText(graphics, text, textX, y, colors[0], true);
			break;
		case 2:
			drawOutlinedText(graphics, text, textX, y, colors[0], colors[1]);
			break;
		}
		return textX;
	}

	/**
	 * Outline: eight copies in outlineColor at one-pixel offsets, then the text on top. Platform 2
	 * draws the text alone.
	 */
	public final static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color,
			int outlineColor) {
		if (GameScreen.platformType == 2) {
			graphics.setColor(color);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);

		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);

		graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws with the bitmap dialog font, whatever the current colour.
	 */
	public final static void drawFontText(Graphics graphics, String text, int startX, int startY, int color, boolean size) {
		dialogFont.drawString(graphics, text, startX, startY, 0);
	}

	/**
	 * Splits by character count, not pixel width: lineWidth 13 turns 30 characters into lines of
	 * 13, 13 and 4, each fontHeight lower.
	 */
	public void drawWrappedText(Graphics graphics, String text, int startX, int startY, byte lineWidth, int color) {
		int x = startX;
		int y = startY;
		graphics.setColor(color);
		String remaining = text;
		String line = null;
		while (remaining.length() > lineWidth) {
			line = remaining.substring(0, lineWidth);
			drawOutlinedText(graphics, line, x, y, color, 0);
			y += fontHeight;
			remaining = remaining.substring(lineWidth);
		}
		if (remaining.length() > 0) {
			drawOutlinedText(graphics, remaining, x, y, color, 0);
		}
	}

	// each digit is cut out of a strip of 7 pixel wide glyphs
	public final static void drawNumber(Graphics graphics, String number, int left, int top, int gap) {
		if (number.startsWith("-"))
			return;
		int drawX = left;
		int end = 1;
		int len = number.length();

		if (number.equals("0")) {
			graphics.setClip(left, top, 7, 10);
			graphics.drawImage(numberImage, left, top, 0);
		} else {
			// For each digit the clip is a 7 x 10 window at drawX, and the strip is drawn 7 *
			// digit pixels further left so that the digit's glyph fills the window; drawX then
			// moves on by gap + 6. Example: "42" at left 10 with gap 1 draws 4 with the strip at
			// -18, then 2 at x 17 with the strip at 3.
			for (int i = 0; i < len; i++) {
				int digit = Integer.parseInt(number.substring(i, end));
				int imageX = drawX - 7 * digit;
				graphics.setClip(imageX + 7 * digit, top, 7, 10);
				graphics.drawImage(numberImage, imageX, top, 0);
				end++;
				drawX += gap + 7 - 1;
			}
		}
		// The clip goes back to the full screen for later drawing.
		graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
	}

	public final static void drawPanelAt(Graphics graphics, int x, int y, int width, int height) {
		drawPanel(graphics, x, y, width, height, false, new boolean[] { true, true, true, true });
	}

	/**
	 * Opens the store, writes one key and closes the store even when the write fails; failures are
	 * printed.
	 */
	public static final void saveRecordString(String store, String key, String value) {
		try {
			RecordStoreHelper rms = new RecordStoreHelper();
			rms.open(store);
			try {
				rms.put(key, value);
			} finally {
				rms.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads one key; null when the key is missing or the store fails.
	 */
	public static final String loadRecordString(String store, String key) {
		String value = null;
		try {
			RecordStoreHelper storage = new RecordStoreHelper();
			storage.open(store);
			try {
				value = storage.get(key);
			} finally {
				storage.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Picks the state after a load: modes 0 and 5 open the main menu, 2 and 4 the plan text or
	 * battle, 6 the press-key cover.
	 */
	private final void afterLoad() {
		switch (loadMode) {
		case 0:
		case 5:
			gameState = 3;
			break;
		case 2:
			openPostBattle();
			return;
		case 3:
			return;
		case 4:
			openPostBattle();
			return;
		case 6:
			gameState = 13;
			return;
		}
	}

	/**
	 * Set by startLoading and read by runLoadStep and afterLoad.
	 */
	private static byte loadMode;

	/**
	 * Flips the global sound flag; the settings page reads it.
	 */
	public final static void toggleSound() {
		try {
			Sound.disabled = !Sound.disabled;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
