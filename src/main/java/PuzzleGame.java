/*
 * A tile-clearing puzzle game: the player moves a cursor over a grid, and pressing select on a
 * group of two or more touching cells of the same kind removes them, scores points and lets the
 * remaining cells fall down and slide left. start launches a game thread whose run method first
 * performs a once-per-day authentication POST, then loads resources and loops on the state field
 * through title, play and high-score screens. A repeating timer polls the keypad and sets one-shot
 * pressed flags; the game thread reads them and resets them with clearKeys, so these flags are the
 * state the two threads share. Persistent values sit at fixed scratchpad byte offsets: a load
 * counter at 0, a data version at 4, the three level high scores at 8, 12 and 16, the chosen tile
 * variant per level at 88 + level * 4, and the authentication date at the slot offset. Tile images
 * are built by copying packed image data from a resource into the scratchpad and loading them back
 * as media images.
 */
import com.nttdocomo.io.ConnectionException;
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;

/**
 * The game canvas; the Runnable side is the game thread and the TimerListener side is the key
 * polling.
 */
public final class PuzzleGame extends Canvas implements Runnable, TimerListener {
	IApplication	app			= null;		//? IApplicationクラスの参照値
	Canvas			parentCanvas= null;		//? 親アプリケーションのCanvasクラスの参照値
	
	/**
	 * Scratchpad offset of the 4-byte authentication date; requestStage sets it, and isCachedToday
	 * and parseResponse read and write at it.
	 */
	int slot;
	
	
    String sourceUrl		= null;	//? JADで指定されたパス
    String baseUrl			= null;	//? URLからスキーム名以降の不要な部分を削った識別子
    String mcifUrl			= null;	//? 送信先MCIFのURL
    String postUrl; 					//? Postメソッド時のアクセス先
    String postBody;					//? Postメソッド時のPostBody
    int responseLength		= 0;		//? 受信データ長
    byte [] responseData	= null;		//? 受信ｴﾘｱ
    boolean requestFailed	= false;	//? 通信異常時フラグ
	
    
	/**
	 * Index 0 is the scratchpad URL prefix, and callers append a byte offset to it, so
	 * readStoredInt(8) opens the prefix followed by 8; index 1 is passed to setSoftLabel on the
	 * menu screens.
	 */
	private static String[]		storeUrls		= {
					"scratchpad:///0;pos=",
					"",
	};

	private IApplication	appHost;
	/**
	 * 0 shows the title, 1 plays a level and 3 shows the high-score screen; any other value
	 * (showTitle returns 4) leaves the main loop in run.
	 */
	private int				state;

	/**
	 * One best score per level 0 to 2, mirrored at scratchpad offsets 8, 12 and 16.
	 */
	private int[]			scores;
	private int				score;
	/**
	 * Score before the most recent removal; undo copies it back into score.
	 */
	private int				prevScore;

	private int				colorBackground;
	private int				colorForeground;
	private int				colorRed;
	private int				colorBlack;

	/**
	 * Pixel origin of the grid; playLevel centres it, with boardY starting below the score line
	 * drawn by drawBoard.
	 */
	private int				boardX;
	private int				boardY;
	private int				cursorCol;
	private int				cursorRow;
	private int				cellWidth;
	private int				cellHeight;
	/**
	 * Difficulty chosen on the title, 0 to 2; it selects the grid size, the high-score slot and
	 * the stored tile variant.
	 */
	private int				level;

	private int				screenWidth;
	private int				screenHeight;

	private int				cols;
	private int				rows;

	private int[]			groupCols;
	private int[]			groupRows;
	private int				groupSize;

	/**
	 * Cell encoding: -1 is empty; 0 up to tiles.length / 2 - 1 is a tile kind; adding 256 marks a
	 * member of the highlighted group for one frame; 0x10000 marks a cell being removed.
	 */
	private int[][]			cells;
	/**
	 * Board as it was before the last removal, restored by the undo key.
	 */
	private int[][]			undoCells;
	/**
	 * Board as first dealt, restored by the "restart" choices.
	 */
	private int[][]			savedCells;

	/**
	 * Level and variant whose images are loaded now; loadStage skips reloading when both match,
	 * and -1 forces the first load.
	 */
	private int				loadedLevel;
	private int				loadedVariant;

	/**
	 * The first half holds the plain tile images and the second half the highlighted versions,
	 * picked by adding tiles.length / 2 to the kind.
	 */
	private Image[]			tiles;
	private Image			bonusTile;
	private Image			cursorImage;

	private Font			smallFont;
	private Font			font;
	private Font			footerFont;
	private Font			dialogFont		= Font.getFont(1895825920);

	/**
	 * Tile variant names for pickOption; the chosen index is the variant number passed to
	 * loadStage and stored at 88 + level * 4.
	 */
	private String[]		menuItems		= {
/*00*/ "タイル",
/*01*/ "玉",
/*02*/ "ボンバーマン１",
/*03*/ "ボンバーマン２",
/*04*/ "数字",
/*05*/ "図形",
/*06*/ "ウェッビー",
	};

	private Graphics		gfx;
	private Timer			timer;

	/**
	 * Set only on the press edge by timerExpired on the timer thread and reset by clearKeys on the
	 * game thread, so one press is seen once.
	 */
	private boolean			actionPressed;
	private boolean			menuPressed;
	private boolean			upPressed;
	private boolean			downPressed;
	private boolean			leftPressed;
	private boolean			rightPressed;
	private boolean			firePressed;
	private boolean			quitRequested;
	private boolean			levelFinished;
	private boolean			undoAllowed;

	private Thread			gameThread;
	/**
	 * Keypad bitmask from the previous timer tick, used to detect newly pressed keys.
	 */
	private int				lastKeys;


	/**
	 * Sets up the connection fields, keeps the host for terminate, and starts the game thread that
	 * runs run.
	 */
	public final void start(IApplication appHost) {

		//? IApplicationクラスの参照値の取得
		init(IApplication.getCurrentApp(), this);

		this.appHost	= appHost;

		gameThread		= new Thread(this);
		gameThread.start();

	}


	/**
	 * Game thread body: authentication, timer, resources, then the state loop; when the loop ends,
	 * or anything is thrown, it stops and terminates the application.
	 */
	public final void run() {
        String info[] = null;
		
		try {
			init(IApplication.getCurrentApp(), this);
			// requestStage returns true when today's authentication is already recorded; otherwise
			// it has just posted, and fetchStatus parses that reply, with null meaning the request
			// failed.
			if (! requestStage("1.2.0", 20476)) {
				if ((info=fetchStatus()) == null) {
	                showDialog("通信に失敗しました。ｱﾌﾟﾘを終了します。", 2);
	                quit();
                }
            }
			if (info != null) {
				Integer.parseInt(info[2]);
			}
			initTimer();
			loadResources();

			// Each pass waits 30 ms and then runs one screen until it hands back the next state.
			do {
				pause(30);
				if (this.state == 0) {
					clearKeys();
					// showTitle returns 1 with level set to 0, 1 or 2, 3 for high scores, or 4
					// when the menu key is pressed.
					this.state = showTitle();
				} else if (this.state == 1) {
					playLevel();
				} else  if (this.state == 3) {
					showRegister();
					// After the high-score screen the loop goes back to the title.
					this.state = 0;
				} else {
					break;
				}
			} while (! quitRequested);

			timer.stop();
			gameThread	= null;
			appHost.terminate();
		} catch (Exception exc) {
			Dialog		dialog	= new Dialog(2, "Error");
			dialog.setFont(dialogFont);
			dialog.setText(exc.toString());
			dialog.show();
			appHost.terminate();
		} catch (Error err) {
			Dialog		dialog	= new Dialog(2, "Error");
			dialog.setFont(dialogFont);
			dialog.setText(err.toString());
			dialog.show();
			appHost.terminate();
		}
	}


