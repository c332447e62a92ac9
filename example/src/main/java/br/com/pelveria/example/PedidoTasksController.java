/*
 * Shared base of the pedido task tabs. A subclass supplies the raw tasks through searchTasks, and
 * executeSearch turns each one into a PedidoCard kept in cards, which getListTask hands to the
 * base list controller. Each card is grouped by task definition key, titled with the instance's
 * business key and given the cliente variable as a detail. getRowStarts then splits a group's
 * current page into rows.
 */
package br.com.pelveria.example;

import br.com.pelveria.bpm.bean.BaseTaskDetailBean;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.controller.BaseListTaskController;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.bpm.type.QuantityTaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * O exemplo: uma aba de tasks do processo pedido, com o cliente e o número do pedido em cada card.
 */
public abstract class PedidoTasksController extends BaseListTaskController<PedidoCard> {

	private List<PedidoCard> cards = new ArrayList<>();

	/**
	 * As tasks desta aba.
	 */
	protected abstract List<TaskBean> searchTasks();

	@Override
	public void executeSearch() {
		BpmService bpm = BpmService.getInstance();
		cards = searchTasks().stream().map(task -> {
			PedidoCard card = new PedidoCard();
			card.setTask(task);
			// Only the aprovar key goes to the Aprovação group; any other key, null included,
			// falls into Análise.
			card.setGroup("aprovar".equals(task.getTaskDefinitionKey()) ? "Aprovação" : "Análise");
			card.setSubTitle(bpm.getBusinessKey(task.getProcessInstanceId()));
			card.addDetail(new BaseTaskDetailBean("Cliente",
					(String) bpm.getVariableRuntimeService(task.getProcessInstanceId(), "cliente")));
			// A card whose assignee is null is marked WARNING, and any assigned card is marked
			// INFO.
			card.setQuantityType(card.getAssignee() == null ? QuantityTaskType.WARNING : QuantityTaskType.INFO);
			replaceTaskNameFromTo(card);
			return card;
		}).collect(Collectors.toList());
	}

	/**
	 * O início de cada linha de cards da página atual do grupo.
	 */
	public List<Integer> getRowStarts(String group) {
		// The page can end before lastPaginator when the group has fewer cards. For example, with
		// first 0, last 8, 5 cards and 3 per row, end is 5 and the row starts are 0 and 3.
		int end = Math.min(getLastPaginator(), listTaskFiltered(group).size());
		return IntStream.iterate(getFirstPaginator(), i -> i < end, i -> i + getQuantityRow()).boxed()
				.collect(Collectors.toList());
	}

	@Override
	public List<PedidoCard> getListTask() {
		return cards;
	}

	@Override
	public List<String> getListProcessDefinitionKey() {
		return List.of("pedido");
	}

	@Override
	public Map<String, String> fromToTaskName() {
		return Map.of("Aprovar pedido", "Aprovação do pedido");
	}
}
