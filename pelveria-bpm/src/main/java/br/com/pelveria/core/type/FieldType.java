package br.com.pelveria.core.type;

/**
 * Como um filtro compara o campo com o valor.
 */
public enum FieldType {
	EQUALS,
	LIKE
}
