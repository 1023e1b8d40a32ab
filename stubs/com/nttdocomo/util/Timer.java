/*
 * Stand-in for the phone runtime's Timer (com.nttdocomo.util): calls timerExpired every setTime ms
 * until stop(). The phone stops it when the application is suspended or ends.
 */
package com.nttdocomo.util;

import com.nttdocomo.ui.Launcher;

import java.util.TimerTask;

public final class Timer {
	private final Launcher		phone	= Launcher.current();
	private int					time;
	private boolean				repeat;
	private TimerListener		listener;
	private java.util.Timer		timer;

	public void setTime(int time) {
		this.time	= time;
	}

	public void setRepeat(boolean repeat) {
		this.repeat	= repeat;
	}

	public void setListener(TimerListener listener) {
		this.listener	= listener;
	}

	public synchronized void start() {
		TimerTask	task	= new TimerTask() {
			public void run() {
				listener.timerExpired(Timer.this);
			}
		};

		stop();
		timer	= new java.util.Timer(true);
		if (repeat) {
			timer.schedule(task, time, time);
		} else {
			timer.schedule(task, time);
		}
		phone.timers.add(this);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer	= null;
		}
	}
}
