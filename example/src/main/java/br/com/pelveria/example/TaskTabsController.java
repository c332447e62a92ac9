/*
 * Holds the two tabs of the task screen for the JSF view. The injected assigned and unassigned tab
 * controllers are registered with the base collection once, right after injection.
 */
package br.com.pelveria.example;

import br.com.pelveria.bpm.controller.BaseCollectionTaskListController;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * O exemplo: as duas abas da tela de tasks.
 */
@Named
@ViewScoped
public class TaskTabsController extends BaseCollectionTaskListController {

	@Inject
	private MyTasksController myTasks;
	@Inject
	private UnassignedTasksController unassignedTasks;

	@PostConstruct
	private void init() {
		addListTaskAction(myTasks);
		addListTaskAction(unassignedTasks);
	}
}
