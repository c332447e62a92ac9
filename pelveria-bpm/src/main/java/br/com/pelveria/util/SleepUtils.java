/*
 * Sleeps whole seconds; an interrupt ends it early and re-sets the interrupt flag.
 */
package br.com.pelveria.util;

public final class SleepUtils {

	private SleepUtils() {
	}

	public static void pauseSeconds(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
