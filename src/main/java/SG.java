/*
 * Creates the game screen, makes it the current display and starts it, then on resume requests
 * garbage collection and calls its timer setup again.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public class SG extends IApplication {
	private PuzzleGame view;

	public void start() {
		view = new PuzzleGame();
		Display.setCurrent(view);
		view.start(this);
	}

	public void resume() {
		System.gc();
		view.initTimer();
	}
}
