/*
 * Plain holder of a process instance's id, definition id and business key, filled through its
 * setters from the REST JSON. BpmUtilsTest reads businessKey back from filterProcessInstance
 * results.
 */
package br.com.pelveria.bpm.bean;

import java.io.Serializable;

/**
 * Uma instância de processo, lida do JSON da API REST.
 */
public class ProcessInstanceBean implements Serializable {

	private String id;
	private String definitionId;
	private String businessKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
}
