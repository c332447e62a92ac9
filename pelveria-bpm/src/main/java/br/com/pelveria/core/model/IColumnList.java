package br.com.pelveria.core.model;

/**
 * Coluna de uma tabela de lista.
 */
public interface IColumnList {

	/**
	 * The name of the model field this column shows.
	 */
	String getField();
}
