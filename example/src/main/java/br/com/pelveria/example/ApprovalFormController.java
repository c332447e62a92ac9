package br.com.pelveria.example;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.faces.util.JsfUtils;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * O exemplo: o formulário do formKey aprovar.jsf. Recebe taskId e revokeTask, põe a task no contexto e
 * a conclui, ou cancela e, se ela foi atribuída ao abrir (revokeTask=S), a devolve.
 */
@Named
@ViewScoped
public class ApprovalFormController implements Serializable {

	private TaskBean task;
	/**
	 * Starts as true, so completing without touching the field sends aprovado=true.
	 */
	private boolean aprovado = true;

	@PostConstruct
	private void init() {
		String taskId = JsfUtils.getParameterRequest("taskId");
		// Only the exact value "S" takes the revoke path. An absent parameter or any other value
		// uses the plain task context.
		if ("S".equals(JsfUtils.getParameterRequest("revokeTask"))) {
			BpmService.getInstance().setTaskContextWithRevokeOnCancelReturn(taskId);
		} else {
			BpmService.getInstance().setTaskContext(taskId);
		}
		// An empty task context leaves task null, and the page reads it through getTask.
		task = BpmService.getInstance().getTaskContext().orElse(null);
	}

	public void complete() {
		BpmService.getInstance().completeTaskContext(Map.of("aprovado", aprovado));
		JsfUtils.redirect("tasks.jsf");
	}

	public void cancel() {
		BpmService.getInstance().cancelAssigneeAndRemoveTaskContext();
		JsfUtils.redirect("tasks.jsf");
	}

	public TaskBean getTask() {
		return task;
	}

	public boolean isAprovado() {
		return aprovado;
	}

	public void setAprovado(boolean aprovado) {
		this.aprovado = aprovado;
	}
}
