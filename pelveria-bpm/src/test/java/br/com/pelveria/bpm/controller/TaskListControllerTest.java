/*
 * Drives task-list screens built on BaseListTaskController, and the tab container
 * BaseCollectionTaskListController, through CDI on the shared engine. PedidoTasks searches
 * "pedido" tasks through BpmService, counts its searches, groups the approval tasks and renames
 * them with fromToTaskName. MyTasks and Unassigned differ only in tab order and in whether
 * creation runs a search, and Observers records the search and clear events. The tests cover what
 * a new view restores, the refusals and redirects of assign, revoke and execute, grouping, paging,
 * filter lookups and tab order.
 */
package br.com.pelveria.bpm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pelveria.bpm.BpmTestHost;
import br.com.pelveria.bpm.bean.BaseTaskBean;
import br.com.pelveria.bpm.exception.TaskException;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.core.annotation.PelveRiaEventSearchAfter;
import br.com.pelveria.core.annotation.PelveRiaEventSearchBefore;
import br.com.pelveria.core.annotation.PelveRiaEventSearchClearAfter;
import br.com.pelveria.core.annotation.PelveRiaEventSearchClearBefore;
import br.com.pelveria.core.annotation.PelveRiaListController;
import br.com.pelveria.core.crud.search.ISearch;
import br.com.pelveria.core.jpa.type.FieldOrder;
import br.com.pelveria.core.model.IColumnList;
import br.com.pelveria.core.type.FieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.enterprise.event.Observes;

import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The application's task lists and their tabs, created by CDI.
 */
class TaskListControllerTest extends BpmTestHost {

	public static class Card extends BaseTaskBean {
	}

	/** The tasks of "pedido", grouped by whether they need approval. */
	public abstract static class PedidoTasks extends BaseListTaskController<Card> {
		List<Card> cards = new ArrayList<>();
		/**
		 * Counts executeSearch calls, which tells a test whether creating a view searched.
		 */
		int searches;

		@Override
		public String getName() {
			return "Minhas";
		}

		@Override
		public void executeSearch() {
			searches++;
			// An empty map sets no variable filter; "aprovar" tasks go to group "Aprovação", all
			// others to group "".
			cards = BpmService.getInstance().filterTask("pedido", Map.of()).stream().map(t -> {
				Card card = new Card();
				card.setTask(t);
				card.setGroup("aprovar".equals(t.getTaskDefinitionKey()) ? "Aprovação" : "");
				// Applies fromToTaskName to the card, so "Aprovar" is shown as "Aprovação".
				replaceTaskNameFromTo(card);
				return card;
			}).collect(Collectors.toList());
		}

		int searches() {
			return searches;
		}

		@Override
		public List<Card> getListTask() {
			return cards;
		}

		@Override
		public List<String> getListProcessDefinitionKey() {
			return List.of("pedido");
		}

		@Override
		public Map<String, String> fromToTaskName() {
			// Engine name to shown name; getTaskOrigin and getTaskReplaced are expected to read it
			// in both directions.
			return Map.of("Aprovar", "Aprovação");
		}
	}

	public static class MyTasks extends PedidoTasks {
		@Override
		public Integer getOrderTab() {
			// Order 2 puts this tab after Unassigned.
			return 2;
		}
	}

	/**
	 * With searchAllPosConstruct off, creating this view runs no search, as the count of zero
	 * checks.
	 */
	@PelveRiaListController(searchAllPosConstruct = false)
	public static class Unassigned extends PedidoTasks {
		@Override
		public Integer getOrderTab() {
			return 1;
		}
	}

	/**
	 * Concrete tab container, built with new rather than by CDI.
	 */
	public static class Tabs extends BaseCollectionTaskListController {
	}

	public static class Observers {
		/**
		 * Static because CDI creates the observer instances; cleared after each test.
		 */
		static final List<String> FIRED = new ArrayList<>();

