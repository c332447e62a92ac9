/*
 * Looks up a single running task through the engine's TaskService, fetched from CDI on every call,
 * and copies it into a TaskBean. The repository itself is reached through CDI in the same way by
 * getInstance.
 */
package br.com.pelveria.bpm.repository;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.util.DateUtils;

import java.util.Optional;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.spi.CDI;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.task.Task;

/**
 * Consultas de tasks pelo TaskService do engine.
 */
@ApplicationScoped
public class BpmRepository {

	public static BpmRepository getInstance() {
		return CDI.current().select(BpmRepository.class).get();
	}

	/**
	 * A task em andamento com esse id, com o formKey carregado; vazio se não existir.
	 */
	public Optional<TaskBean> searchAnyTask(String taskId) {
		// The engine fills the form key only after initializeFormKeys, and without it getFormKey
		// below would fail. singleResult returns null when no task matches, which becomes an empty
		// Optional.
		Task task = CDI.current().select(TaskService.class).get()
				.createTaskQuery()
				.taskId(taskId)
				.initializeFormKeys()
				.singleResult();
		return Optional.ofNullable(task).map(BpmRepository::toTaskBean);
	}

	private static TaskBean toTaskBean(Task task) {
		TaskBean taskBean = new TaskBean();
		taskBean.setId(task.getId());
		taskBean.setName(task.getName());
		taskBean.setAssignee(task.getAssignee());
		// The Date create time is converted into the LocalDateTime field through DateUtils.
		taskBean.setCreated(DateUtils.toLocalDateTime(task.getCreateTime()));
		taskBean.setFormKey(task.getFormKey());
		taskBean.setProcessDefinitionId(task.getProcessDefinitionId());
		taskBean.setProcessInstanceId(task.getProcessInstanceId());
		taskBean.setExecutionId(task.getExecutionId());
		taskBean.setTaskDefinitionKey(task.getTaskDefinitionKey());
		return taskBean;
	}
}
