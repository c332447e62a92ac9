/*
 * Contract for the search of a list screen: filters looked up by id, order fields and columns,
 * saving and restoring the last search for each controller class, and switching a filter's JPA
 * where clause on or off with its parameters.
 */
package br.com.pelveria.core.crud.search;

import br.com.pelveria.core.jpa.type.FieldOrder;
import br.com.pelveria.core.model.IColumnList;
import br.com.pelveria.core.type.FieldType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Filtros, ordenação e colunas da pesquisa de uma tela de lista.
 */
public interface ISearch<E> extends Serializable {

	void restoreLastSearch(Class<?> controller);

	void saveLastSearch(Class<?> controller);

	Map<String, FieldSearch> getFilters();

	void clearFilter();

	List<String> tabs();

	void addFieldOrder(FieldOrder fieldOrder);

	void removeFilter(String id);

	FieldSearch newSearchField(FieldType fieldType, String field, Object value);

	void activeAndAddParamWhereJpa(String id, String nameParam, Object valueParam);

	void activeAndAddParamsWhereJpa(String id, Map<String, Object> paramsFilter);

	void activeWhereJpa(String id);

	void deactiveWhereJpa(String id);

	List<IColumnList> getColumnsList();
}