	/**
	 * Starts a 20 ms repeating timer whose ticks call timerExpired; it must run before any screen
	 * waits on the pressed flags, or those screens would never see a key.
	 */
	public final void initTimer() {
		timer	= new Timer();
		timer.setTime(20);
		timer.setListener(this);
		timer.setRepeat(true);
		timer.start();
	}


	/**
	 * Loads the shared fonts, colours, counters, high scores and cursor image, and sets state to 0
	 * so the main loop starts at the title.
	 */
	private void loadResources()
	throws Exception, Error {
		int				value;

		// Runs first because checkDataVersion may write the version and download high scores,
		// which must be in place before offsets 8 to 16 are read below.
		checkDataVersion(readStoredInt(4));
		System.gc();
		gfx				= getGraphics();
		colorBackground	= Graphics.getColorOfRGB(0x00, 0x92, 0x00);
		colorForeground	= Graphics.getColorOfRGB(0xff, 0xff, 0xff);
		colorBlack		= Graphics.getColorOfRGB(0x00, 0x00, 0x00);
		colorRed		= Graphics.getColorOfRGB(0xe4, 0x24, 0x14);

		smallFont		= Font.getFont(1879048704);
		footerFont		= Font.getFont(1879048704);
		font			= Font.getFont(1879048704);

        // Counter at offset 0 is incremented and written back on every start.
        value = readStoredInt(0);
        value++;
		writeStoredInt(0, value);

		scores			= new int[3];
		scores[0]		= readStoredInt(8);
		scores[1]		= readStoredInt(12);
		scores[2]		= readStoredInt(16);

		screenWidth		= getWidth();
		screenHeight	= getHeight();

		// -1 does not match any real level or variant, so the first playLevel forces loadStage to
		// load images.
		loadedVariant	= -1;
		loadedLevel		= -1;

		MediaImage		image;

		image			= MediaManager.getImage("resource:///cursor.gif");
		image.use();
		cursorImage		= image.getImage();

		state			= 0;

		System.gc();
	}


	/**
	 * Sleeps only on the game thread; calls from any other thread return at once.
	 */
	private void pause(int delay) {
		Thread			thread;

		thread			= Thread.currentThread();

		// ゲームスレッド以外からの呼び出しでは待たない
		if (thread == gameThread) {
			try {
				Thread.sleep(delay);
			} catch (Exception exc) {
			}
		}
	}


