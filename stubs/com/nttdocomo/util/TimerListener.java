/*
 * Stand-in for the phone runtime's TimerListener (com.nttdocomo.util).
 */
package com.nttdocomo.util;

public interface TimerListener {
	void timerExpired(Timer timer);
}
