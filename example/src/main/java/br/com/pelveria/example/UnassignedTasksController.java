/*
 * Fills one tab with pedido tasks queried with the filter unassigned=true. getOrderTab returns 1,
 * which places it ahead of the assigned tab's 2.
 */
package br.com.pelveria.example;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.service.BpmService;

import java.util.List;
import java.util.Map;

/**
 * O exemplo: as tasks ainda sem responsável.
 */
public class UnassignedTasksController extends PedidoTasksController {

	@Override
	protected List<TaskBean> searchTasks() {
		return BpmService.getInstance().filterTask("pedido", Map.of("unassigned", "true"));
	}

	@Override
	public String getName() {
		return "Sem responsável";
	}

	@Override
	public Integer getOrderTab() {
		return 1;
	}
}
