/*
 * Holds one field/value pair of task detail: the value as display text plus a typed form, which
 * the two-argument constructor sets to the same text.
 */
package br.com.pelveria.bpm.bean;

public class BaseTaskDetailBean {

	private String field;
	private String value;
	private Object valueTyped;

	public BaseTaskDetailBean(final String field, final String value) {
		this.field = field;
		this.value = value;
		this.valueTyped = value;
	}

	public BaseTaskDetailBean(final String field, final String value, final Object valueTyped) {
		this.field = field;
		this.value = value;
		this.valueTyped = valueTyped;
	}

	public String getField() {
		return field;
	}

	public void setField(final String campo) {
		this.field = campo;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public Object getValueTyped() {
		return valueTyped;
	}

	/**
	 * Not tied to value; setValue leaves the typed form as it was.
	 */
	public void setValueTyped(Object valueTyped) {
		this.valueTyped = valueTyped;
	}

}
