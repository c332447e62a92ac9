/*
 * Mutable value object for one engine task, with a getter and a setter for each field. JSON-B
 * fills it from the REST API through these accessors, and BpmRepository copies a Task into it
 * field by field.
 */
package br.com.pelveria.bpm.bean;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.json.bind.annotation.JsonbDateFormat;

/**
 * Uma task do engine, lida do JSON da API REST (JSON-B) ou do TaskService.
 */
public class TaskBean implements Serializable {

	private String id;
	private String name;
	private String assignee;
	/**
	 * The pattern expects milliseconds and a numeric offset such as +0000. LocalDateTime holds no
	 * zone, so the offset is not stored in the field.
	 */
	@JsonbDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
	private LocalDateTime created;
	private String formKey;
	private String processDefinitionId;
	private String processInstanceId;
	private String executionId;
	private String taskDefinitionKey;
	/**
	 * BpmRepository.toTaskBean leaves businessKey and revokeTask unset, so tasks loaded that way
	 * keep null and false here.
	 */
	private String businessKey;
	private boolean revokeTask;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public LocalDateTime getCreated() {
		return created;
	}

	public void setCreated(LocalDateTime created) {
		this.created = created;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public String getTaskDefinitionKey() {
		return taskDefinitionKey;
	}

	public void setTaskDefinitionKey(String taskDefinitionKey) {
		this.taskDefinitionKey = taskDefinitionKey;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public boolean isRevokeTask() {
		return revokeTask;
	}

	public void setRevokeTask(boolean revokeTask) {
		this.revokeTask = revokeTask;
	}
}
