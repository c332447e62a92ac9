package br.com.pelveria.core.model;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.CDI;

/**
 * O usuário logado na sessão. Quem faz o login o preenche com set.
 */
@SessionScoped
public class UserInformation implements Serializable {

	/**
	 * Null until login calls set.
	 */
	private User user;

	public static UserInformation getInstance() {
		return CDI.current().select(UserInformation.class).get();
	}

	public User get() {
		return user;
	}

	public void set(User user) {
		this.user = user;
	}

	/**
	 * Ligado pela propriedade de sistema pelveria.systemTest durante os testes de sistema.
	 */
	public boolean isExecutionSystemTest() {
		// True only when the JVM property's value is "true", ignoring case.
		return Boolean.getBoolean("pelveria.systemTest");
	}
}
