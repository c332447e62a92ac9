/*
 * Gives each JSF screen the session's UserInformation, looking it up through CDI on every call.
 */
package br.com.pelveria.faces.controller;

import br.com.pelveria.core.model.UserInformation;

import java.io.Serializable;

/**
 * Base das telas JSF.
 */
public abstract class BaseJsfController implements Serializable {

	public UserInformation getUserInformation() {
		return UserInformation.getInstance();
	}
}
