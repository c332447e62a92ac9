package br.com.pelveria.core.exception;

/**
 * Erro de validação, com a mensagem a mostrar ao usuário.
 */
public class ValidationException extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods without throws clauses.
	 */
	public ValidationException(String message) {
		super(message);
	}
}
