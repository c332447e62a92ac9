/*
 * A serializable user that carries only its id, fixed when it is built.
 */
package br.com.pelveria.core.model;

import java.io.Serializable;

/**
 * Usuário do sistema.
 */
public class User implements Serializable {

	private final Long id;

	public User(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
