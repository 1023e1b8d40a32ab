/*
 * Stand-in for the phone's part of starting an i-appli, not the phone itself. It reads the ADF,
 * opens the scratchpad, makes AppClass the current application and calls start(). With a display
 * it shows the canvas in a window with the two soft-key labels under it, maps the keys to the
 * keypad (arrows, Enter for select, 0 to 9, F1 and F2 for the soft keys), shows each Dialog as a
 * modal message box and suspends the application while the window is iconified. Headless
 * (java.awt.headless, as in tests) it runs the same with no window: each Dialog prints its title
 * and text and answers with its first button. It ends when the application terminates.
 */
package com.nttdocomo.ui;

import com.nttdocomo.io.PhoneConnector;
import com.nttdocomo.util.Timer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.microemu.microedition.ImplFactory;

public final class Launcher {
	private static Launcher		current;

	final Properties			adf;
	public final List<Timer>	timers		= Collections.synchronizedList(new ArrayList<>());
	/** What the phone showed: each Dialog as "title: text", and each launch. */
	public final List<String>	shown		= Collections.synchronizedList(new ArrayList<>());
	public final String[]		softLabels	= {"", ""};
	public IApplication			app;
	Canvas						canvas;
	volatile int				keys;
	private final BufferedImage	screen		= new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
	private final CountDownLatch ended		= new CountDownLatch(1);
	private JFrame				frame;
	private JComponent			view;
	private JLabel[]			labels;

	private Launcher(Properties adf) {
		this.adf	= adf;
	}

	/** java [-Djava.awt.headless=true] com.nttdocomo.ui.Launcher [ADF] [scratchpad file] */
	public static void main(String[] args) throws Exception {
		Launcher	phone	= start(readAdf(new File(args.length > 0 ? args[0] : "SG.jam")), new File(args.length > 1 ? args[1] : "SG.sp"));
		phone.ended.await();
		System.exit(0);
	}

	public static Properties readAdf(File file) throws Exception {
		Properties	adf	= new Properties();
		try (InputStream input = new FileInputStream(file)) {
			adf.load(input);
		}
		return adf;
	}

	public static Launcher current() {
		return current;
	}

	/** Starts AppClass of the ADF on the scratchpad file, as the phone does, and returns once start() has. */
	public static Launcher start(Properties adf, File scratchpad) throws Exception {
		Launcher		phone		= new Launcher(adf);
		PhoneConnector	connector	= new PhoneConnector(scratchpad, Integer.parseInt(adf.getProperty("SPsize")));

		for (String scheme : new String[] {"scratchpad", "resource", "http"}) {
			ImplFactory.registerGCF(scheme, connector);
		}
		current	= phone;
		if (! GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeAndWait(phone::openWindow);
		}
		phone.app		= (IApplication)Class.forName(adf.getProperty("AppClass")).getDeclaredConstructor().newInstance();
		phone.app.phone	= phone;
		// The phone's own thread: the application's threads are daemons, as the launcher ends with it.
		Thread			thread		= new Thread(phone.app::start, "phone");
		thread.setDaemon(true);
		thread.start();
		thread.join();
		return phone;
	}

	private void openWindow() {
		frame	= new JFrame(adf.getProperty("AppName"));
		view	= new JComponent() {
			protected void paintComponent(java.awt.Graphics g) {
				synchronized (screen) {
					g.drawImage(screen, 0, 0, null);
				}
			}
		};
		view.setPreferredSize(new Dimension(screen.getWidth(), screen.getHeight()));
		labels	= new JLabel[] {new JLabel(" "), new JLabel(" ", JLabel.RIGHT)};
		JPanel	softKeys	= new JPanel(new GridLayout(1, 2));
		softKeys.add(labels[0]);
		softKeys.add(labels[1]);
		frame.add(view);
		frame.add(softKeys, BorderLayout.SOUTH);
		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				press(keyOf(e.getKeyCode()), true);
			}

			public void keyReleased(KeyEvent e) {
				press(keyOf(e.getKeyCode()), false);
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent e) {
				suspend();
			}

			public void windowDeiconified(WindowEvent e) {
				app.resume();
			}
		});
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/** The phone's key number: 0 to 9, 16 left, 17 up, 18 right, 19 down, 20 select, 21 soft 1, 22 soft 2. */
	private static int keyOf(int code) {
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
			return code - KeyEvent.VK_0;
		} else if (code >= KeyEvent.VK_LEFT && code <= KeyEvent.VK_DOWN) {
			return 16 + code - KeyEvent.VK_LEFT;
		} else if (code == KeyEvent.VK_ENTER) {
			return 20;
		} else if (code == KeyEvent.VK_F1 || code == KeyEvent.VK_F2) {
			return 21 + code - KeyEvent.VK_F1;
		}
		return -1;
	}

	/** A key (see keyOf) goes down or up: the keypad state that the canvas reads. */
	public void press(int key, boolean down) {
		if (key >= 0) {
			keys	= down ? keys | (1 << key) : keys & ~(1 << key);
		}
	}

	/** A suspension stops the application's timers; resume() builds its own again. */
	public void suspend() {
		synchronized (timers) {
			for (Timer timer : timers) {
				timer.stop();
			}
		}
	}

	public boolean awaitEnd(long millis) throws InterruptedException {
		return ended.await(millis, TimeUnit.MILLISECONDS);
	}

	void show(Canvas source) {
		if (source == canvas) {
			synchronized (screen) {
				screen.createGraphics().drawImage(source.image, 0, 0, null);
			}
			if (view != null) {
				view.repaint();
			}
		}
	}

	void setSoftLabel(int key, String label) {
		softLabels[key]	= label;
		if (labels != null) {
			SwingUtilities.invokeLater(() -> labels[key].setText(label + " "));
		}
	}

	int dialog(boolean yesNo, String title, String text) {
		int[]	answer	= {yesNo ? 4 : 1};

		record(title + ": " + text);
		if (frame != null) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					if (yesNo) {
						answer[0]	= JOptionPane.showConfirmDialog(frame, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ? 4 : 8;
					} else {
						JOptionPane.showMessageDialog(frame, text, title, JOptionPane.PLAIN_MESSAGE);
					}
				});
			} catch (Exception exc) {
				throw new IllegalStateException(exc);
			}
		}
		return answer[0];
	}

	void record(String line) {
		System.out.println(line);
		shown.add(line);
	}

	/** The application ends: its timers stop, the screen closes and the launcher ends. */
	void end() {
		suspend();
		if (frame != null) {
			SwingUtilities.invokeLater(frame::dispose);
		}
		ended.countDown();
	}
}
