import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.SiteServer;

/**
 * The jobs of ../shared/JOBS.md, each from SG.start() as the launcher starts it, headless, on the
 * site stand-in and a fresh scratchpad. Keys go through Launcher.press, as the window's do.
 */
class JobsTest {
	/**
	 * markPaid and the site's paid check take effect only for this uid.
	 */
	static final String	UID		= "NULLGWDOCOMO";
	/**
	 * Key numbers as Launcher.press takes them: UP, DOWN and SELECT are the digit keys 2, 8 and 5,
	 * not the cursor keys 17, 19 and 20; SOFT1 and SOFT2 are the two soft keys.
	 */
	static final int	UP		= 2;
	static final int	DOWN	= 8;
	static final int	SELECT	= 5;
	static final int	SOFT1	= 21;
	static final int	SOFT2	= 22;

	@TempDir
	File				dir;
	File				scratchpad;
	SiteServer			site;
	Launcher			phone;

	@BeforeEach
	void startSite() throws Exception {
		// Port 0 takes any free port, so launch builds PackageURL from getPort rather than a fixed
		// number.
		site		= new SiteServer("localhost", 0);
		scratchpad	= new File(dir, "SG.sp");
	}

	@AfterEach
	void stopSite() {
		site.stop();
	}

	void launch() throws Exception {
		launch("/app/");
	}

	/** Starts SG from the ADF, its PackageURL in the given folder of the site. */
	void launch(String folder) throws Exception {
		// SG.jam is read from the working directory, so the tests must run from the folder that
		// holds it.
		Properties	adf	= Launcher.readAdf(new File("SG.jam"));
		adf.setProperty("PackageURL", "http://localhost:" + site.getPort() + folder + "SG.jar");
		phone	= Launcher.start(adf, scratchpad);
	}

	void launchToTitle() throws Exception {
		launch();
		// Soft 2 labelled 終了 is the sign that the title screen is up.
		await(() -> "終了".equals(phone.softLabels[1]));
	}

	void poll(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ! condition.call(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out; the phone showed " + phone.shown);
		}
	}

	/** Waits for a screen, and a moment more for the game to reach its wait for keys. */
	void await(Callable<Boolean> condition) throws Exception {
		poll(condition);
		Thread.sleep(100);
	}

	void awaitEnd() throws Exception {
		assertTrue(phone.awaitEnd(10000), "still running; the phone showed " + phone.shown);
	}

	/** Each key goes down until the timer reads it, then up (unless the app ended), and the game takes what it set. */
	void tap(int... keys) throws Exception {
		for (int key : keys) {
			phone.press(key, true);
			// Releasing before lastKeys shows the bit could lose the press, since the game only
			// sees keys when its timer samples the keypad.
			poll(() -> ((Integer)game("lastKeys") & 1 << key) != 0);
			phone.press(key, false);
			// A key that ends the app may never be sampled as released, so an ended app also
			// counts.
			poll(() -> ((Integer)game("lastKeys") & 1 << key) == 0 || phone.awaitEnd(0));
			// Waiting for these flags to clear keeps one tap from running into the next.
			for (String flag : new String[] {"upPressed", "downPressed", "firePressed", "actionPressed", "menuPressed"}) {
				poll(() -> ! (Boolean)game(flag));
			}
		}
	}

	/** A paid user's game, of the level that keys choose on the title. */
	void play(int... keys) throws Exception {
		site.markPaid(UID);
		launchToTitle();
		tap(keys);
		await(() -> "Undo".equals(phone.softLabels[0]));
	}

	/** From a game: the pause menu's ゲーム終了. */
	void quitGame() throws Exception {
		tap(SOFT2, UP, UP, SELECT);
		awaitEnd();
	}

	Object game(String name) throws Exception {
		// Reads private fields of the app's view by reflection, so renaming any of those fields
		// breaks these tests.
		return field(field(phone.app, "view"), name);
	}

