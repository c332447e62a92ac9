/*
 * Fills one tab with the pedido tasks returned by the service's assignee filter. getOrderTab
 * returns 2, against 1 for the unassigned tab.
 */
package br.com.pelveria.example;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.service.BpmService;

import java.util.List;

/**
 * O exemplo: as tasks atribuídas ao usuário.
 */
public class MyTasksController extends PedidoTasksController {

	@Override
	protected List<TaskBean> searchTasks() {
		return BpmService.getInstance().filterTaskAssignee("pedido");
	}

	@Override
	public String getName() {
		return "Minhas tasks";
	}

	@Override
	public Integer getOrderTab() {
		return 2;
	}
}
