/*
 * Keeps a list screen's filters in a LinkedHashMap keyed by field id, so iteration and tabs follow
 * creation order, along with its order fields and columns. saveLastSearch copies every filter into
 * a new map in GlobalInformation, and restoreLastSearch copies them back. Because both directions
 * copy, later edits on either side do not affect the other.
 */
package br.com.pelveria.core.crud.search;

import br.com.pelveria.core.cdi.GlobalInformation;
import br.com.pelveria.core.jpa.type.FieldOrder;
import br.com.pelveria.core.model.IColumnList;
import br.com.pelveria.core.type.FieldType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.Typed;

/**
 * A pesquisa que o CDI injeta em ISearch: filtros por id, na ordem em que foram criados; a última
 * pesquisa de cada tela fica na sessão.
 */
@Dependent
@Typed
public class Search<E> implements ISearch<E> {

	private final Map<String, FieldSearch> filters = new LinkedHashMap<>();
	private final List<FieldOrder> fieldsOrder = new ArrayList<>();
	private final List<IColumnList> columnsList = new ArrayList<>();

	/**
	 * A pesquisa é disparada como evento, e o CDI recusa um evento cuja classe tem variável de tipo:
	 * por isso cada instância é de uma subclasse sem parâmetro de tipo.
	 */
	@Produces
	@SuppressWarnings("unchecked")
	static <E> ISearch<E> newSearch() {
		return (ISearch<E>) new Search<Object>() {
		};
	}

	@Override
	public void restoreLastSearch(Class<?> controller) {
		Map<String, FieldSearch> lastSearch = GlobalInformation.getInstance().get(keyLastSearch(controller));
		if (lastSearch != null) {
			// A restored filter replaces a live one with the same id in its current position, and
			// new ids go to the end. Live filters missing from the saved search are kept. Nothing
			// changes when nothing was saved.
			lastSearch.values().forEach(f -> filters.put(f.getId(), new FieldSearch(f)));
		}
	}

	@Override
	public void saveLastSearch(Class<?> controller) {
		Map<String, FieldSearch> lastSearch = new LinkedHashMap<>();
		filters.values().forEach(f -> lastSearch.put(f.getId(), new FieldSearch(f)));
		GlobalInformation.getInstance().set(keyLastSearch(controller), lastSearch);
	}

	private static String keyLastSearch(Class<?> controller) {
		// For example, a controller class named a.B gives the key pelveria.search.a.B.
		return "pelveria.search." + controller.getName();
	}

	@Override
	public Map<String, FieldSearch> getFilters() {
		return filters;
	}

	@Override
	public void clearFilter() {
		// Only the values are cleared; the filters, their tabs and their JPA state remain.
		filters.values().forEach(f -> f.setValue(null));
	}

	@Override
	public List<String> tabs() {
		// Tabs follow the order of the first filter that uses each one, with nulls and repeats
		// removed. For example, filters with tabs A, null, B and A give [A, B].
		return filters.values().stream().map(FieldSearch::getTab).filter(Objects::nonNull).distinct()
				.collect(Collectors.toList());
	}

	@Override
	public void addFieldOrder(FieldOrder fieldOrder) {
		fieldsOrder.add(fieldOrder);
	}

	public List<FieldOrder> getFieldsOrder() {
		return fieldsOrder;
	}

	@Override
	public void removeFilter(String id) {
		filters.remove(id);
	}

	@Override
	public FieldSearch newSearchField(FieldType fieldType, String field, Object value) {
		FieldSearch fieldSearch = new FieldSearch(field, fieldType, value);
		// A new filter with an existing field id replaces the old one and keeps its position.
		filters.put(field, fieldSearch);
		return fieldSearch;
	}

	@Override
	public void activeAndAddParamWhereJpa(String id, String nameParam, Object valueParam) {
		// Map.of refuses a null name or value, so a null parameter throws here.
		activeAndAddParamsWhereJpa(id, Map.of(nameParam, valueParam));
	}

	@Override
	public void activeAndAddParamsWhereJpa(String id, Map<String, Object> paramsFilter) {
		activeWhereJpa(id);
		// The filter must already exist, because an unknown id makes get return null and the call
		// fails. The parameters are merged, so earlier ones with other names remain.
		filters.get(id).getParamsWhereJpa().putAll(paramsFilter);
	}

	@Override
	public void activeWhereJpa(String id) {
		filters.get(id).setActiveWhereJpa(true);
	}

	@Override
	public void deactiveWhereJpa(String id) {
		filters.get(id).setActiveWhereJpa(false);
	}

	@Override
	public List<IColumnList> getColumnsList() {
		return columnsList;
	}
}
