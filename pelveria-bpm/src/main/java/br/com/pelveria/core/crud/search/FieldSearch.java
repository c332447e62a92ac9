package br.com.pelveria.core.crud.search;

import br.com.pelveria.core.type.FieldType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Um filtro da pesquisa: o campo, como compara e o valor informado. Um filtro "where JPA" é ligado
 * ou desligado e leva os seus parâmetros.
 */
public class FieldSearch implements Serializable {

	/**
	 * The filter's key in Search.getFilters(); it never changes.
	 */
	private final String id;
	private final FieldType fieldType;
	private String description;
	private String tab;
	private Object value;
	private boolean activeWhereJpa;
	private final Map<String, Object> paramsWhereJpa = new HashMap<>();

	public FieldSearch(String id, FieldType fieldType, Object value) {
		this.id = id;
		this.fieldType = fieldType;
		// The description starts as the id until setDescription replaces it.
		this.description = id;
		this.value = value;
	}

	/**
	 * Copy used to save and restore searches. The params map is copied, so changing it on one side
	 * leaves the other alone. The value object itself is shared.
	 */
	FieldSearch(FieldSearch other) {
		this(other.id, other.fieldType, other.value);
		this.description = other.description;
		this.tab = other.tab;
		this.activeWhereJpa = other.activeWhereJpa;
		this.paramsWhereJpa.putAll(other.paramsWhereJpa);
	}

	public String getId() {
		return id;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Um valor nulo ou um texto vazio não conta como informado.
	 */
	public boolean isAddedValue() {
		return value != null && !"".equals(value);
	}

	public boolean isActiveWhereJpa() {
		return activeWhereJpa;
	}

	public void setActiveWhereJpa(boolean activeWhereJpa) {
		this.activeWhereJpa = activeWhereJpa;
	}

	/**
	 * The live map: callers add parameters to it directly.
	 */
	public Map<String, Object> getParamsWhereJpa() {
		return paramsWhereJpa;
	}
}
