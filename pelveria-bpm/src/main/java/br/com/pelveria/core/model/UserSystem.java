package br.com.pelveria.core.model;

/**
 * O usuário do próprio sistema, com o id da propriedade de sistema pelveria.systemUser (1 se não houver).
 */
public final class UserSystem {

	private UserSystem() {
	}

	public static User get() {
		// A new User on each call; a property that is not a number also gives 1.
		return new User(Long.getLong("pelveria.systemUser", 1L));
	}
}