	/**
	 * Redraws the whole screen inside a lock/unlock pair: the background, every non-empty cell,
	 * the optional cursor and the score line above the grid.
	 */
	private void drawBoard(boolean cursor) {
		gfx.lock();
		gfx.setColor(colorBackground);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				int tile = cells[j][i];
				if (tile != -1) {
					// The removal bit is tested first, then the highlight bit, and only plain
					// kinds index tiles directly.
					if ((tile & 0xf0000) != 0) {
						gfx.drawImage(bonusTile, boardX + i * cellWidth, boardY + j * cellHeight);
					} else if ((tile & 0x0ff00) != 0) {
						// A highlighted cell holds kind + 256; with 10 images a value of 259 gives
						// 259 & 0xff = 3, plus 5, so image 8 is drawn.
						tile = (tile & 0xff) + tiles.length / 2;
						gfx.drawImage(tiles[tile], boardX + i * cellWidth, boardY + j * cellHeight);
					} else {
						gfx.drawImage(tiles[tile], boardX + i * cellWidth, boardY + j * cellHeight);
					}
				}
			}
		}
		if (cursor) {
			// Places the cursor image's top-left corner at the cell centre: with cellWidth 20 and
			// column 3, x = boardX + 7 * 10 = boardX + 70, the middle of the cell spanning 60 to
			// 80.
			gfx.drawImage(cursorImage, boardX + (2 * cursorCol + 1) * (cellWidth / 2), boardY + (2 * cursorRow + 1) * (cellHeight / 2));
		}
		gfx.setColor(colorForeground);
		gfx.setFont(smallFont);
		// Label and value share a baseline one pixel above the descent line just over the grid;
		// the value is right-aligned 8 pixels from the edge.
		gfx.drawString("Score", 0, boardY - smallFont.getDescent() - 1);
		String text = String.valueOf(score);
		gfx.drawString(text, screenWidth - smallFont.stringWidth(text) - 8, boardY - smallFont.getDescent() - 1);
		gfx.unlock(true);
	}


	/**
	 * Plays one game at the current level: resets the score and flags, loads images, deals a
	 * random board, then loops drawing and handling input until the level ends or quit is asked.
	 */
	private void playLevel()
	throws Exception, Error {
		boardX = 0;
		groupSize = 0;
		score = 0;
		prevScore = 0;
		cursorRow = 0;
		cursorCol = 0;
		boardY = smallFont.getHeight();
		levelFinished = false;
		quitRequested = false;
		undoAllowed = true;
		// The variant for each level is stored at 88 + level * 4, so level 2 reads offset 96; if
		// images cannot be loaded the game returns to the title.
		if (! loadStage(readStoredInt(88 + level * 4), level)) {
			state = 0;
			return;
		}
		// Centres the grid: with screen width 240, 10 columns of 20 px, boardX = 0 + (240 - 0 -
		// 200) / 2 = 20; with font height 12, screen height 240 and 8 rows of 20 px, boardY = 12 +
		// (240 - 12 - 160) / 2 = 46.
		if (level == 0) {
			cols = 7;
			rows = 6;
			boardX += (screenWidth - boardX - cols * cellWidth) / 2;
			boardY += (screenHeight - boardY - rows * cellHeight) / 2;
		} else if (level == 1) {
			cols = 10;
			rows = 8;
			boardX += (screenWidth - boardX - cols * cellWidth) / 2;
			boardY += (screenHeight - boardY - rows * cellHeight) / 2;
		} else if (level == 2) {
			cols = 12;
			rows = 10;
			boardX += (screenWidth - boardX - cols * cellWidth) / 2;
			boardY += (screenHeight - boardY - rows * cellHeight) / 2;
		}
		cells      = new int[rows][cols];
		undoCells  = new int[rows][cols];
		savedCells = new int[rows][cols];
		// Sized for the whole board because one group can hold every cell.
		groupCols  = new int[cols * rows];
		groupRows  = new int[cols * rows];
		Random		random = new Random();
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				int[]		cellRow		= cells[j];
				int[]		undoRow		= undoCells[j];
				int[]		savedRow	= savedCells[j];
				int			value;

				value			= random.nextInt();

				// Keeps 0 to 7 and scales it to a kind; with 10 images (5 kinds), 0..7 * 5 / 8
				// gives 0, 0, 1, 1, 2, 3, 3, 4.
				value			= value & 0x07;
				value			= value * (tiles.length / 2) / 8;

				// The same value goes into the live, undo and saved boards, so undo and restart
				// both start from the dealt board.
				savedRow[i]		= value;
				undoRow[i]		= value;
				cellRow[i]		= value;
			}
		}
		setSoftLabel(0, "Undo");
		setSoftLabel(1, "Menu");
		clearKeys();
		do {
			System.gc();
			groupSize = 0;
			// The group under the cursor is rebuilt on every frame, because the cursor or board
			// may have changed since the last one.
			if (cells[cursorRow][cursorCol] != -1) {
				markGroup(cursorCol, cursorRow, cells[cursorRow][cursorCol]);
			}
			if (groupSize > 1) {
				// Members get 256 added only for this draw and lose it right after, so markGroup
				// and hasNoMatches compare plain kinds.
				for (int i = 0; i < groupSize; i++) {
					if (cells[groupRows[i]][groupCols[i]] < 256) {
						cells[groupRows[i]][groupCols[i]] += 256;
					}
				}
				drawBoard(true);
				for (int i = 0; i < cols; i++) {
					for (int j = 0; j < rows; j++) {
						if (cells[j][i] >= 256) {
							cells[j][i] -= 256;
						}
					}
				}
			} else {
				groupSize = 0;
				drawBoard(true);
			}
			// handleInput relies on groupSize from this pass to decide whether select removes
			// anything.
			pause(30);
			handleInput();
		} while (! levelFinished && ! quitRequested);
		// Drops the board arrays so their memory can be reclaimed before the next screen.
		cells = null;
		undoCells = null;
		savedCells = null;
		groupCols = null;
		groupRows = null;
		System.gc();
	}


	/**
	 * Handles at most one key per call, in the order select, up, down, left, right, undo, menu,
	 * then resets all flags.
	 */
	private void handleInput()
	throws Exception, Error {
		if (firePressed) {
			// Select does nothing on an empty cell or a single cell; otherwise the board is saved
			// for undo before removal, fall and the end-of-game check.
			if (cells[cursorRow][cursorCol] == -1 || groupSize <= 1) {
			} else {
				copyCells(undoCells, cells);
				removeGroup();
				applyGravity();
				showResult();
			}
		} else if (upPressed) {
			// The cursor stops at the edges instead of wrapping.
			if (cursorRow != 0) {
				cursorRow--;
			}
		} else if (downPressed) {
			if (cursorRow != rows - 1) {
				cursorRow++;
			}
		} else if (leftPressed) {
			if (cursorCol != 0) {
				cursorCol--;
			}
		} else if (rightPressed) {
			if (cursorCol != cols - 1) {
				cursorCol++;
			}
		} else if (actionPressed) {
			// Only one step can be undone: undoCells holds the board before the last removal, so a
			// second undo restores the same board again.
			if (undoAllowed) {
				copyCells(cells, undoCells);
				score = prevScore;
			}
		} else if (menuPressed) {
			showPauseMenu();
		}
		clearKeys();
	}


	/**
	 * Recursive flood fill: adds each in-bounds, not-yet-listed cell whose value equals tile to
	 * groupCols/groupRows, then visits its up, down, left and right neighbours. The duplicate
	 * check is a linear scan of the list, and recursion depth grows with the group size.
	 */
	private void markGroup(int col, int row, int tile) {
		if ((col < 0) || (col > cols - 1)) {
			return;
		}
		if ((row < 0) || (row > rows - 1)) {
			return;
		}
		if (cells[row][col] == tile) {
			for (int i = 0; i < groupSize; i++) {
				if ((groupCols[i] == col) && (groupRows[i] == row)) {
					return;
				}
			}
			groupCols[groupSize] = col;
			groupRows[groupSize] = row;
			groupSize++;
			markGroup(col,     row - 1, tile);
			markGroup(col,     row + 1, tile);
			markGroup(col - 1, row,     tile);
			markGroup(col + 1, row,     tile);
		}
	}


	/**
	 * Shows the group as removal tiles for 30 ms, empties the cells, then scores (n - 1)^2 * 10,
	 * so a group of 2 gives 10 and a group of 4 gives 90.
	 */
	private void removeGroup() {
		if (groupSize <= 1) {
			groupSize = 0;
			return;
		}
		for (int i = 0; i < groupSize; i++) {
			cells[groupRows[i]][groupCols[i]] = 0x10000;
		}
		drawBoard(false);
		pause(30);
		for (int i = 0; i < groupSize; i++) {
			cells[groupRows[i]][groupCols[i]] = -1;
		}
		prevScore = score;
		score += (groupSize - 1) * (groupSize - 1) * 10;
	}


	/**
	 * First phase: tiles drop into empty cells below them, redrawing after each pass until a pass
	 * moves nothing; because each column is scanned top to bottom, one pass can carry a tile
	 * several rows down.
	 */
	private void applyGravity() {
		int		count	= 1;
		while (count != 0) {
			count = 0;
			for (int i = 0; i < cols; i++) {
				for (int j = 0; j < rows - 1; j++) {
					if ((cells[j][i] != -1) && (cells[j + 1][i] == -1)) {
						cells[j + 1][i] = cells[j][i];
						cells[j][i] = -1;
						count++;
					}
				}
			}
			drawBoard(false);
			pause(30);
		}
		// Second phase: after the fall, an empty bottom cell means an empty column, so the column
		// to its right is shifted left, repeating with a redraw until nothing moves.
		count = 1;
		while (count != 0) {
			count = 0;
			for (int i = 0; i < cols - 1; i++) {
				if ((cells[rows - 1][i] == -1) && (cells[rows - 1][i + 1] != -1)) {
					for (int j = 0; j < rows; j++) {
						cells[j][i] = cells[j][i + 1];
						cells[j][i + 1] = -1;
					}
					count++;
				}
			}
			drawBoard(false);
			pause(30);
		}
	}


	/**
	 * Called after each removal: detects a cleared board or no moves left, records a new high
	 * score, and offers new game, restart, high scores or title.
	 */
	private void showResult()
	throws Exception, Error {
		int			choice;
		String[]	perfectArray	= {
/*00*/ "パーフェクト",
		};
		String[]	stuckArray		= {
/*00*/ "手詰まり",
		};
		String[]	reason			= null;
		String[]	newHighScore	= {
/*00*/ "",
/*01*/ "ハイスコア！",
		};
		String[]	choiceMenu		= {
/*00*/ "新規",
/*01*/ "やり直し",
/*02*/ "ハイスコア",
/*03*/ "タイトルへ戻る",
		};

		// After the fall and the left shift, an empty bottom-left cell means every cell is empty.
		if (cells[rows - 1][0] == -1) {
			reason			= perfectArray;
		} else {
			if (hasNoMatches()) {
				reason		= stuckArray;
			}
		}

		// Check for no moves left or for a perfect score.
		if (reason != null) {
			if (scores[level] < score) {
				// A new high score shows two lines: the reason on top and the high-score line
				// below it.
				newHighScore[0]	= reason[0];
				scores[level] = score;
				showMessage(newHighScore, 1000, smallFont, true);
				// All three scores are rewritten, not only the current level's.
				writeStoredInt(8, scores[0]);
				writeStoredInt(12, scores[1]);
				writeStoredInt(16, scores[2]);
			} else {
				showMessage(reason, 1000, smallFont, true);
			}
			gfx.lock();
			gfx.setColor(colorBackground);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.unlock(true);
			setSoftLabel(0, storeUrls[1]);
			setSoftLabel(1, storeUrls[1]);
			// Menu width comes from the fourth entry, which is the longest of the four.
			int			width   = font.stringWidth(choiceMenu[3]);
			clearKeys();
			// Neither the undo nor the menu key can close this menu, so it returns 0 to 3.
			choice = showChoiceMenu(font, reason, choiceMenu, width, colorForeground, colorBackground, colorBlack, colorRed, false, false);
			if (choice == 0) {
				// State stays 1, so the main loop calls playLevel again with a new random board.
				levelFinished = true;
			} else if (choice == 1) {
				// Restart puts the dealt board back into both the live and undo boards and zeroes
				// the scores.
				copyCells(cells, savedCells);
				copyCells(undoCells, savedCells);
				prevScore = 0;
				score = 0;
				setSoftLabel(0, "Undo");
				setSoftLabel(1, "Menu");
			} else if (choice == 2) {
				this.state = 3;
				levelFinished = true;
			} else if (choice == 3) {
				this.state = 0;
				levelFinished = true;
			}
		}
	}


	/**
	 * Draws the title screen with the footer text, shows the level menu and turns the choice into
	 * the next state; the local state hides the field of the same name.
	 */
	private int showTitle() {
		String[]	message		= {
/*00*/ " ★ さめがめ ★ ",
		};
		String[]	choiceMenu	= {
/*00*/ "初級",
/*01*/ "中級",
/*02*/ "上級",
/*03*/ "ハイスコア",
		};
		String		copyright	= "(C)EXAMPLE GAMES";
		int			state;

		setSoftLabel(0, storeUrls[1]);
		setSoftLabel(1, "終了");
		state = -2;
		gfx.lock();
		gfx.setColor(colorBackground);
		gfx.fillRect(0, 0, screenWidth, screenHeight);

		gfx.setColor(colorForeground);
		gfx.setFont(footerFont);
		gfx.drawString(copyright, (screenWidth - footerFont.stringWidth(copyright)) / 2, screenHeight - footerFont.getDescent() - 1);
		gfx.unlock(true);

		// Starting at -2 makes the loop run; the menu then returns 0 to 3 or -2, and 0 to 2 fall
		// through to return 1 with level set.
		level = state;
		while (level < 0) {
			level = showChoiceMenu(font, message, choiceMenu, font.stringWidth(message[0]), colorForeground, 
			colorBackground, colorBlack, colorRed, false, true);
			if (level == -2) {
				state = 4;
				return state;
			}
			if (level == 3) {
				state = 3;
				return state;
			}
		}
		return 1;
	}

	/**
	 * Shows the scores; the undo soft key sends all three scores to the server, while the menu or
	 * select key leaves.
	 */
	private void showRegister()
	throws Exception, Error {
		String[]	message1	= {
/*00*/ " 登録中 ",
		};
		String[]	message2	= {
/*00*/ " 登録終了 ",
		};
		setSoftLabel(0, "登録");
		setSoftLabel(1, "戻る");
		showHighScores();
		clearKeys();
		while (! menuPressed && ! firePressed) {
			pause(30);
			if (actionPressed) {
				showMessage(message1, 100, font, false);
		        // Each level's score is sent only after the one before it succeeds, and the
		        // completion message appears only when all three succeed.
		        if (submitScore(0, scores[0])) {
		            if (submitScore(1, scores[1])) {
		                if (submitScore(2, scores[2])) {
		                	showMessage(message2, 2000, font, false);
		                }
		            }
		        }
				showHighScores();
				// Reset here so one press sends the scores once while the loop keeps waiting.
				actionPressed = false;
			}
		}
		clearKeys();
	}


	/**
	 * Lays the text on rows of font height: the header on row 2, the scores on rows 4 to 6 and two
	 * further lines on rows 8 and 9, each baseline n * height - descent.
	 */
	private void showHighScores() {
		String		header = "★ ハイスコア ★";
		String[]	subTitles = {
/*00*/ "初級: ",
/*01*/ "中級: ",
/*02*/ "上級: ",
		};
		String		text1		= "ﾗﾝｷﾝｸﾞは";
		String		text2		= "ホームページをみてね";

		for (int i = 0; i < 3; i++) {
			subTitles[i] = subTitles[i] + scores[i];
		}
		gfx.lock();
		gfx.setColor(colorBackground);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.setColor(colorForeground);
		gfx.drawString(header, (screenWidth - font.stringWidth(header)) / 2, 2 * font.getHeight() - font.getDescent());
		for (int i = 0; i < 3; i++) {
			gfx.drawString(subTitles[i], (screenWidth - font.stringWidth(subTitles[i])) / 2, (4 + i) * font.getHeight() - font.getDescent());
		}
		gfx.drawString(text1, (screenWidth - font.stringWidth(text1)) / 2, 8 * font.getHeight() - font.getDescent());
		gfx.drawString(text2, (screenWidth - font.stringWidth(text2)) / 2, 9 * font.getHeight() - font.getDescent());
		gfx.unlock(true);
	}



	/**
	 * Pause menu during play: new game, restart, change tile variant, back to title, quit or
	 * cancel; the play soft labels are set back afterwards.
	 */
	private void showPauseMenu() throws Exception, Error {
		String[]	message		= {
/*00*/ "メニュー",
		};
		String[]	choiceMenu	= {
/*00*/ "新規",
/*01*/ "やり直し",
/*02*/ "パターン変更",
/*03*/ "タイトルへ戻る",
/*04*/ "ゲーム終了",
/*05*/ "キャンセル",
		};
		int			choice;

		setSoftLabel(0, storeUrls[1]);
		setSoftLabel(1, storeUrls[1]);
		choice = showChoiceMenu(font, message, choiceMenu, font.stringWidth(choiceMenu[3]), colorForeground, 
		colorBackground, colorBlack, colorRed, false, false);
		if (choice == 0) {
			levelFinished = true;
		} else if (choice == 1) {
			copyCells(cells, savedCells);
			copyCells(undoCells, savedCells);
			prevScore = 0;
			score = 0;
		} else if (choice == 2) {
			int	value;
			// pickOption returns a variant index, or -2 when the menu key leaves, and the variant
			// is stored only if its images loaded.
			value = pickOption();
			if ((value >= 0 && loadStage(value, level))) {
				writeStoredInt(88 + level * 4, value);
			}
		} else if (choice == 3) {
			this.state = 0;
			levelFinished = true;
		} else if (choice == 4) {
			// Ends both playLevel and the main loop in run, which then terminates the application.
			quitRequested = true;
		}

		setSoftLabel(0, "Undo");
		setSoftLabel(1, "Menu");
	}


	/**
	 * Shows the tile variant list in a menu as wide as its widest line plus 16 pixels; the menu
	 * key cancels with -2.
	 */
	private int pickOption() {
		String[]	message = {
		"コマメニュー",
		};
		setSoftLabel(1, "戻る");
		gfx.lock();
		gfx.setColor(colorBackground);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.unlock( true );

		int			width   = font.stringWidth(message[0]);
		for (int i = 0; i < menuItems.length; i++) {
			if (width < font.stringWidth(menuItems[i])) {
				width = font.stringWidth(menuItems[i]);
			}
		}
		return showChoiceMenu(font, message, menuItems, width + 16, colorForeground, 
		colorBackground, colorBlack, colorRed, false, true);
	}

	/**
	 * The value read from offset 4 marks the layout of the stored data. 4 is current. A larger
	 * value stops the program. Otherwise offset 4 is set to 4, either directly or when
	 * fetchHighScores returns false, which is its only return value.
	 */
	private void checkDataVersion(int version)
	throws Exception, Error {
		if (version == 4) {
			return;

		} else if (version > 4) {
			Dialog		dialog	= new Dialog(1, "Warning");
			dialog.setFont(dialogFont);
			dialog.setText("スクラッチパッドのデータが新しいので、プログラムの更新が必要です");
			dialog.show();
			appHost.terminate();
			return;

		} else if ((version != 0 && version / 1000 == 0) || ! fetchHighScores()) {
			writeStoredInt(4, 4);
			return;
		}
		appHost.terminate();
	}


	/**
	 * Copies only the current cols by rows area, so both arrays must be at least that size; the
	 * destination comes first.
	 */
	private void copyCells(int[][] destination, int[][] source) {
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				destination[row][col] = source[row][col];
			}
		}
	}


	/**
	 * True when no non-empty cell equals its right or lower neighbour, meaning no group of two or
	 * more is left; it runs while cells hold plain kinds.
	 */
	private boolean hasNoMatches() {
		for (int col = 0; col < cols - 1; col++) {
			for (int row = 0; row < rows; row++) {
				if (cells[row][col] == -1) {
				} else if (cells[row][col] == cells[row][col + 1]) {
					return false;
				}
			}
		}
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows - 1; row++) {
				if (cells[row][col] == -1) {
				} else if (cells[row][col] == cells[row + 1][col]) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Draws each line centred on a foreground box, waits delay milliseconds on the game thread,
	 * then redraws the board if cursor is set, which needs the board arrays to exist.
	 */
	private void showMessage(String[] messages, int delay, Font font, boolean cursor) {
		gfx.lock();

		int ypos = (screenHeight - messages.length * font.getHeight()) / 2;
		for (int j = 0; j < messages.length; j++) {
			gfx.setColor(colorForeground);
			int xpos = (screenWidth - font.stringWidth(messages[j])) / 2;
			gfx.fillRect(xpos, ypos + j * font.getHeight(), font.stringWidth(messages[j]), font.getHeight());
			gfx.setFont(font);
			gfx.setColor(colorBlack);
			gfx.drawString(messages[j], xpos, ypos + j * font.getHeight() + font.getAscent());
		}
		gfx.unlock(true);
		pause(delay);
		if (cursor) {
			drawBoard(true);
		}
	}


	/**
	 * This returns the index of the selected line. It returns -1 when actionEnds is set and the
	 * action key is pressed, and -2 when menuEnds is set and the menu key is pressed. Up and down
	 * wrap around the list.
	 */
	private int showChoiceMenu(Font font, String[] message, String[] choiceMenu, int width, int foreground, int background, int selectForeground, int selectBackground, boolean actionEnds, boolean menuEnds) {
		int	state;

		state = 0;
		// Height holds the message lines, one gap row and the list: with 1 message, 4 items and
		// font height 12 it is 6 * 12 + 2 = 74, and on a 240 px screen ypos = (240 - 74) / 2 + 1 =
		// 84.
		width += 2;
		int	height = (message.length + choiceMenu.length + 1) * font.getHeight() + 2;
		int	xpos = (screenWidth - width) / 2 + 1;
		int	ypos = (screenHeight - height) / 2 + 1;
		gfx.lock();
		gfx.setColor(background);
		gfx.fillRect(xpos - 1, ypos - 1, width + 3, height + 3);
		gfx.setColor(foreground);
		// Two nested rectangles make a 2-pixel frame just outside the filled area.
		gfx.drawRect(xpos - 2, ypos - 2, width + 4, height + 4);
		gfx.drawRect(xpos - 3, ypos - 3, width + 6, height + 6);
		gfx.setColor(foreground);
		gfx.setFont(font);
		for (int i = 0; i < message.length; i++) {
			gfx.drawString(message[i], xpos + (width - font.stringWidth(message[i])) / 2, ypos + i * font.getHeight() + font.getAscent());
		}
		gfx.setColor(foreground);
		gfx.drawLine(xpos - 1, ypos + message.length * font.getHeight() + 1, xpos + width + 1, ypos + message.length * font.getHeight() + 1);
		gfx.drawLine(xpos - 1, ypos + message.length * font.getHeight() + 2, xpos + width + 1, ypos + message.length * font.getHeight() + 2);
		gfx.unlock(true);
		// The list starts after the message lines and the gap row, so only this area is redrawn on
		// each pass.
		int	listYpos = ypos + (message.length + 1) * font.getHeight();
		int	rectHeight = height - (message.length + 1) * font.getHeight();
		// Redraws the list with the chosen line highlighted, then reads the flags once per 30 ms
		// pass; up and down wrap at the ends.
		while (true) {
			pause(30);
			gfx.lock();
			gfx.setColor(background);
			gfx.fillRect(xpos, listYpos, width, rectHeight);
			for (int j = 0; j < choiceMenu.length; j++) {
				int xpos2 = xpos + (width - font.stringWidth(choiceMenu[j])) / 2;
				int ypos2 = listYpos + (j + 1) * font.getHeight() - 1;
				if (state != j) {
					gfx.setColor(foreground);
					gfx.drawString(choiceMenu[j], xpos2, ypos2 - font.getDescent() + 1);
				} else {
					gfx.setColor(selectBackground);
					gfx.fillRect(xpos2, ypos2 - font.getHeight() + 1, font.stringWidth(choiceMenu[j]), font.getHeight());
					gfx.setColor(selectForeground);
					gfx.drawString(choiceMenu[j], xpos2, ypos2 - font.getDescent() + 1);
				}
			}
			gfx.unlock(true);
			synchronized (this) {
				if (upPressed) {
					if (state != 0) {
						state--;
					} else {
						state = choiceMenu.length - 1;
					}
				} else if (downPressed) {
					if (state != choiceMenu.length - 1) {
						state++;
					} else {
						state = 0;
					}
				} else if (firePressed) {
					break;
				} else if (actionPressed && actionEnds) {
					state = -1;
					break;
				} else if (menuPressed && menuEnds) {
					state = -2;
					break;
				}
			}
			// Flags are reset after each pass, so each press moves the highlight one step.
			clearKeys();
		}
		clearKeys();

		return state;

	}


	/**
	 * Resets only the key flags; quitRequested and levelFinished are kept.
	 */
	private void clearKeys() {
		firePressed = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		menuPressed = false;
		actionPressed = false;
	}


	/**
	 * Loads the images for a variant and level unless they are already loaded; the last image
	 * becomes the removal tile and the rest become the tile set, whose first image fixes the cell
	 * size.
	 */
	private boolean loadStage(int variant, int level)
	throws Exception, Error {
		if (loadedLevel == level && loadedVariant == variant) {
			return true;
		}
		// The cache key is stored before loading, so a repeat call for the same pair returns true
		// without loading.
		loadedVariant = variant;
		loadedLevel = level;
		Image[]		images;
		if ((images = loadTileSet(variant, level)) == null) {
			return false;
		}

		// Old images are disposed only after the new set has been read.
		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i].dispose();
			}
			bonusTile.dispose();
		}

		tiles			= new Image[images.length - 1];

		for (int i = 0; i < images.length - 1; i++) {
			tiles[i]	= images[i];
		}

		cellWidth		= tiles[0].getWidth();
		cellHeight		= tiles[0].getHeight();

		bonusTile		= images[images.length - 1];

		System.gc();

		return true;
	}


	public final void timerExpired(Timer timer) {
		// pressed holds the bits that are down now but were not on the last tick: lastKeys 0x4 and
		// keys 0x24 give delta 0x20, so pressed is 0x20 and select is set.
		int		keys	= getKeypadState();
		int		delta	= keys ^ lastKeys;
		int		pressed	= delta & keys;

		lastKeys		= keys;

		// 各ビットはキー番号のシフト値(2/上, 8/下, 4/左, 6/右, 5/決定, ソフト1, ソフト2)
		if ((pressed & 0x4) != 0 || (pressed & 0x20000) != 0) {
			upPressed = true;

		} else if ((pressed & 0x100) != 0 || (pressed & 0x80000) != 0) {
			downPressed = true;

		} else if ((pressed & 0x10) != 0 || (pressed & 0x10000) != 0) {
			leftPressed = true;

		} else if ((pressed & 0x40) != 0 || (pressed & 0x40000) != 0) {
			rightPressed = true;

		} else if ((pressed & 0x20) != 0 || (pressed & 0x100000) != 0) {
			firePressed = true;

		} else if ((pressed & 0x200000) != 0) {
			actionPressed = true;

		} else if ((pressed & 0x400000) != 0) {
			menuPressed = true;

		}
	}


    private boolean submitScore(int level, int score)
    throws Exception, Error {
        // Sends the level and score as query parameters on a path relative to the application's
        // source URL.
        String      url     = "../score.cgi" + "?uid=NULLGWDOCOMO&ta=H001L" + level + "&sc=" + score;
        HttpConnection  connection  = null;
        DataInputStream istream = null;
        Dialog          dialog;
        byte[]          buffer;

        if ((connection=openConnection(url)) == null) {
            return false;
        }

        istream     = connection.openDataInputStream();
        // The buffer is sized from the reported content length, and readFully blocks until it is
        // full.
        buffer      = new byte[(int)connection.getLength()];

        istream.readFully(buffer);
        istream.close();
        connection.close();
        // A reply with "NG" in bytes 0 to 1 and "-1" in bytes 3 to 4 shows the maintenance dialog;
        // "OK" at the start is success; anything else shows the not-registered dialog and fails.
        if (buffer.length >= 5 &&
            buffer[0] == 'N' && buffer[1] == 'G' &&
            buffer[3] == '-' && buffer[4] == '1') {
            dialog         = new Dialog(2, "お知らせ");
            dialog.setFont(dialogFont);
            dialog.setText("サーバのメンテナンス中です。");
            dialog.show();

            return false;
        }

        if (buffer.length >= 2 && buffer[0] == 'O' && buffer[1] == 'K') {
            return true;
        }

        dialog         = new Dialog(2, "未登録");
        dialog.setFont(dialogFont);
        dialog.setText("マイメニュー登録がされていません。");
        dialog.show();

        return false;
    }



    /**
     * Downloads three lines of scores and writes them to offsets 8, 12 and 16, then returns false,
     * which checkDataVersion treats as done.
     */
    private boolean fetchHighScores()
    throws Exception, Error {
        String          url     = "../isapon.cgi?uid=NULLGWDOCOMO&pid=001";
        HttpConnection  connection  = null;
        DataInputStream istream = null;
        String          row[]   = null;
        byte[]          buffer;
        int             b       = 0;
        int             start   = 0;
        int             offset  = 0;

        if ((connection=openConnection(url)) == null) {
            return false;
        }
        istream     = connection.openDataInputStream();
        buffer      = new byte[(int)connection.getLength()];

        istream.readFully(buffer);
        istream.close();
        connection.close();
        row         = new String[3];
        System.out.println("re:" + new String(buffer));
        // Cuts the body at each newline or NUL byte into up to three strings, so a body of
        // "100\n200\n300\n" gives "100", "200" and "300"; a value needs a terminator after it to
        // be captured.
        while (offset <= buffer.length - 1 && b < row.length) {
            if (buffer[offset] == '\n' || buffer[offset] == '\0') {
                row[b++] = new String(buffer, start, offset - start);
                start=offset+1;
            }
            offset++;
        }

        writeStoredInt(8, Integer.parseInt(row[0]));
        writeStoredInt(12, Integer.parseInt(row[1]));
        writeStoredInt(16, Integer.parseInt(row[2]));
        return false;
    }



	/**
	 * Reads one image set from the packed resource and turns each image into an Image by way of
	 * the scratchpad.
	 */
	private static Image[] loadTileSet(int pattern, int level)
	throws Exception, Error {
		Image[]				tiles	= null;
		String				url		= "resource:///data.dat";
		DataInputStream		input;
		int					entry;
		int					size;
		int					limit;
		MediaImage			image;
		boolean				commonHeader;
		byte[]				header;
		byte[][]			tilesData;
		DataOutputStream	output;

		// The resource starts with a table of 2-byte offsets, one per variant and level: variant
		// 2, level 1 is entry 7, so 14 bytes are skipped and that entry's offset is read.
		entry			= pattern * 3 + level;

		input			= Connector.openDataInputStream(url);
		input.skipBytes(entry * 2);
		size			= input.readShort();
		// entry * 2 + 2 bytes have been read, so this skip lands on the record at the absolute
		// offset just read.
		input.skipBytes(size - entry * 2 - 2);

		System.gc();
		// Record layout: a flag byte (0 means a header shared by all images), a count byte, an
		// optional length-prefixed header, one skipped short, then a length-prefixed block per
		// image.
		commonHeader	= input.readByte() == 0;
		tiles			= new Image[input.readByte()];
		tilesData		= new byte[tiles.length][];
		header			= null;
		if (commonHeader) {
			header			= new byte[input.readShort()];
			input.read(header);
		}
		input.readShort();
		for (int i = 0; i < tiles.length; i++) {
			tilesData[i]	= new byte[input.readShort()];
			input.read(tilesData[i], 0, tilesData[i].length);
		}

		input.close();

		for (int i = 0; i < tiles.length; i++) {
			if (commonHeader) {
				// Each image is written so it ends at scratchpad byte 2046: a 1500-byte image with
				// a 100-byte header starts at 446 and fills 446 to 2045.
				limit			= 2046 - tilesData[i].length - header.length;
			} else {
				limit			= 2046 - tilesData[i].length;
			}
			output			= Connector.openDataOutputStream(storeUrls[0] + limit);
			if (commonHeader) {
				output.write(header);
			}
			output.write(tilesData[i], 0, tilesData[i].length);
			output.close();

			// image.use() runs before the next pass writes over the same scratchpad bytes with the
			// next image.
			image			= MediaManager.getImage(storeUrls[0] + limit);

			System.gc();
			image.use();
			tiles[i]		= image.getImage();
		}
		return tiles;
	}


	/**
	 * Reads the 4-byte big-endian int stored at the given scratchpad byte offset.
	 */
	private static int readStoredInt(int offset)
	throws Exception, Error {
		DataInputStream		input;
		int					value;

		input			= Connector.openDataInputStream(storeUrls[0] + offset);
		value			= input.readInt();
		input.close();

		return value;
	}


	/**
	 * Writes a 4-byte big-endian int at the given scratchpad byte offset.
	 */
	private static void writeStoredInt(int offset, int value)
	throws Exception, Error {
		DataOutputStream	output;

		output			= Connector.openDataOutputStream(storeUrls[0] + offset);
		output.writeInt(value);
		output.close();
	}



    /**
     * Opens a GET connection to the source URL plus a relative path, with up to 8 attempts; a
     * SecurityException shows a dialog and stops at once, and other failures retry until a warning
     * is shown. Returns null on failure.
     */
    private HttpConnection openConnection(String url)
    throws Exception, Error {
        HttpConnection  connection  = null;
        int             retry       = 0;
        Dialog          dialog;

        while (connection == null && retry < 8) {
            try {
                if ((connection=(HttpConnection)Connector.open(
                    IApplication.getCurrentApp().getSourceURL() + url,
                    Connector.READ,
                    true)) != null) {
                    connection.setRequestMethod("GET");
                    connection.connect();
                }
            } catch (SecurityException e) {
                dialog            = new Dialog(2, "Error");
                dialog.setFont(dialogFont);
                dialog.setText("通信の設定が不許可になっています");
                dialog.show();
                connection = null;
				break;
            } catch (Exception e) {
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            } catch (Error e) {
                connection = null;
            }
            retry++;
            System.gc();
        }
        if (connection == null && retry >= 8) {
            dialog            = new Dialog(1, "Warning");
            dialog.setFont(dialogFont);
            dialog.setText("通信エラーです。");
            dialog.show();
        }
        return connection;
    }









	/**
	 * Makes the shared font the default for the platform and for this canvas's graphics before any
	 * drawing.
	 */
	public PuzzleGame() {
		Graphics graphics = getGraphics();
		Font font = Font.getFont(1879048704);
		Font.setDefaultFont(font);
		graphics.setFont(font);
	}


	/**
	 * Empty because every screen is drawn directly by the game thread through gfx lock/unlock.
	 */
	public final void paint(Graphics graphics) {
	}


	private void init(IApplication app, Canvas parentCanvas) {
		int		index	= 0;
	
		this.app			= app;
		this.parentCanvas	= parentCanvas;
		this.sourceUrl      = app.getSourceURL();

        /* URLを解析 */
        this.baseUrl        = sourceUrl.substring(0, sourceUrl.length());
        for (int i=0; (i=sourceUrl.indexOf("/", i+1)) > 0; ) {
            if (++index == 3) {
                this.baseUrl	= sourceUrl.substring(0, i);	//? "i"は"/"の位置を示す変数が入っている
                break;
            }
        }
        
        /* 送信先URLの編集 */
        this.mcifUrl = concat(this.baseUrl, "/mcif/gw?uid=NULLGWDOCOMO");
	}


	/**
	 * 当日分の認証が済んでいなければ、通信中画面を表示して認証を要求する。
	 */
	private boolean requestStage(String version, int slot) {
		boolean			first = false;
		String			concatnum;
		int				ofsY;

		// readScratchpad returns -1 when the read fails, so only a stored 0 counts as the first
		// run.
		if (readScratchpad(slot) == 0) {
			first = true;
		}
		this.slot = slot;

		if (isCachedToday()) {
			return true;
		}

		Graphics 		graphics = parentCanvas.getGraphics();
		final Font		font = Font.getFont(1895826432);
		graphics.setFont(font);
		ofsY = Font.getFont(1895826432).getAscent();
		concatnum = "通信中...";
		graphics.lock();
		graphics.setColor(Graphics.getColorOfName(0));
		graphics.fillRect(0, 0, 240, 240);
		graphics.setColor(Graphics.getColorOfName(7));
		graphics.drawString(concatnum, 120 - font.stringWidth(concatnum )/2, 114 + ofsY);
		graphics.unlock(true);

		return sendStageRequest(version, slot, first);
	}


	/**
	 * Builds and posts the authentication form; it returns false after posting so that run reads
	 * the reply through fetchStatus.
	 */
	private boolean sendStageRequest(String version, int slot, boolean first) {
		this.slot = slot;

		if (isCachedToday()) {
			return true;
		}

		/* 認証リクエストの組み立て */
        String  body = "&func_cd=MC_IF_COM_USER.AUTH";
        body = concat(body, "&career_dv=1");
        body = concat(body, "&item_id=YOUR_ITEM_ID");
        body = concat(body, "&version=" + version);
        if(first){
        body = concat(body, "&first_flg=1");	
        }
        postForm(mcifUrl, body);

		return false;
	}


	/**
	 * Parses the reply from the most recent doPost, held in responseData.
	 */
	private String[] fetchStatus() {
		return parseResponse(responseData);
	}


	/**
	 * Returns null after a failed request; otherwise it returns the values in key order, with
	 * index 0 the status. A missing status value makes parseInt throw, which run catches.
	 */
	private String[] parseResponse(byte[] responsebody) {
		String		body	= null;
		
		if (requestFailed) {
			return null;
		}

		String[]	keys	= {"STATUS_CD","STATUS_MSG","LIMIT_DT","INFO_1","INFO_2","INFO_3","INFO_4","INFO_5","INFO_6","INFO_7","INFO_8","INFO_9",};
		String[]	values	= null;
		int			status;
		
		/* 抽出情報の解析 */
        body	= new String(responsebody);
        values	= parseKeyValues(body, keys, keys.length);
		status	= Integer.parseInt(values[0]);

		// Status 10 stores the limit value at the slot, with 0 replaced by 1, so the next start
		// does not send the first flag and isCachedToday can compare against it.
		if (status == 10) {
			int		value;
			value	= Integer.parseInt(values[2]);
			if (value == 0) {
				value = 1;
			}
			writeScratchpad(slot, value);
		}

		/* 例外通信結果は、ここで画面に表示する */
		if (status == 80) {
			if (showDialog(values[1], 3) == 4) {
				launchAndExit();
			} else {
				quit();
			}
		} else if (status == 90 || status == 99) {
			showDialog(values[1], 2);
			quit();
		} else if (status == 91) {
			if (showDialog(values[1], 3) == 4) {
				launchUrl(values[3]);
			}
			quit();
		} else if (status == 92) {
			if (showDialog(values[1], 3) == 4) {
				launchUrl(values[6]);
			}
			quit();
		}
		
		return values;

	}


	/**
	 * Today is year * 10000 + month * 100 + day, so a stored value of today or later counts as
	 * done; a failed read leaves 0 and returns false.
	 */
	private boolean isCachedToday() {
		int					today;
		int					daily;
        DataInputStream istream = null;
        
		daily = 0;

        try {
            istream = Connector.openDataInputStream(storeUrls[0] + slot + ",length=4");
        	daily = istream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                istream.close();
            } catch(Exception ee) {
            }
        }

		today	= Calendar.getInstance().get(Calendar.YEAR) * 10000 + (Calendar.getInstance().get(Calendar.MONTH) + 1) * 100 + Calendar.getInstance().get(Calendar.DATE);
		if (today > daily) {
			return false;
		}

		return true;
	}


	/**
	 *  ＭＣＩＦ
	 *
	 * @param url 送信先URL
	 * @param body 送信ボディ
	 */
	private void postForm(String url, String body) {
		
		this.postUrl  = url;
		this.postBody = body;
		
		// doPost reads postUrl and postBody, so they must be set first.
		doPost();
	}

	/**
	 *  ＭＣＩＦへのPOST送信と応答の受信
	 */
	private void doPost() {
		HttpConnection		connection	= null;
		DataOutputStream	output		= null;
		InputStream			input		= null;
		int					p			= 0;
		int					b;

		// Reset at the start of each post; it is set on a status other than 200, an unknown length
		// or any exception.
		requestFailed = false;

		try {
			connection	= (HttpConnection)Connector.open(postUrl, Connector.READ_WRITE, true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			output		= connection.openDataOutputStream();
			output.write(postBody.getBytes());
			output.close();
			connection.connect();
			if (connection.getResponseCode() != 200) {
				connection.close();
				requestFailed = true;
				return;
			}

			/* 受信ｴﾘｱの確保とMCIFからの出力取込み */
			responseLength = (int)connection.getLength();
			if (responseLength < 0) {
				connection.close();
				requestFailed = true;
				return;
			}
			responseData = new byte[responseLength];
			input = connection.openInputStream();
			// Reads byte by byte up to the reported length; if the stream ends early, the rest of
			// the buffer stays zero.
			while (p < responseLength && (b = input.read()) != -1) {
				responseData[p++] = (byte)b;
			}

			/* 取込み後のｸﾛｰｽﾞ */
			input.close();
			connection.close();

		} catch (SecurityException e) {
			// Missing network permission shows a dialog and ends the application.
			showDialog("ﾈｯﾄﾜｰｸ接続が許可されていない為、ｱﾌﾟﾘを起動出来ません。ｱﾌﾟﾘを終了します。", 2);
			quit();
		} catch (ConnectionException excp) {
			requestFailed = true;
		} catch (Exception exc) {
			requestFailed = true;
		}

		// Closes whatever is still open on every path, ignoring errors from streams already
		// closed.
		try {
			if (connection != null) {
				connection.close();
			}
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		} catch (Exception excp) {
		}

	}

	private static String concat(String a, String b) {
		return a.concat(b);
	}

	/**
	 * Counts the separators first so the array is exact, then fills it; a missing separator makes
	 * indexOf give -1, which ends both loops. "A\tB" gives {"A", "B"}, a trailing separator adds
	 * an empty last element, and null input returns null.
	 */
	private static String[] split(String sep, String line) {
		int			end;
		int			count	= 1;
		int			start	= 0;
		String 		result[] = null;
		int			index	= 0;
		
		if (line != null && sep != null) {
			while ((end = line.indexOf(sep, start) + sep.length()) > sep.length() - 1) {
				start = end;
				count++;
			}
			start = 0;
			result = new String[count];
			while ((end = line.indexOf(sep, start) + sep.length()) > sep.length() - 1) {
				result[index++] = line.substring(start, end - sep.length());
				start = end;
			}
			result[index] = line.substring(start);
			return result;
		} else {
			return null;
		}
	}


	private static String[] parseKeyValues(String responseBody, String[] keys, int keycnt) {
		int			i;
		int			j;
		int			delim;
		String[]	work	= null;
		String[]	temp	= null;
		String[]	array	= new String[keycnt];

		// Each line is split at tabs, and the second field goes to the first key found inside the
		// first field, tried in array order; empty lines are skipped, later lines overwrite
		// earlier ones, and keys never seen stay null.
		work	= split("\n", responseBody);
		for (i = 0, j = work.length; i < j; i++) {
			if (work[i] == null || work[i].length() == 0) {
				continue;
			}
			temp	= split("\t", work[i]);
			for (delim = 0; delim < keycnt; delim++) {
				if (temp[0].indexOf(keys[delim]) >= 0) {
					array[delim] = temp[1];
					break;
				}
			}
		}
		return array;

	}

	/**
	 * Stores a 4-byte int at the scratchpad offset; errors are printed and otherwise ignored.
	 */
	private static void writeScratchpad(int pos, int value) {
		DataOutputStream ostream	= null;
		
        try {
            ostream = Connector.openDataOutputStream(storeUrls[0] + pos + ",length=4");
        	ostream.writeInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		ostream.close();
        	} catch(Exception ee) {
        	}
        }
    }

	/**
	 * Returns -1 when the read fails, otherwise the stored int.
	 */
	private static int readScratchpad(int pos) {
		int					daily	= -1;
        DataInputStream istream = null;
        
        try {
            istream = Connector.openDataInputStream(storeUrls[0] + pos + ",length=4");
        	daily = istream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                istream.close();
            } catch(Exception ee) {
            }
        }
        
        return daily;
	}

	/**
	 * Returns the value from show(), which callers compare against 4.
	 */
	private static int showDialog(String str, int type) {
		Dialog		dialog;
		
		dialog = new Dialog(type, "");
		dialog.setFont(Font.getFont(1879049216));
		dialog.setText(str);
		return dialog.show();
	}

	private void launchUrl(String url) {
		app.launch(1, new String[]{url});
	}

	/**
	 * Launches with type 2 and no arguments, then terminates.
	 */
	private void launchAndExit() {
		app.launch(2, null);
		app.terminate();
	}

	private void quit() {
		app.terminate();
	}
}