		void before(@Observes @PelveRiaEventSearchBefore ISearch<?> search) {
			FIRED.add("before");
		}

		void after(@Observes @PelveRiaEventSearchAfter ISearch<?> search) {
			FIRED.add("after");
		}

		void clearBefore(@Observes @PelveRiaEventSearchClearBefore ISearch<?> search) {
			// The "cor" value tells whether clearing has already happened: "azul" before it, null
			// after.
			FIRED.add("clearBefore:" + search.getFilters().get("cor").getValue());
		}

		void clearAfter(@Observes @PelveRiaEventSearchClearAfter ISearch<?> search) {
			FIRED.add("clearAfter:" + search.getFilters().get("cor").getValue());
		}
	}

	@Override
	protected Class<?>[] beans() {
		// Observers is a bean so its @Observes methods receive the screens' events.
		return new Class<?>[] {MyTasks.class, Unassigned.class, Observers.class};
	}

	@AfterEach
	void systemTestOff() {
		// The system-test switch is a JVM property; clearing it keeps it from leaking into later
		// tests.
		System.clearProperty("pelveria.systemTest");
		Observers.FIRED.clear();
	}

	@Test
	void creationClearsTheContextRestoresTheSearchAndTheTab() {
		String id = taskId(start("pedido", "L-1"));
		// A task context is set so the test can check that creating the list clears it.
		BpmService.getInstance().setTaskContext(id);
		MyTasks tasks = view(MyTasks.class);
		// One search, run by creation.
		assertEquals(1, tasks.searches());
		assertTrue(BpmService.getInstance().isNotTaskContext());
		tasks.newSearchField(FieldType.EQUALS, "cor", "azul");
		// The search runs between the before and after events and adds no message.
		tasks.fillDataModelList();
		assertEquals("", messages());
		assertEquals(List.of("before", "after"), Observers.FIRED);
		tasks.setPaginator(3);
		tasks.setTaskNameFilter("Aprovação");
		// The task is first given to user 20; a new view must then return with this view's filter,
		// page and name filter.
		tasks.revokeTask(assigned(id));
		tasks = view(MyTasks.class);
		assertEquals("azul", tasks.getFieldSearch("cor").orElseThrow().getValue());
		assertEquals(3, tasks.getPaginator());
		assertEquals("Aprovação", tasks.getTaskNameFilter());
		// Page 3 gives rows 40 to 60, consistent with 20 rows a page: (3 - 1) * 20 and 3 * 20.
		assertEquals(40, tasks.getFirstPaginator());
		assertEquals(60, tasks.getLastPaginator());
		assertEquals(0, view(Unassigned.class).searches());

		// With pelveria.systemTest set, a new view still searches once on creation; after
		// clearFilter and fillDataModelList, a new view is expected to search none.
		System.setProperty("pelveria.systemTest", "true");
		assertEquals(1, view(MyTasks.class).searches());
		tasks = view(MyTasks.class);
		tasks.clearFilter();
		// The clear events bracket the reset: "cor" is still "azul" before it and null after.
		assertEquals(List.of("before", "after", "clearBefore:azul", "clearAfter:null"), Observers.FIRED);
		tasks.fillDataModelList();
		assertEquals(0, view(MyTasks.class).searches());
	}

	/**
	 * Gives the task to user 20, not the signed-in user 10, and takes the card from a fresh search
	 * so it sees that assignee.
	 */
	Card assigned(String id) {
		engine().getTaskService().setAssignee(id, "20");
		Card card = new Card();
		card.setTask(BpmService.getInstance().filterTask("pedido", Map.of()).stream()
				.filter(t -> t.getId().equals(id)).findAny().orElseThrow());
		return card;
	}

	/**
	 * Throws NoSuchElementException when the last search holds no card with that id.
	 */
	static Card card(MyTasks tasks, String id) {
		return tasks.getListTask().stream().filter(c -> c.getId().equals(id)).findAny().orElseThrow();
	}

