/*
 * Static shortcuts on the current thread's FacesContext: redirect, add a global error message,
 * read and write session attributes, and read request parameters. Each one needs a current
 * FacesContext.
 */
package br.com.pelveria.faces.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Atalhos para o FacesContext da requisição atual.
 */
public final class JsfUtils {

	private JsfUtils() {
	}

	public static void redirect(String url) {
		try {
			FacesContext.getCurrentInstance().getExternalContext().redirect(url);
		} catch (IOException ex) {
			// The checked IOException is rethrown unchecked, so callers need no throws clause.
			throw new UncheckedIOException(ex);
		}
	}

	public static void addMessageError(Exception ex) {
		// A null client id makes the message global; the exception's message serves as both
		// summary and detail.
		FacesContext.getCurrentInstance()
				.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, ex.getMessage(), ex.getMessage()));
	}

	@SuppressWarnings("unchecked")
	public static <T> T getAttributeSession(String key) {
		return (T) FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(key);
	}

	public static void setAttributeSession(String key, Object value) {
		FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(key, value);
	}

	public static String getParameterRequest(String name) {
		return FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(name);
	}
}
