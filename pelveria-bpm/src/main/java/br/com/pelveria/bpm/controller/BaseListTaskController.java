/*
 * Drives a JSF page that lists Camunda user tasks as cards grouped by task group, with a task-name
 * filter, ordering and paging state, and actions to claim, execute, unassign or open a task's
 * diagram. Filters, columns and the last search live in the injected ISearch, and the list events
 * are fired with that same object. When the bean is created it clears the BPM task context,
 * restores the last search, may run a search, and then reloads per-tab UI state from the HTTP
 * session. Each task action writes that state back to the session before it does anything else, so
 * the page comes back the same after a redirect. Task names shown for filtering come from a native
 * query over the engine's task tables and can be renamed for display through fromToTaskName.
 */
package br.com.pelveria.bpm.controller;

import br.com.pelveria.bpm.bean.BaseTaskBean;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.exception.TaskException;
import br.com.pelveria.bpm.repository.BpmRepository;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.core.annotation.PelveRiaEventSearchAfter;
import br.com.pelveria.core.annotation.PelveRiaEventSearchBefore;
import br.com.pelveria.core.annotation.PelveRiaEventSearchClearAfter;
import br.com.pelveria.core.annotation.PelveRiaEventSearchClearBefore;
import br.com.pelveria.core.annotation.PelveRiaListController;
import br.com.pelveria.core.annotation.PelveRiaListTask;
import br.com.pelveria.core.crud.search.FieldSearch;
import br.com.pelveria.core.crud.search.ISearch;
import br.com.pelveria.core.jpa.type.FieldOrder;
import br.com.pelveria.core.model.IColumnList;
import br.com.pelveria.core.type.FieldType;
import br.com.pelveria.core.util.BundleUtils;
import br.com.pelveria.faces.controller.BaseJsfController;
import br.com.pelveria.faces.util.JavaScriptUtils;
import br.com.pelveria.faces.util.JsfUtils;
import br.com.pelveria.util.CollectionUtils;
import br.com.pelveria.util.LogUtils;
import br.com.pelveria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;
import javax.persistence.metamodel.Attribute;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.task.Task;

/**
 * Subclasses must supply getName, getOrderTab, executeSearch, getListTask and
 * getListProcessDefinitionKey, which this class calls but does not implement; getOrderTab also
 * forms the session keys, so two subclasses returning the same value share saved tab state.
 */
@PelveRiaListTask
public abstract class BaseListTaskController<E extends BaseTaskBean> extends BaseJsfController implements IBaseListTaskController<E> {

  /**
   * All the filter, order, column and where-clause methods below delegate to this object.
   */
  @Inject
  private ISearch<E> search;
  /**
   * The clear pair of events wraps clearFilter, and the search pair wraps executeSearch only
   * inside fillDataModelList; init and the task actions call executeSearch without firing them.
   */
  @Inject
  @PelveRiaEventSearchClearBefore
  private Event<ISearch<E>> eventSearchClearBefore;
  @Inject
  @PelveRiaEventSearchClearAfter
  private Event<ISearch<E>> eventSearchClearAfter;
  @Inject
  @PelveRiaEventSearchBefore
  private Event<ISearch<E>> eventSearchBefore;
  @Inject
  @PelveRiaEventSearchAfter
  private Event<ISearch<E>> eventSearchAfter;
  /**
   * Compared with task names that have their newlines removed; null or empty turns the filter off.
   */
  private String taskNameFilter;
  private String fieldOrder;
  /**
   * Defaults are ascending order, 20 items per page and page 1, which is 1-based as
   * getFirstPaginator shows.
   */
  private boolean fieldOrderAsc = true;
  private Integer quantityPaginator = 20;
  private Integer paginator = 1;
  /**
   * Filled lazily by loadListTaskNames and then reused; an empty result is not kept as a cache, so
   * the query runs again on the next call.
   */
  private List<String> listTaskName;

