/*
 * An immutable, serializable pair that sorts a search by one field name, ascending when asc is
 * true and descending otherwise.
 */
package br.com.pelveria.core.jpa.type;

import java.io.Serializable;

/**
 * Ordenação da pesquisa por um campo.
 */
public class FieldOrder implements Serializable {

	private final String field;
	private final boolean asc;

	public FieldOrder(String field, boolean asc) {
		this.field = field;
		this.asc = asc;
	}

	public String getField() {
		return field;
	}

	public boolean isAsc() {
		return asc;
	}
}