	@Test
	void taskActionsAndTheirRefusals() {
		ProcessInstance first = start("pedido", "L-2");
		ProcessInstance second = start("pedido", "L-3");
		MyTasks tasks = view(MyTasks.class);
		Card analyse = card(tasks, taskId(first));
		// Executing an unassigned task is refused with a message rather than an exception.
		tasks.executeTask(analyse);
		assertEquals("Essa task precisa ser atribuída antes de ser executada", messages());
		// Revoking an unassigned task throws TaskException; the next line checks its message.
		assertThrows(TaskException.class, () -> tasks.revokeTask(analyse));
		assertEquals("A task precisa estar atribuída para ser devolvida",
				assertThrows(TaskException.class, () -> tasks.revokeTask(analyse)).getMessage());
		// Assigning sets the signed-in user, "10", as assignee.
		tasks.assigneeTask(analyse);
		assertEquals(USER, engine().getTaskService().createTaskQuery().taskId(analyse.getId()).singleResult()
				.getAssignee());
		// analisar has no form key; the instance is expected to move on to aprovar, whose task id
		// is read next.
		tasks.executeTask(analyse);
		String approve = taskId(first);
		// Assign-and-execute in one step moves the second instance to aprovar as well.
		tasks.assigneeExecuteTask(card(tasks, taskId(second)));
		assertEquals("aprovar", engine().getTaskService().createTaskQuery().taskId(taskId(second)).singleResult()
				.getTaskDefinitionKey());

		// The approval task belongs to user 20, so assigning and assign-and-execute are each
		// refused with the same message.
		Card approval = assigned(approve);
		tasks.assigneeTask(approval);
		tasks.assigneeExecuteTask(approval);
		assertTrue(messages().endsWith("|Essa task já foi atribuída para outro usuário|Essa task já foi atribuída para outro usuário"));
		// Revoking is expected to succeed on another user's task and leave no assignee.
		tasks.revokeTask(approval);
		assertNull(engine().getTaskService().createTaskQuery().taskId(approve).singleResult().getAssignee());
		// A fresh search so the card sees the task unassigned.
		tasks.executeSearch();
		Card free = card(tasks, approve);
		tasks.assigneeExecuteTask(free);
		// With a form key, execution redirects to the form: revokeTask=S when this call did the
		// assigning, N below when the task was already assigned.
		assertEquals("aprovar.xhtml?taskId=" + approve + "&revokeTask=S", response.getHeader("Location"));
		// signIn gives a new response, so the Location read next comes only from this call.
		signIn();
		tasks.executeTask(free);
		assertEquals("aprovar.xhtml?taskId=" + approve + "&revokeTask=N", response.getHeader("Location"));
	}