  @PostConstruct
  private void init() {
    // DiagramController falls back to this task context when no taskId parameter is given, and it
    // is cleared whenever a list controller is created.
    BpmService.getInstance().removeTaskContext();
    // Restores the search that fillDataModelList saved under this class, so the filter check below
    // sees those values.
    getSearch().restoreLastSearch(this.getClass());
    var listController = this.getClass().getAnnotation(PelveRiaListController.class);
    // With no @PelveRiaListController annotation the search runs on creation; with one, its
    // searchAllPosConstruct flag decides.
    var executeSearchPostConstruct = listController == null || listController.searchAllPosConstruct();
    // True when any filter has a value added, for example one restored from the last search.
    var hasFilter = getSearch().getFilters().entrySet().stream().anyMatch(m -> m.getValue().isAddedValue());
    // During a system-test execution the search runs only if a filter is set, and in every case it
    // needs the annotation flag; e.g. a test run with no filters skips it, while a normal user on
    // a class without the annotation gets it.
    if ((!getUserInformation().isExecutionSystemTest() || hasFilter) && executeSearchPostConstruct) {
      executeSearch();
    }
    // Tab state is restored after the initial search, so that search ran with the field defaults
    // and not with the session values.
    restoreTabSession();
  }

  public ISearch<E> getSearch() {
    return search;
  }

  @Override
  public void executeTask(E taskExecute) {
    saveTabSession();
    try {
      var task = BpmRepository.getInstance()
          .searchAnyTask(taskExecute.getId())
          .orElse(null);
      if (task == null) {
        return;
      }
      // Thrown inside the try block, so the user sees it as a JSF error message.
      if (task.getAssignee() == null || task.getAssignee().isEmpty()) {
        throw new TaskException("Essa task precisa ser atribuída antes de ser executada");
      }
      // With no form key the task is completed at once and the list is not refreshed here;
      // otherwise the browser goes to the form with revokeTask=N.
      if (task.getFormKey() == null || task.getFormKey().isEmpty()) {
        endTask(task);
      } else {
        JsfUtils.redirect(adicionaParametrosTaskIdCallbackUrl(task, false));
      }
    } catch (Exception ex) {
      JsfUtils.addMessageError(ex);
    }
  }

  @Override
  public void assigneeExecuteTask(E task) {
    saveTabSession();
    try {
      verifyTaskAssigneed(task);
      BpmService.getInstance().claim(task.getId());
      // The form key is read from the bean's task, not reloaded from the repository.
      if (task.getTask().getFormKey() == null || task.getTask().getFormKey().isEmpty()) {
        BpmService.getInstance().complete(task.getId());
        executeSearch();
      } else {
        JsfUtils.redirect(adicionaParametrosTaskIdCallbackUrl(task.getTask(), true));
      }
    } catch (Exception ex) {
      JsfUtils.addMessageError(ex);
    }
  }

  @Override
  public void assigneeTask(E task) {
    saveTabSession();
    try {
      verifyTaskAssigneed(task);
      BpmService.getInstance().claim(task.getId(), getUserInformation().get().getId().toString());
      executeSearch();
    } catch (Exception ex) {
      JsfUtils.addMessageError(ex);
    }
  }

  @Override
  public void revokeTask(E task) {
    saveTabSession();
    if (task.getAssignee() == null || task.getAssignee().isEmpty()) {
      throw new TaskException(BundleUtils.messageBundle("message.taskNaoAtribuida"));
    }
    BpmService.getInstance().setAssignee(task.getId(), null);
    executeSearch();
  }

  /**
   * Runs the search between its before and after events and then saves it for init to restore;
   * failures show as a header error, not a JSF message.
   */
  public void fillDataModelList() {
    try {
      eventSearchBefore.fire(search);
      executeSearch();
      eventSearchAfter.fire(search);
      search.saveLastSearch(this.getClass());
    } catch (Exception ex) {
      JavaScriptUtils.showMessageHeaderError(ex);
    }
  }

  @Override
  public List<String> getListTaskName() {
    loadListTaskNames();
    return listTaskName;
  }