	static Object field(Object owner, String name) throws Exception {
		Field	field	= owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The board without the highlight that the game adds for each frame's drawing. */
	int[][] board() throws Exception {
		// Each row is cloned so the game's own array is never changed. Java's % keeps the sign, so
		// an empty cell of -1 stays -1 while a highlighted cell drops its bits above 255.
		int[][]	cells	= ((int[][])game("cells")).clone();
		for (int row = 0; row < cells.length; row++) {
			cells[row]	= cells[row].clone();
			for (int col = 0; col < cells[row].length; col++) {
				cells[row][col]	%= 256;
			}
		}
		return cells;
	}

	/** Deals a known board: it becomes the starting board, which the pause menu's やり直し deals. */
	void deal(int[][] board) throws Exception {
		// Writes into the game's savedCells in place; a board larger than savedCells makes
		// arraycopy throw.
		int[][]	saved	= (int[][])game("savedCells");
		for (int row = 0; row < board.length; row++) {
			System.arraycopy(board[row], 0, saved[row], 0, board[row].length);
		}
		tap(SOFT2, DOWN, SELECT);
		await(() -> Arrays.deepEquals(board, board()));
	}

	int score() throws Exception {
		return (Integer)game("score");
	}

	/**
	 * Offsets used here: 0 launch count, 4 layout version, 8, 12 and 16 the kept scores, 88 the
	 * pattern, 20476 the day of the last subscription check as yyyymmdd.
	 */
	int stored(int offset) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "r")) {
			file.seek(offset);
			return file.readInt();
		}
	}

	void store(int offset, int value) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "rw")) {
			file.seek(offset);
			file.writeInt(value);
		}
	}

	static int today() {
		LocalDate	date	= LocalDate.now();
		return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
	}

	@Test
	void subscriptionCheck() throws Exception {
		launch();
		awaitEnd();
		assertTrue(phone.shown.contains("browser: http://localhost:" + site.getPort() + "/register"), phone.shown.toString());
		// An unpaid check leaves the check day at 0.
		assertEquals(0, stored(20476));

		site.markPaid(UID);
		launchToTitle();
		assertEquals(today(), stored(20476));
		tap(SOFT2);
		awaitEnd();

		// Checked today: a later launch sends nothing, so it starts with no site at all.
		site.stop();
		launchToTitle();
		tap(SOFT2);
		awaitEnd();

		// A fresh scratchpad has no check day, so it asks the stopped site and fails.
		scratchpad	= new File(dir, "new.sp");
		launch();
		awaitEnd();
		assertTrue(phone.shown.contains(": 通信に失敗しました。ｱﾌﾟﾘを終了します。"), phone.shown.toString());
	}

	@Test
	void storedDataLayoutAndLaunchCount() throws Exception {
		site.markPaid(UID);
		launchToTitle();
		assertEquals(4, stored(4));
		assertEquals(1, stored(0));
		tap(SOFT2);
		awaitEnd();

		// An older layout is set to 4 and keeps its scores: isapon.cgi is not asked.
		store(4, 3);
		store(8, 70);
		launchToTitle();
		assertEquals(4, stored(4));
		assertEquals(70, stored(8));
		assertEquals(2, stored(0));
		tap(SOFT2);
		awaitEnd();

		// A layout newer than 4 stops the launch before the launch count rises, so it stays 2.
		store(4, 5);
		launch();
		awaitEnd();
		assertTrue(phone.shown.contains("Warning: スクラッチパッドのデータが新しいので、プログラムの更新が必要です"), phone.shown.toString());
		assertEquals(2, stored(0));

		// A new phone, checked today, with the site down: the warning, and the game starts.
		scratchpad	= new File(dir, "new.sp");
		// Writing first creates a short file; PhoneConnector then extends it to SPsize and keeps
		// the written bytes.
		store(20476, today());
		site.stop();
		launchToTitle();
		assertTrue(phone.shown.contains("Warning: 通信エラーです。"), phone.shown.toString());
		assertEquals(4, stored(4));
	}

	@Test
	void titleStartsTheChosenLevel() throws Exception {
		play(DOWN, DOWN, SELECT);
		assertEquals(12, game("cols"));
		assertEquals(10, game("rows"));
		assertEquals(20, game("cellWidth"));
		quitGame();
	}

	@Test
	void moveRemovesDropsClosesAndUndoes() throws Exception {
		int[][]	start	= new int[6][7];

		play(SELECT);
		// Column 1 and the lower half of column 0 are one group of 9 under 3s; the rest has no group.
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				start[row][col]	= (col == 1 || (col == 0 && row >= 3)) ? 0 : (col == 0) ? 3 : 1 + (row + col) % 2;
			}
		}
		deal(start);
		tap(DOWN, DOWN, DOWN, SELECT);
		await(() -> board()[5][6] == -1);
		// One group of 9 cells scores (9 - 1) squared times 10, that is 640.
		assertEquals(8 * 8 * 10, score());
		int[][]	cells	= board();
		assertEquals(3, cells[5][0]);
		assertEquals(-1, cells[2][0]);
		for (int row = 0; row < 6; row++) {
			assertEquals(start[row][2], cells[row][1]);
			assertEquals(-1, cells[row][6]);
		}

		// Soft 1 is Undo during a game.
		tap(SOFT1);
		await(() -> score() == 0);
		assertArrayEquals(start, board());
		quitGame();
	}

	@Test
	void clearedBoardKeepsHighScoreAndRetryRestarts() throws Exception {
		play(DOWN, SELECT);
		// An all-zero 8 by 10 board is one group of 80 cells, which clears the board.
		deal(new int[8][10]);
		tap(SELECT);
		await(() -> stored(12) != 0);
		// (80 - 1) squared times 10 gives 62410, kept at the second level's offset.
		assertEquals(79 * 79 * 10, stored(12));

		tap(DOWN, SELECT);
		await(() -> "Undo".equals(phone.softLabels[0]));
		assertEquals(0, score());
		assertArrayEquals(new int[8][10], board());
		quitGame();
	}

	@Test
	void pauseMenuChangesThePattern() throws Exception {
		play(SELECT);
		tap(SOFT2, DOWN, DOWN, SELECT);
		await(() -> "戻る".equals(phone.softLabels[1]));
		tap(DOWN, DOWN, SELECT);
		await(() -> "Undo".equals(phone.softLabels[0]));
		assertEquals(2, stored(88));
		assertEquals(2, game("loadedVariant"));

		// Soft 2 in the pattern list leaves the pattern as it was.
		tap(SOFT2, DOWN, DOWN, SELECT);
		await(() -> "戻る".equals(phone.softLabels[1]));
		tap(DOWN, SOFT2);
		await(() -> "Undo".equals(phone.softLabels[0]));
		assertEquals(2, stored(88));
		quitGame();
	}

	@Test
	void registrationRefusedThenSentAndRestored() throws Exception {
		store(20476, today());
		store(4, 4);
		store(8, 100);
		store(12, 200);
		store(16, 300);
		launchToTitle();
		tap(UP, SELECT);
		await(() -> "登録".equals(phone.softLabels[0]));
		tap(SOFT1);
		await(() -> phone.shown.contains("未登録: マイメニュー登録がされていません。"));

		site.markPaid(UID);
		tap(SOFT1, SOFT2);
		await(() -> "終了".equals(phone.softLabels[1]));
		tap(SOFT2);
		awaitEnd();

		scratchpad	= new File(dir, "new.sp");
		launchToTitle();
		assertEquals(100, stored(8));
		assertEquals(200, stored(12));
		assertEquals(300, stored(16));
		tap(SOFT2);
		awaitEnd();
	}

	@Test
	void failureOnTheGameThreadShowsErrorAndEnds() throws Exception {
		// Checked today, but a new phone's scores are asked for where the site has none: an empty reply.
		store(20476, today());
		launch("/app/old/");
		awaitEnd();
		assertTrue(phone.shown.get(phone.shown.size() - 1).startsWith("Error: java.lang.NumberFormatException"), phone.shown.toString());
	}

	@Test
	void resumeAfterSuspensionReadsKeysAgain() throws Exception {
		site.markPaid(UID);
		launchToTitle();
		phone.suspend();
		phone.press(SOFT2, true);
		Thread.sleep(100);
		phone.press(SOFT2, false);
		// The press came while the timers were stopped, so the game never read it and is still
		// running.
		assertFalse(phone.awaitEnd(300));
		phone.app.resume();
		tap(SOFT2);
		awaitEnd();
	}
}
