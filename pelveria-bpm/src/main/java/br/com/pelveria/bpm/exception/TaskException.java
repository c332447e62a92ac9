package br.com.pelveria.bpm.exception;

/**
 * Erro de uma ação sobre uma task.
 */
public class TaskException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public TaskException(String message) {
		super(message);
	}
}