	@Test
	void groupsNamesPagingAndSearchLookups() {
		for (String key : List.of("L-4", "L-5", "L-6")) {
			start("pedido", key);
		}
		// The fourth instance passes analisar, leaving three analisar tasks and one aprovar task
		// open.
		engine().getTaskService().complete(taskId(start("pedido", "L-7")));
		MyTasks tasks = view(MyTasks.class);
		tasks.executeSearch();
		assertEquals(List.of("", "Aprovação"), tasks.getListGroupTask());
		assertTrue(tasks.isGroupedTask());
		// Names after renaming; the line break of "Analisar\npedido" is expected to be gone.
		assertEquals(List.of("Analisarpedido", "Aprovação"), tasks.getListTaskName());
		// Group "" holds the three analisar cards; a name filter of "Aprovação" leaves none there
		// but matches in group "Aprovação".
		assertEquals(3, tasks.listTaskFiltered("").size());
		tasks.setTaskNameFilter("Aprovação");
		assertEquals(0, tasks.listTaskFiltered("").size());
		assertEquals("Aprovação", tasks.listTaskFiltered("Aprovação").get(0).getName());
		tasks.setTaskNameFilter("Analisarpedido");
		// From index 0 all three, from 2 the last one; a negative start gives none and 4, past the
		// size of 3, throws.
		assertEquals(3, tasks.nextListTaskFiltered("", 0).size());
		assertEquals(1, tasks.nextListTaskFiltered("", 2).size());
		assertEquals(0, tasks.nextListTaskFiltered("", -1).size());
		assertThrows(RuntimeException.class, () -> tasks.nextListTaskFiltered("", 4));
		// Names not in the map pass through unchanged, and a null name is replaced by "".
		assertEquals("Aprovar", tasks.getTaskOrigin("Aprovação"));
		assertEquals("Outra", tasks.getTaskOrigin("Outra"));
		assertEquals("Aprovação", tasks.getTaskReplaced("Aprovar"));
		assertEquals("", tasks.getTaskReplaced(null));

		// cor and cliente share tab "Geral", so the tab list holds it once; the field order is
		// expected to hold cliente then cor, without nome.
		tasks.newSearchField(FieldType.EQUALS, "cor", "azul").setTab("Geral");
		tasks.newSearchField(FieldType.LIKE, "nome", null).setDescription("cor");
		tasks.newSearchField(FieldType.LIKE, "cliente", null).setTab("Geral");
		assertEquals(List.of("Geral"), tasks.getListTabFilter());
		assertEquals(List.of("cliente", "cor"), tasks.getListFieldOrder().stream().map(f -> f.getId())
				.collect(Collectors.toList()));
		// Switches the "cor" filter into the JPA where clause with a parameter, then out again.
		tasks.activeAndAddParamWhereJpa("cor", "valor", 1);
		assertTrue(tasks.getFilters().get("cor").isActiveWhereJpa());
		tasks.deactiveWhereJpa("cor");
		assertFalse(tasks.getFilters().get("cor").isActiveWhereJpa());
		tasks.removeFieldSearch("nome");
		// Removing nome keeps the others in the order they were added.
		assertEquals(List.of("cor", "cliente"), new ArrayList<>(tasks.getFilters().keySet()));
		tasks.addFieldOrder(new FieldOrder("cor", true));
		// A column is found only in the search's column list; an order on "cor" alone adds none.
		assertTrue(tasks.getColumnDataTable("cor").isEmpty());
		// IColumnList has one method, so a lambda serves as a column for field "cor".
		IColumnList column = () -> "cor";
		tasks.getSearch().getColumnsList().add(column);
		assertEquals(column, tasks.getColumnDataTable("cor").orElseThrow());
		assertTrue(tasks.getColumnDataTable("nome").isEmpty());
		assertEquals("Nenhum registro encontrado", tasks.getMessageNoRecordFound());

		// Redirects to the diagram page with the card's task id.
		tasks.viewDiagram(tasks.getListTask().get(0));
		assertEquals("../bpmn/diagram.jsf?taskId=" + tasks.getListTask().get(0).getId(), response.getHeader("Location"));
	}

	@Test
	void tabsInOrderWithTheLastOneFromTheSession() {
		Tabs tabs = new Tabs();
		MyTasks mine = view(MyTasks.class);
		tabs.addListTaskAction(mine);
		tabs.addListTaskAction(view(Unassigned.class));
		// Added as 2 then 1, the tabs are expected back in getOrderTab order.
		assertEquals(List.of(1, 2), tabs.getListTaskAction().stream().map(t -> t.getOrderTab())
				.collect(Collectors.toList()));
		// The signed-in user's id, as text.
		assertEquals(USER, tabs.getIdUser());
		assertEquals(1, tabs.getLastTab());
		// Actions on a blank task and on a task id that does not exist still record MyTasks' tab,
		// 2, as the last tab.
		mine.viewDiagram(new br.com.pelveria.bpm.bean.TaskBean());
		mine.executeTask(new Card() {
			@Override
			public String getId() {
				return "nao-existe";
			}
		});
		assertEquals(2, tabs.getLastTab());
	}
}
