package br.com.pelveria.faces.controller;

import java.io.Serializable;

/**
 * Tela de lista com filtros sobre os itens do tipo E.
 */
public interface IListFilter<E> extends Serializable {
}
