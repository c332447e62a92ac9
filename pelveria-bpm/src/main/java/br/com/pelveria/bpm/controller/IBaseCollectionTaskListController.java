/*
 * Contract for a holder of several task list controllers, exposing the current user's id and the
 * last tab.
 */
package br.com.pelveria.bpm.controller;

import java.io.Serializable;
import java.util.Collection;

public interface IBaseCollectionTaskListController extends Serializable {

  Collection<BaseListTaskController<?>> getListTaskAction();

  void addListTaskAction(BaseListTaskController<?> listTaskController);

  String getIdUser();

  Integer getLastTab();
}
