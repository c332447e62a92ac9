/*
 * A session-scoped map of arbitrary values keyed by string, reached from static code through
 * getInstance. Search keeps each screen's last filters here under a key built from the
 * controller's class name.
 */
package br.com.pelveria.core.cdi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.CDI;

/**
 * Chave e valor guardados na sessão do usuário.
 */
@SessionScoped
public class GlobalInformation implements Serializable {

	private final Map<String, Object> values = new HashMap<>();

	public static GlobalInformation getInstance() {
		return CDI.current().select(GlobalInformation.class).get();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked, so a wrong T fails only where the caller uses the value.
		return (T) values.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		// A key stored with a null value returns null, not the default.
		return (T) values.getOrDefault(key, defaultValue);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public boolean exists(String key) {
		return values.containsKey(key);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
