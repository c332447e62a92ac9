/*
 * Contract for a task list controller: search and list access, the task actions, the name filter,
 * order and page state, grouping and slicing of task cards, task-name renaming, and opening the
 * diagram. Two defaults fix the card layout: getQuantityRow sets how many tasks
 * nextListTaskFiltered returns per slice, and getCardColumns is derived from it. Implementations
 * supply the process definition keys that limit which task names are listed.
 */
package br.com.pelveria.bpm.controller;

import br.com.pelveria.bpm.bean.BaseTaskBean;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.core.crud.search.FieldSearch;
import br.com.pelveria.core.type.FieldType;
import br.com.pelveria.faces.controller.IListFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.metamodel.Attribute;

public interface IBaseListTaskController<E extends BaseTaskBean> extends IListFilter<E> {

  String getName();

  Integer getOrderTab();

  void executeSearch();

  List<E> getListTask();

  String getTaskNameFilter();

  void setTaskNameFilter(String taskNameFilter);

  String getFieldOrder();

  void setFieldOrder(String fieldOrder);

  Boolean getFieldOrderAsc();

  void setFieldOrderAsc(Boolean fieldOrderAsc);

  Integer getQuantityPaginator();

  void setQuantityPaginator(Integer quantityPaginator);

  List<String> getListTaskName();

  List<FieldSearch> getListFieldOrder();

  void executeTask(E taskExecute);

  void assigneeExecuteTask(E task);

  void assigneeTask(E task);

  void revokeTask(E task);

  List<String> getListGroupTask();

  boolean isGroupedTask();

  List<E> listTaskFiltered(String group);

  void replaceTaskNameFromTo(E taskBean);

  List<E> nextListTaskFiltered(String group, int indexStart);

  Optional<FieldSearch> getFieldSearch(String attributeOrId);

  <T> FieldSearch newSearchField(FieldType fieldType, Attribute<?, T> field, T value);

  /**
   * Size of each slice nextListTaskFiltered returns, and the divisor used by getCardColumns.
   */
  default int getQuantityRow() {
    return 4;
  }

  /**
   * Integer division; the default 4 rows give 3, and 5 rows would give 2.
   */
  default int getCardColumns() {
    return 12 / getQuantityRow();
  }

  boolean isShowPaginator();

  List<Integer> getListQuantityPaginator();

  Integer getPaginator();

  void setPaginator(Integer paginator);

  int getFirstPaginator();

  int getLastPaginator();

  List<String> getListProcessDefinitionKey();

  Map<String, String> fromToTaskName();

  String getTaskOrigin(String taskNameReplaced);

  String getTaskReplaced(String taskNameOrigin);

  void viewDiagram(BaseTaskBean taskBean);

  void viewDiagram(TaskBean taskBean);
}
