package br.com.pelveria.faces.util;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Mensagens mostradas na página: erro no cabeçalho, sucesso no corpo sem trocar de página.
 */
public final class JavaScriptUtils {

	private JavaScriptUtils() {
	}

	public static void showMessageHeaderError(Exception ex) {
		JsfUtils.addMessageError(ex);
	}

	public static void showMessageBodySuccessNoRedirect() {
		// A null client id makes this a global message; the detail is null.
		FacesContext.getCurrentInstance().addMessage(null,
				new FacesMessage(FacesMessage.SEVERITY_INFO, "Operação realizada com sucesso", null));
	}
}
