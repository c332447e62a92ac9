/*
 * Keeps task-list controllers and returns them ordered by tab order, and gives the current user's
 * id and the last selected tab read from the JSF session.
 */
package br.com.pelveria.bpm.controller;

import br.com.pelveria.core.model.UserInformation;
import br.com.pelveria.faces.util.JsfUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseCollectionTaskListController implements IBaseCollectionTaskListController {

	private final List<BaseListTaskController<?>> listTaskAction = new ArrayList<>();

	@Override
	public Collection<BaseListTaskController<?>> getListTaskAction() {
		// Sorts into a new list on each call, so the stored list keeps insertion order; the stream
		// sort is stable, so equal orders stay in insertion order.
		return listTaskAction.stream().sorted(Comparator.comparingInt(IBaseListTaskController::getOrderTab))
				.collect(Collectors.toList());
	}

	@Override
	public void addListTaskAction(BaseListTaskController<?> baseListTaskAction) {
		listTaskAction.add(baseListTaskAction);
	}

	@Override
	public String getIdUser() {
		return UserInformation.getInstance().get().getId().toString();
	}

	// Falls back to the first tab when no tab is stored in the session
	@Override
	public Integer getLastTab() {
		final Integer tab = JsfUtils.getAttributeSession("session.task.tab");
		// A stored 0 is treated like a missing value and also gives 1.
		if (tab == null || tab == 0) {
			return 1;
		}
		return tab;
	}

}
