package br.com.pelveria.core.model;

import java.io.Serializable;

/**
 * Base das classes do modelo.
 */
public interface IBase extends Serializable {
}