  @Override
  public List<FieldSearch> getListFieldOrder() {
    return search.getFilters()
        .entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .collect(Collectors.toMap(FieldSearch::getDescription, Function.identity(), (e, r) -> e))
        .entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .sorted(Comparator.comparing(FieldSearch::getDescription))
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getListGroupTask() {
    return getListTask()
        .stream()
        .map(BaseTaskBean::getGroup)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  @Override
  public boolean isGroupedTask() {
    return getListGroupTask()
        .stream()
        .anyMatch(g -> !g.isEmpty());
  }

  @Override
  public List<E> listTaskFiltered(String group) {
    return getListTask()
        .stream()
        .filter(t -> t.getGroup().equals(group))
        .filter(t -> {
          if (StringUtils.isNullOrEmpty(taskNameFilter)) {
            return true;
          }
          return t.getName().replace("\n", "").equals(taskNameFilter);
        })
        .collect(Collectors.toList());
  }

  /**
   * Looks the name up with newlines turned into spaces, and falls back to the original name when
   * there is no entry or the mapped value is empty; e.g. the map {"Approve Order": "Review"} turns
   * "Approve\nOrder" into "Review".
   */
  private String nameTaskTo(String nameTaskFrom) {
    var nameTaskTo = fromToTaskName().getOrDefault(nameTaskFrom.replace("\n", " "), nameTaskFrom);
    if (StringUtils.isNullOrEmpty(nameTaskTo)) {
      return nameTaskFrom;
    }
    return nameTaskTo;
  }

  @Override
  public void replaceTaskNameFromTo(E taskBean) {
    var nameTaskTo = nameTaskTo(taskBean.getTask().getName());
    taskBean.getTask().setName(nameTaskTo);
  }

  @Override
  public List<E> nextListTaskFiltered(String group, int indexStart) {
    if (indexStart < 0) {
      return new ArrayList<>();
    }
    try {
      int indexEnd = Math.min(indexStart + getQuantityRow(), listTaskFiltered(group).size());
      return listTaskFiltered(group).subList(indexStart, indexEnd);
    } catch (Exception ex) {
      LogUtils.warning(ex.getMessage());
      throw new RuntimeException(ex);
    }
  }

  public void clearFilter() {
    eventSearchClearBefore.fire(search);
    search.clearFilter();
    eventSearchClearAfter.fire(search);
  }

  public List<String> getListTabFilter() {
    return getSearch().tabs();
  }

  public Map<String, FieldSearch> getFilters() {
    return getSearch().getFilters();
  }

  @Override
  public Optional<FieldSearch> getFieldSearch(String attributeOrId) {
    return getSearch().getFilters()
        .entrySet()
        .stream()
        .filter(es -> es.getKey().equals(attributeOrId))
        .map(Map.Entry::getValue)
        .findAny();
  }

  public void addFieldOrder(FieldOrder fieldOrder) {
    getSearch().addFieldOrder(fieldOrder);
  }

  public void removeFieldSearch(String attributeOrId) {
    getSearch().removeFilter(attributeOrId);
  }

  public FieldSearch newSearchField(FieldType fieldType, String field, Object value) {
    return getSearch().newSearchField(fieldType, field, value);
  }

  @Override
  public <T> FieldSearch newSearchField(FieldType fieldType, Attribute<?, T> field, T value) {
    return getSearch().newSearchField(fieldType, field.getName(), value);
  }

  public void activeAndAddParamWhereJpa(String id, String nameParam, Object valueParam) {
    getSearch().activeAndAddParamWhereJpa(id, nameParam, valueParam);
  }

  public void activeAndAddParamsWhereJpa(String id, Map<String, Object> paramsFilter) {
    getSearch().activeAndAddParamsWhereJpa(id, paramsFilter);
  }

  public void activeWhereJpa(String id) {
    getSearch().activeWhereJpa(id);
  }

  public void deactiveWhereJpa(String id) {
    getSearch().deactiveWhereJpa(id);
  }

  public Optional<IColumnList> getColumnDataTable(String field) {
    // Gives an empty result when the search has no column list, without running the stream.
    if (CollectionUtils.isNullOrEmpty(getSearch().getColumnsList())) {
      return Optional.empty();
    }
    return getSearch().getColumnsList()
        .stream()
        .filter(c -> c.getField().equals(field))
        .findAny();
  }

  @Override
  public boolean isShowPaginator() {
    return false;
  }

  @Override
  public List<Integer> getListQuantityPaginator() {
    return List.of(4, 8, 12, 16, 20, 40, 60, 80, 100, 200, 500);
  }

  @Override
  public String getTaskNameFilter() {
    return taskNameFilter;
  }

  @Override
  public void setTaskNameFilter(String taskNameFilter) {
    this.taskNameFilter = taskNameFilter;
  }

  @Override
  public String getFieldOrder() {
    return fieldOrder;
  }

  @Override
  public void setFieldOrder(String fieldOrder) {
    this.fieldOrder = fieldOrder;
  }

  @Override
  public Boolean getFieldOrderAsc() {
    return fieldOrderAsc;
  }

  @Override
  public void setFieldOrderAsc(Boolean fieldOrderAsc) {
    this.fieldOrderAsc = fieldOrderAsc;
  }

  @Override
  public Integer getQuantityPaginator() {
    return quantityPaginator;
  }

  @Override
  public void setQuantityPaginator(Integer quantityPaginator) {
    this.quantityPaginator = quantityPaginator;
  }

  @Override
  public Integer getPaginator() {
    return paginator;
  }

  @Override
  public void setPaginator(Integer paginator) {
    this.paginator = paginator;
  }

  @Override
  public int getFirstPaginator() {
    return (paginator - 1) * getQuantityPaginator();
  }

  @Override
  public int getLastPaginator() {
    return paginator * getQuantityPaginator();
  }

  /**
   * Adds "&" when the form key already has a query string; e.g. "form.jsf?x=1" with id "t1" and
   * revokeTask true gives "form.jsf?x=1&taskId=t1&revokeTask=S".
   */
  private String adicionaParametrosTaskIdCallbackUrl(TaskBean task, boolean revokeTask) {
    var separador = task.getFormKey().contains("?") ? "&" : "?";
    return task.getFormKey()
        .concat(separador)
        .concat("taskId=" + task.getId())
        .concat("&revokeTask=" + (revokeTask ? "S" : "N"));
  }

  private void endTask(TaskBean task) {
    BpmService.getInstance().complete(task.getId());
  }

  /**
   * Passes when the task is gone, has no assignee or belongs to the current user; it throws only
   * when another user id is set.
   */
  private void verifyTaskAssigneed(E task) {
    TaskBean taskAtual = BpmRepository.getInstance()
        .searchAnyTask(task.getId())
        .orElse(null);
    if (taskAtual == null) {
      return;
    }
    if (taskAtual.getAssignee() != null && !taskAtual.getAssignee().equals(getUserInformation().get().getId().toString())) {
      throw new TaskException("Essa task já foi atribuída para outro usuário");
    }
  }

  /**
   * A non-empty cached list returns at once; otherwise the names are queried and rebuilt.
   */
  private void loadListTaskNames() {
    if (listTaskName == null) {
      listTaskName = new ArrayList<>();
    }
    if (!listTaskName.isEmpty()) {
      return;
    }
    // Joins one condition per key; keys ["a", "b"] give "PROCINST.PROC_DEF_KEY_ = 'a' OR
    // PROCINST.PROC_DEF_KEY_ = 'b'".
    var clauseInProcessDefKey = getListProcessDefinitionKey()
        .stream()
        .map(l -> "PROCINST.PROC_DEF_KEY_ = '" + l + "'")
        .collect(Collectors.joining(" OR "));
    // Selects running tasks whose process instance belongs to those definitions; the NOT EXISTS
    // keeps one row per name, the one with no matching task of the same name and a higher ID_, so
    // each name comes back once.
    listTaskName = CDI.current()
        .select(TaskService.class)
        .get()
        .createNativeTaskQuery()
        .sql(
            "SELECT TASK.* " +
                "FROM ACT_RU_TASK TASK " +
                "WHERE TASK.PROC_INST_ID_ IN (" +
                "SELECT PROCINST.PROC_INST_ID_ " +
                "                             FROM ACT_HI_PROCINST PROCINST " +
                "                             WHERE " + clauseInProcessDefKey + ") AND " +
                //Evita repetir o nome de task que está nos PIs
                "      NOT EXISTS( SELECT 0 " +
                "                  FROM ACT_RU_TASK X " +
                "                  WHERE X.name_ = TASK.NAME_ AND" +
                "                        X.PROC_INST_ID_ IN (SELECT PROCINST.PROC_INST_ID_ " +
                "                                            FROM ACT_HI_PROCINST PROCINST " +
                "                                            WHERE " + clauseInProcessDefKey + ") AND" +
                "                        X.ID_ > TASK.ID_)"
        )
        .list().stream().map(Task::getName).collect(Collectors.toList());
    //Evitar os \n no nome da task.
    listTaskName = listTaskName
        .stream()
        .map(n -> n.replace("\n", ""))
        .collect(Collectors.toSet()).stream().sorted().collect(Collectors.toList());

    // Display renaming can map two source names to the same value, so the list is deduplicated
    // again after nameTaskTo and sorted.
    listTaskName = listTaskName
        .stream()
        .map(this::nameTaskTo)
        .collect(Collectors.toSet())
        .stream()
        .sorted()
        .collect(Collectors.toList());
  }

  @Override
  public Map<String, String> fromToTaskName() {
    return Map.of();
  }

  @Override
  public String getTaskOrigin(String taskNameReplaced) {
    if (StringUtils.isNullOrEmpty(taskNameReplaced)) {
      return "";
    }
    return fromToTaskName().entrySet()
        .stream()
        .filter(es -> es.getValue().equals(taskNameReplaced))
        .map(Map.Entry::getKey)
        .findAny()
        .orElse(taskNameReplaced);
  }

  @Override
  public String getTaskReplaced(String taskNameOrigin) {
    if (StringUtils.isNullOrEmpty(taskNameOrigin)) {
      return "";
    }
    return fromToTaskName().getOrDefault(taskNameOrigin, taskNameOrigin);
  }

  /**
   * Keys follow "session.task.tab-<orderTab>.<field>", e.g. "session.task.tab-2.paginator" for tab
   * 2; null values are stored as they are.
   */
  private void saveTabSession() {
    JsfUtils.setAttributeSession("session.task.tab", getOrderTab());
    JsfUtils.setAttributeSession("session.task.tab-" + getOrderTab() + ".filterTask", getTaskNameFilter());
    JsfUtils.setAttributeSession("session.task.tab-" + getOrderTab() + ".order", getFieldOrder());
    JsfUtils.setAttributeSession("session.task.tab-" + getOrderTab() + ".orderAsc", getFieldOrderAsc());
    JsfUtils.setAttributeSession("session.task.tab-" + getOrderTab() + ".quantityPaginator", getQuantityPaginator());
    JsfUtils.setAttributeSession("session.task.tab-" + getOrderTab() + ".paginator", getPaginator());
  }

  /**
   * Only non-null session values replace the current fields, so a tab with nothing saved keeps the
   * defaults.
   */
  private void restoreTabSession() {
    String filterTaskSession = JsfUtils.getAttributeSession("session.task.tab-" + getOrderTab() + ".filterTask");
    if (filterTaskSession != null) {
      setTaskNameFilter(filterTaskSession);
    }

    String orderSession = JsfUtils.getAttributeSession("session.task.tab-" + getOrderTab() + ".order");
    if (orderSession != null) {
      setFieldOrder(orderSession);
    }

    Boolean orderAscSession = JsfUtils.getAttributeSession("session.task.tab-" + getOrderTab() + ".orderAsc");
    if (orderAscSession != null) {
      setFieldOrderAsc(orderAscSession);
    }

    Integer quantityPaginatorSession = JsfUtils.getAttributeSession("session.task.tab-" + getOrderTab() + ".quantityPaginator");
    if (quantityPaginatorSession != null) {
      setQuantityPaginator(quantityPaginatorSession);
    }

    Integer paginatorSession = JsfUtils.getAttributeSession("session.task.tab-" + getOrderTab() + ".paginator");
    if (paginatorSession != null) {
      setPaginator(paginatorSession);
    }
  }

  @Override
  public void viewDiagram(BaseTaskBean taskBean) {
    showTaskIntoDiagram(taskBean.getTask());
  }

  @Override
  public void viewDiagram(TaskBean taskBean) {
    showTaskIntoDiagram(taskBean);
  }

  /**
   * The relative URL carries taskId, which DiagramController reads when it is created.
   */
  private static void showTaskIntoDiagram(TaskBean taskBean) {
    JsfUtils.redirect("../bpmn/diagram.jsf?taskId=" + taskBean.getId());
  }

  public String getMessageNoRecordFound() {
    return BundleUtils.messageBundle("message.nenhumRegistroEncontrado");
  }
}
