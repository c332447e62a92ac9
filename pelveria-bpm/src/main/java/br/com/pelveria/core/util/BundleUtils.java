package br.com.pelveria.core.util;

import java.util.ResourceBundle;

/**
 * Textos do arquivo de mensagens (messages.properties).
 */
public final class BundleUtils {

	private BundleUtils() {
	}

	public static String messageBundle(String key) {
		// A missing key throws MissingResourceException. The bundle follows the JVM's default
		// locale.
		return ResourceBundle.getBundle("messages").getString(key);
	}
}
