/*
 * Gives the application one entry point to a BPM engine, by two routes. The first calls the
 * engine's RuntimeService, TaskService, RepositoryService and ManagementService, each looked up
 * through CDI on every call. The second sends HTTP GETs to the engine's REST API through one
 * shared JAX-RS client. A task context is kept as keys in GlobalInformation: setTaskContext stores
 * a task id, getTaskContext turns it back into a TaskBean through BpmRepository, and the
 * *TaskContext methods resolve the task, instance or execution from it. REST task and instance
 * searches add a filter on the current tenant's idMultiTenant variable, and maintenance routines
 * retry incident jobs, delete deployments and migrate instances.
 */
package br.com.pelveria.bpm.service;

import br.com.pelveria.bpm.bean.ProcessInstanceBean;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.repository.BpmRepository;
import br.com.pelveria.core.annotation.PelveRiaService;
import br.com.pelveria.core.cdi.GlobalInformation;
import br.com.pelveria.core.exception.ValidationException;
import br.com.pelveria.core.model.MultiTenant;
import br.com.pelveria.core.model.UserInformation;
import br.com.pelveria.core.model.UserSystem;
import br.com.pelveria.util.LogUtils;
import br.com.pelveria.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.CDI;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.bind.JsonbBuilder;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.camunda.bpm.engine.ManagementService;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.migration.MigrationPlan;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.Execution;
import org.camunda.bpm.engine.runtime.Incident;
import org.camunda.bpm.engine.runtime.IncidentQuery;
import org.camunda.bpm.engine.runtime.Job;
import org.camunda.bpm.engine.runtime.ProcessInstance;

/**
 * The static client is the only field; the task context lives in GlobalInformation and each engine
 * service is fetched from CDI when needed, so instances hold no other state between calls.
 */
@PelveRiaService
public class BpmService {

    /**
     * Static, so every instance and every REST call share this one client; getWebTarget creates
     * each target from it.
     */
    private static final Client CLIENT = ClientBuilder.newClient();

    public static BpmService getInstance(){
        return CDI.current().select(BpmService.class).get();
    }

    /**
     * Empty when no task id is stored, and also empty when BpmRepository.searchAnyTask finds no
     * task for the stored id.
     */
    public Optional<TaskBean> getTaskContext() {
        String taskId = GlobalInformation.getInstance().get("pelveria.bpm.taskId");

        if (taskId == null) {
            return Optional.empty();
        }

        // The business key is read from the runtime process instance. It is null if that instance
        // no longer exists.
        Optional<TaskBean> result = getRepository().searchAnyTask(taskId);
        result.ifPresent(t -> t.setBusinessKey(getBusinessKey(t.getProcessInstanceId())));
        // The revoke flag defaults to false when it was never set.
        result.ifPresent(t -> t.setRevokeTask(GlobalInformation.getInstance().get("pelveria.bpm.revokeTask", false)));

        return result;
    }

    /**
     * Stores the task id and clears the revoke flag, so cancelAssigneeAndRemoveTaskContext later
     * leaves this task's assignee and the context alone.
     */
    public void setTaskContext(String taskId) {
        GlobalInformation.getInstance().set("pelveria.bpm.taskId", taskId);
        GlobalInformation.getInstance().set("pelveria.bpm.revokeTask", false);
    }

    /**
     * Checks only that the key is present and does not query the task, so it can be true while
     * getTaskContext is empty.
     */
    public boolean isTaskContext() {
        return GlobalInformation.getInstance().exists("pelveria.bpm.taskId");
    }

    public boolean isNotTaskContext() {
        return !isTaskContext();
    }

    /**
     * Does nothing without a context; the id used is the one the repository lookup returned.
     */
    public void completeTaskContext() {
        getTaskContext().ifPresent(t -> complete(t.getId()));
    }

    public void completeTaskContext(Map<String, Object> variables) {
        getTaskContext().ifPresent(t -> complete(t.getId(), variables));
    }

    /**
     * A context whose task the repository cannot find counts as not completed.
     */
    public boolean isCompletedTaskContext() {
        if (getTaskContext().isEmpty())
            return false;

        // The task is queried again through TaskService; the cast relies on the engine returning
        // its TaskEntity implementation.
        TaskEntity taskEntity = (TaskEntity) getTaskService().createTaskQuery().taskId(getTaskContext().get().getId()).singleResult();
        // A null result, meaning the engine no longer has the task, counts as completed; otherwise
        // the event name must equal "complete", ignoring case.
        return taskEntity == null || "complete".equalsIgnoreCase(taskEntity.getEventName());
    }

    /**
     * Only sets a flag for other code to read through isCheckedFinalizeTaskContext; nothing else
     * in this class acts on it.
     */
    public void checkFinalizeTaskContext() {
        GlobalInformation.getInstance().set("pelveria.bpm.checkFinalizeTask", true);
    }

    public void uncheckFinalizeTaskContext() {
        GlobalInformation.getInstance().set("pelveria.bpm.checkFinalizeTask", false);
    }

    /**
     * False when the flag was never set.
     */
    public boolean isCheckedFinalizeTaskContext() {
        return GlobalInformation.getInstance().get("pelveria.bpm.checkFinalizeTask", false);
    }

    /**
     * Same as setTaskContext but with the revoke flag true, so cancelAssigneeAndRemoveTaskContext
     * will unassign the task and drop the context.
     */
    public void setTaskContextWithRevokeOnCancelReturn(String taskId) {
        GlobalInformation.getInstance().set("pelveria.bpm.taskId", taskId);
        GlobalInformation.getInstance().set("pelveria.bpm.revokeTask", true);
    }


    /**
     * GETs process-definition/{id}/xml and returns the body as a plain string; the status is not
     * checked, so an error status yields the error body as the result.
     */
    public String diagram(String processDefinitionId) {
        return getWebTarget()
                .path("process-definition")
                .path(processDefinitionId)
                .path("xml")
                .request("application/json")
                .get().readEntity(String.class);
    }

    /**
     * The runtime query covers running instances only. singleResult throws if two running
     * instances share the key and business key, whereas getProcessInstanceBusinessKey tolerates
     * that.
     */
    public boolean existsBusinessKey(String processDefinitionKey, String businessKey) {
        return getRuntimeService()
                .createProcessInstanceQuery()
                .processDefinitionKey(processDefinitionKey)
                .processInstanceBusinessKey(businessKey)
                .singleResult() != null;
    }

    /**
     * False for an unknown id and for an instance that has already ended.
     */
    public boolean existsProcessInstanceId(String processInstanceId) {
        return getRuntimeService()
                .createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult() != null;
    }

    /**
     * Lists every match and returns any one of them, so with several matches which one comes back
     * is not defined.
     */
    public Optional<ProcessInstance> getProcessInstanceBusinessKey(String processDefinitionKey, String businessKey) {
        return getRuntimeService()
                .createProcessInstanceQuery()
                .processDefinitionKey(processDefinitionKey)
                .processInstanceBusinessKey(businessKey)
                .list()
                .stream()
                .findAny();
    }

    public void addCandidateUser(String taskId, String userId) {
        getTaskService().addCandidateUser(taskId, userId);
    }

    public void addCandidateGroup(String taskId, String groupId) {
        getTaskService().addCandidateGroup(taskId, groupId);
    }

    public void setAssignee(String taskId, String assignee) {
        getTaskService().setAssignee(taskId, assignee);
    }

    /**
     * Claims for the current user, taking the id from UserInformation as a string; the engine
     * refuses the claim when a different user already holds the task.
     */
    public void claim(String taskId) {
        String user = UserInformation.getInstance().get().getId().toString();
        getTaskService().claim(taskId, user);
    }

    public void claim(String taskId, String user) {
        getTaskService().claim(taskId, user);
    }

    /**
     * A null assignee unassigns the task; unlike claim, it does not check who holds it.
     */
    public void unClaim(String taskId) {
        getTaskService().setAssignee(taskId, null);
    }

    /**
     * Does nothing without a task context.
     */
    public void unClaimTaskContext() {
        getTaskContext().ifPresent(t -> setAssignee(t.getId(), null));
    }

    public void complete(String taskId) {
        getTaskService().complete(taskId);
    }

    public void complete(String taskId, Map<String, Object> variables) {
        getTaskService().complete(taskId, variables);
    }

    public void deleteCandidateUser(String taskId, String userId) {
        getTaskService().deleteCandidateUser(taskId, userId);
    }

    public void deleteCandidateGroup(String taskId, String candidateGroupId) {
        getTaskService().deleteCandidateGroup(taskId, candidateGroupId);
    }

    public void deleteProcessInstance(String processInstance, String deleteReason) {
        getRuntimeService().deleteProcessInstance(processInstance, deleteReason);
    }

    /**
     * Deletes every deployment that holds a version of the key, with cascade and with custom
     * listeners and IO mappings skipped, so running and historic instances of those deployments go
     * too. Any exception stops the loop and is only logged, not rethrown.
     */
    public void deleteProcessDefinition(String processDefinitionKey) {
        try {
            List<ProcessDefinition> list = new ArrayList<>(getRepositoryService().createProcessDefinitionQuery().processDefinitionKey(processDefinitionKey).list());
            int total = list.size();
            // The counter gives log lines such as 1/3, 2/3 and 3/3 for three versions.
            int atual = 1;
            for (ProcessDefinition processDefinition : list) {
                LogUtils.generate("Apagando " + processDefinition.getName() + " - " + (atual++) + "/" + total);
                // A deployment that carries other definitions loses them along with this one.
                getRepositoryService().deleteDeployment(processDefinition.getDeploymentId(), true, true, true);
            }
            LogUtils.generate("*** FIM DO PROCESSAMENTO !!! ***");
        } catch (Exception ex) {
            LogUtils.generate(ex);
        }
    }

    /**
     * Fetched from CDI on each call rather than cached.
     */
    private static RepositoryService getRepositoryService() {
        return CDI.current().select(RepositoryService.class).get();
    }

    public List<TaskBean> filterTaskAssignee(String processDefinitionKey) {
        return filterTaskAssignee(List.of(processDefinitionKey));
    }

    /**
     * Every key in the list is searched; the assignee is the current user's id from
     * UserInformation.
     */
    public List<TaskBean> filterTaskAssignee(List<String> processDefinitionKey) {
        return filterTask(processDefinitionKey,
                Map.of("assignee", UserInformation.getInstance().get().getId().toString())
        );
    }

    /**
     * A null or empty argument adds no parameter; with both empty, only the key, active and tenant
     * filters apply.
     */
    public List<TaskBean> filterTaskAssignee(String processDefinitionKey,
                                             String assignee,
                                             String processVariables) {
        Map<String, String> mapParams = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(assignee)) {
            mapParams.put("assignee", assignee);
        }
        if (!StringUtils.isNullOrEmpty(processVariables)) {
            mapParams.put("processVariables", processVariables);
        }
        return filterTask(processDefinitionKey, mapParams);
    }

    /**
     * Map.of rejects null, so a null businessKey throws NullPointerException before any request is
     * sent.
     */
    public List<TaskBean> filterTaskBusinessKey(String processDefinitionKey, String businessKey) {
        return filterTask(processDefinitionKey, Map.of("processInstanceBusinessKey", businessKey));
    }

    public List<TaskBean> filterTaskInvolvedUser(String processDefinitionKey) {
        return filterTaskInvolvedUser(List.of(processDefinitionKey));
    }

    public List<TaskBean> filterTaskInvolvedUser(List<String> processDefinitionKey) {
        return filterTask(processDefinitionKey,
                Map.of("involvedUser", UserInformation.getInstance().get().getId().toString())
        );
    }

    public List<TaskBean> filterTaskCandidateUser(String processDefinitionKey) {
        return filterTaskCandidateUser(List.of(processDefinitionKey));
    }

    public List<TaskBean> filterTaskCandidateUser(List<String> processDefinitionKey) {
        return filterTask(processDefinitionKey,
                Map.of("candidateUser", UserInformation.getInstance().get().getId().toString())
        );
    }

    /**
     * Joins the groups with commas, e.g. [sales, audit] becomes "sales,audit" in the
     * candidateGroups parameter.
     */
    public List<TaskBean> filterTaskCandidateGroup(List<String> processDefinitionKey, List<String> candidateGroups) {
        return filterTask(processDefinitionKey, Map.of("candidateGroups", String.join(",", candidateGroups)));
    }

    /**
     * The string is sent as candidateGroup, a single-group parameter in the REST task query, while
     * the list overloads send candidateGroups.
     */
    public List<TaskBean> filterTaskCandidateGroup(String processDefinitionKey, String candidateGroups,
                                                   String processVariables) {
        Map<String, String> mapParams = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(processVariables)) {
            mapParams.put("processVariables", processVariables);
        }

        if (!StringUtils.isNullOrEmpty(candidateGroups)) {
            mapParams.put("candidateGroup", candidateGroups);
        }
        return filterTask(processDefinitionKey, mapParams);
    }

    /**
     * Map.of rejects null, so candidateGroups must not be null. An empty list sends an empty
     * candidateGroups value.
     */
    public List<TaskBean> filterTaskCandidateGroup(List<String> processDefinitionKey, List<String> candidateGroups, Map<String, Object> variablesEquals) {
        // getVariablesPathEquals already puts the tenant filter first, and filterTask then handles
        // this value like any other processVariables entry.
        String processVariables = getVariablesPathEquals(variablesEquals);
        return filterTask(processDefinitionKey, Map.of(
                "processVariables", processVariables,
                "candidateGroups", String.join(",", candidateGroups)
        ));
    }

    /**
     * A null map throws NullPointerException inside getVariablesPathEquals.
     */
    public List<TaskBean> filterTaskVariables(String processDefinitionKey, Map<String, Object> variablesEquals) {
        String processVariables = getVariablesPathEquals(variablesEquals);
        return filterTask(processDefinitionKey, Map.of("processVariables", processVariables));
    }

    public List<TaskBean> filterTask(String processDefinitionKey, Map<String, String> queryParam) {
        return filterTask(List.of(processDefinitionKey), queryParam);
    }

    /**
     * Every search is limited to the given definition keys, joined by commas, and to active tasks.
     * queryParam appends, so sortBy and sortOrder each appear twice in the URL: priority first,
     * then created, both ascending.
     */
    public List<TaskBean> filterTask(List<String> processDefinitionKey, Map<String, String> queryParam) {
        WebTarget webTarget = getWebTarget().path("task")
                .queryParam("processDefinitionKeyIn", String.join(",", processDefinitionKey))
                .queryParam("active", true)
                .queryParam("sortBy", "priority")
                .queryParam("sortOrder", "asc")
                .queryParam("sortBy", "created")
                .queryParam("sortOrder", "asc");

        for (Map.Entry<String, String> es : queryParam.entrySet()) {
            String value = es.getValue();
            // Explicit process variables are always combined with the tenant filter
            if ("processVariables".equals(es.getKey())) {
                // E.g. with tenant 7 and value status_eq_OPEN the parameter becomes
                // idMultiTenant_eq_7,status_eq_OPEN; an empty value leaves just
                // idMultiTenant_eq_7.
                value = getFilterTenantVariable() + (StringUtils.isNullOrEmpty(value) ? "" : "," + value);
            }
            webTarget = webTarget.queryParam(es.getKey(), value);
        }

        // Without explicit process variables, restrict the tasks to the current tenant
        if (queryParam.isEmpty() || !queryParam.containsKey("processVariables")) {
            webTarget = webTarget.queryParam("processVariables", getFilterTenantVariable());
        }

        Response response = webTarget.request(MediaType.APPLICATION_JSON_TYPE).get();

        // The body is read before the status check so that its text can become the
        // ValidationException message.
        String respostaServico = response.readEntity(String.class);
        if (!isStatusOk(response)) {
            throw new ValidationException(respostaServico);
        }

        // The anonymous ArrayList subclass keeps ArrayList<TaskBean> as its generic superclass,
        // which gives JSON-B the element type that a plain class literal would lose to erasure.
        return JsonbBuilder.create().fromJson(respostaServico,
                new ArrayList<TaskBean>() {
                }.getClass().getGenericSuperclass()
        );
    }

    public List<ProcessInstanceBean> filterProcessInstance(String processDefinitionKey, Map<String, Object> variablesEquals) {
        String processVariables = getVariablesPathEquals(variablesEquals);
        // The process-instance endpoint takes the filter as variables, not processVariables.
        // filterProcessInstanceBase adds no tenant filter of its own, so here it comes only from
        // getVariablesPathEquals.
        return filterProcessInstanceBase(List.of(processDefinitionKey), Map.of("variables", processVariables));
    }


    public List<ProcessInstanceBean> filterProcessInstance(List<String> processDefinitionKey, Map<String, Object> variablesEquals) {
        String processVariables = getVariablesPathEquals(variablesEquals);
        return filterProcessInstanceBase(processDefinitionKey, Map.of("variables", processVariables));
    }

    /**
     * Searches active instances only and throws ValidationException with the body on a non-2xx
     * status, just as filterTask does.
     */
    private List<ProcessInstanceBean> filterProcessInstanceBase(List<String> processDefinitionKey, Map<String, String> queryParam) {
        WebTarget webTarget = getWebTarget().path("process-instance")
                .queryParam("processDefinitionKeyIn", String.join(",", processDefinitionKey))
                .queryParam("active", true);

        for (Map.Entry<String, String> es : queryParam.entrySet()) {
            webTarget = webTarget.queryParam(es.getKey(), es.getValue());
        }

        Response response = webTarget.request(MediaType.APPLICATION_JSON_TYPE).get();

        String respostaServico = response.readEntity(String.class);
        if (!isStatusOk(response)) {
            throw new ValidationException(respostaServico);
        }

        // The anonymous subclass supplies the generic list type for JSON-B, as in filterTask.
        return JsonbBuilder.create().fromJson(respostaServico,
                new ArrayList<ProcessInstanceBean>() {
                }.getClass().getGenericSuperclass()
        );
    }

    // Builds the "name_eq_value" filter list, always starting with the tenant filter
    private String getVariablesPathEquals(Map<String, Object> variablesEquals) {
        // E.g. tenant 7 and {status=OPEN, priority=2} give
        // idMultiTenant_eq_7,status_eq_OPEN,priority_eq_2, in the map's iteration order. An empty
        // map gives idMultiTenant_eq_7 with no trailing comma, and a null value throws
        // NullPointerException from toString.
        return getFilterTenantVariable() + (variablesEquals.isEmpty() ? "" : ",") +
                variablesEquals.entrySet().stream()
                        .map(es -> es.getKey() + "_eq_" + es.getValue().toString())
                        .collect(Collectors.joining(","));
    }

    private String getFilterTenantVariable() {
        // The tenant value from MultiTenant is concatenated as is, with no escaping.
        return "idMultiTenant_eq_" + MultiTenant.getInstance().get();
    }

    /**
     * The keys of the active definitions, read from the JSON definition objects.
     */
    @SuppressWarnings("unchecked")
    public Collection<String> getProcessDefinitionActiveLatestVersion() {
        // The status is not checked, and each element of the raw List is treated as a map, as JSON
        // binding returns for JSON objects.
        List<Map<String, Object>> definitions = getWebTarget().path("process-definition")
                .queryParam("active", true)
                .queryParam("latestVersion", true)
                .request("application/json")
                .get().readEntity(List.class);
        // Definitions without a key give null entries in the result.
        return definitions.stream().map(d -> (String) d.get("key")).collect(Collectors.toList());
    }

    public void startProcessInstanceByKey(String definitionKey,
                                          String businessKey,
                                          Map<String, Object> variables) {
        // The ProcessInstance the engine returns is discarded, so the business key is the only
        // handle the caller keeps.
        getRuntimeService().startProcessInstanceByKey(definitionKey, businessKey, variables);
    }

    public void setVariableRuntimeService(String processInstanceIdOrExecutionId, String varName, Object value) {
        // When the variable does not exist anywhere up the execution tree, the engine creates it
        // on the process instance; the Local variants below set it on the given execution only.
        getRuntimeService().setVariable(processInstanceIdOrExecutionId, varName, value);
    }

    public void setVariableLocalRuntimeService(String processInstanceIdOrExecutionId, String varName, Object value) {
        getRuntimeService().setVariableLocal(processInstanceIdOrExecutionId, varName, value);
    }

    public void setVariableTask(String taskId, String varName, Object value) {
        getTaskService().setVariable(taskId, varName, value);
    }

    public void setVariablesRuntimeService(String processInstanceIdOrExecutionId, Map<String, Object> variables) {
        getRuntimeService().setVariables(processInstanceIdOrExecutionId, variables);
    }

    public void setVariablesLocalRuntimeService(String processInstanceIdOrExecutionId, Map<String, Object> variables) {
        getRuntimeService().setVariablesLocal(processInstanceIdOrExecutionId, variables);
    }

    public void removeVariableRuntimeService(String processInstanceIdOrExecutionId, String variable) {
        getRuntimeService().removeVariable(processInstanceIdOrExecutionId, variable);
    }

    public void removeVariablesRuntimeService(String processInstanceIdOrExecutionId, Collection<String> variables) {
        getRuntimeService().removeVariables(processInstanceIdOrExecutionId, variables);
    }

    public void removeVariablesLocalRuntimeService(String processInstanceIdOrExecutionId, Collection<String> variables) {
        getRuntimeService().removeVariablesLocal(processInstanceIdOrExecutionId, variables);
    }

    public void setVariableLocalTask(String taskId, String varName, Object value) {
        // Map.of rejects null values, so a null value throws NullPointerException here, while
        // setVariableTask passes it to the engine.
        setVariablesLocalTask(taskId, Map.of(varName, value));
    }

    public void setVariablesTask(String taskId, Map<String, Object> variables) {
        getTaskService().setVariables(taskId, variables);
    }

    public void setVariablesLocalTask(String taskId, Map<String, Object> variables) {
        getTaskService().setVariablesLocal(taskId, variables);
    }

    public void signal(String signalName) {
        // The signal goes to every subscription that catches it, with no restriction to one
        // execution or tenant here.
        getRuntimeService().createSignalEvent(signalName).send();
    }


    public Object getVariableRuntimeService(String processInstanceIdOrExecutionId, String varName) {
        return getRuntimeService().getVariable(processInstanceIdOrExecutionId, varName);
    }

    public Object getVariableLocalRuntimeService(String processInstanceIdOrExecutionId, String varName) {
        return getRuntimeService().getVariableLocal(processInstanceIdOrExecutionId, varName);
    }

    public Map<String, Object> getVariablesRuntimeService(String processInstanceIdOrExecutionId) {
        return getRuntimeService().getVariables(processInstanceIdOrExecutionId);
    }

    public Map<String, Object> getVariablesLocalRuntimeService(String processInstanceIdOrExecutionId) {
        return getRuntimeService().getVariablesLocal(processInstanceIdOrExecutionId);
    }

    /**
     * Each *TaskContext getter needs a stored task context, since Optional.get throws
     * NoSuchElementException when getTaskContext is empty. These process-instance variants read
     * from the whole instance.
     */
    public Object getVariableProcessInstanceTaskContext(String varName) {
        return getRuntimeService().getVariable(getTaskContext().get().getProcessInstanceId(), varName);
    }

    public Object getVariableLocalProcessInstanceTaskContext(String varName) {
        return getRuntimeService().getVariableLocal(getTaskContext().get().getProcessInstanceId(), varName);
    }

    public Map<String, Object> getVariablesProcessInstanceTaskContext() {
        return getRuntimeService().getVariables(getTaskContext().get().getProcessInstanceId());
    }

    public Map<String, Object> getVariablesLocalProcessInstanceTaskContext() {
        return getRuntimeService().getVariablesLocal(getTaskContext().get().getProcessInstanceId());
    }

    /**
     * These use the task's execution id: non-local reads also look up through parent executions,
     * while local reads see only that execution, so the results can differ from the
     * process-instance variants.
     */
    public Object getVariableExecutionTaskContext(String varName) {
        return getRuntimeService().getVariable(getTaskContext().get().getExecutionId(), varName);
    }

    public Object getVariableLocalExecutionTaskContext(String varName) {
        return getRuntimeService().getVariableLocal(getTaskContext().get().getExecutionId(), varName);
    }

    public Map<String, Object> getVariablesExecutionTaskContext() {
        return getRuntimeService().getVariables(getTaskContext().get().getExecutionId());
    }

    public Map<String, Object> getVariablesLocalExecutionTaskContext() {
        return getRuntimeService().getVariablesLocal(getTaskContext().get().getExecutionId());
    }


    public Object getVariableTask(String taskId, String varName) {
        return getTaskService().getVariable(taskId, varName);
    }

    public Object getVariableLocalTask(String taskId, String varName) {
        return getTaskService().getVariableLocal(taskId, varName);
    }

    public Map<String, Object> getVariablesTask(String taskId) {
        return getTaskService().getVariables(taskId);
    }

    public Map<String, Object> getVariablesLocalTask(String taskId) {
        return getTaskService().getVariablesLocal(taskId);
    }

    /**
     * Reads through the task itself: non-local reads also fall back to the task's execution and
     * its parents, while local reads see only task-scoped variables.
     */
    public Object getVariableTaskContextTask(String varName) {
        return getTaskService().getVariable(getTaskContext().get().getId(), varName);
    }

    public Object getVariableLocalTaskContextTask(String varName) {
        return getTaskService().getVariableLocal(getTaskContext().get().getId(), varName);
    }

    public Map<String, Object> getVariablesTaskContextTask() {
        return getTaskService().getVariables(getTaskContext().get().getId());
    }

    public Map<String, Object> getVariablesLocalTaskContextTask() {
        return getTaskService().getVariablesLocal(getTaskContext().get().getId());
    }

    private static TaskService getTaskService() {
        return CDI.current().select(TaskService.class).get();
    }

    /**
     * singleResult is null for an unknown or finished instance, so getBusinessKey gives null then.
     */
    public String getBusinessKey(String processInstanceId) {
        return Optional.ofNullable(getRuntimeService()
                .createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult())
                .map(ProcessInstance::getBusinessKey).orElse(null);
    }

    /**
     * Throws NoSuchElementException without a context and returns null when the task's instance no
     * longer runs.
     */
    public String getBusinessKeyContextTask() {
        // getTaskContext has already read the business key of the task's instance.
        return getTaskContext().get().getBusinessKey();
    }

    private static RuntimeService getRuntimeService() {

        return CDI.current().select(RuntimeService.class).get();
    }

    /**
     * First fetches the whole variable map and returns null when varName is missing from it, so a
     * present variable costs two GETs. E.g. pathRoot process-instance, id 42, pathType variables
     * and varName status request process-instance/42/variables/status.
     */
    private Object getVariable(String pathRoot, String pathType, String id, String varName) {
        if (!getVariables(pathRoot, pathType, id).containsKey(varName)) {
            return null;
        }

        Response response = getWebTarget()
                .path(pathRoot)
                .path(id)
                .path(pathType)
                .path(varName)
                .request(MediaType.APPLICATION_JSON_TYPE).get();
        if (isStatusOk(response)) {
            String json = response.readEntity(String.class);
            try (JsonReader reader = Json.createReader(new StringReader(json))) {
                JsonObject jsonObject = reader.readObject();
                // The value is either a string or a number
                try {
                    // A numeric value makes getString throw and control moves to the number
                    // branch; a boolean or null value makes that branch throw too, and that
                    // exception leaves the method.
                    return jsonObject.getString("value");
                } catch (Exception ex) {
                    return jsonObject.getJsonNumber("value").longValue();
                }
            }
        }

        // Only the failure path closes the response here; on success readEntity has already
        // consumed the body.
        response.close();
        return null;
    }

    /**
     * Makes the same two requests as getVariable but always reads the value as a number, so a
     * string value makes getJsonNumber throw ClassCastException.
     */
    private Long getVariableLong(String pathRoot, String pathType, String id, String varName) {
        if (!getVariables(pathRoot, pathType, id).containsKey(varName)) {
            return null;
        }

        Response response = getWebTarget()
                .path(pathRoot)
                .path(id)
                .path(pathType)
                .path(varName)
                .request(MediaType.APPLICATION_JSON_TYPE).get();

        if (isStatusOk(response)) {
            String json = response.readEntity(String.class);
            try (JsonReader reader = Json.createReader(new StringReader(json))) {
                JsonObject jsonObject = reader.readObject();
                return jsonObject.getJsonNumber("value").longValue();

            }
        }

        response.close();
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Map<String, Object>> getVariables(String pathRoot, String pathType, String id) {
        // E.g. process-instance/42/variables returns one JSON object per variable name, holding
        // its value and type.
        Response response = getWebTarget()
                .path(pathRoot)
                .path(id)
                .path(pathType)
                .request(MediaType.APPLICATION_JSON_TYPE).get();

        if (isStatusOk(response)) {
            // A non-2xx status gives an empty map, which makes both callers return null as if the
            // variable were missing.
            return response.readEntity(Map.class);
        }

        response.close();
        return Collections.emptyMap();
    }

    private WebTarget getWebTarget() {
        // The engine URL comes from the system property, with a localhost default. One JAX-RS
        // client serves every call.
        String urlBpm = System.getProperty("CAMUNDA.URL.SERVIDOR", "http://localhost:8080/engine-rest");
        // The property is read on every call, so a change at runtime affects later requests.
        return CLIENT.target(urlBpm);
    }

    private boolean isStatusOk(Response response) {
        // Any 2xx counts as success: 204 passes, 304 does not.
        return response.getStatus() >= 200 && response.getStatus() < 300;
    }

    /**
     * Removes only the task id; the revoke and finalize flags stay, but isTaskContext turns false
     * and getTaskContext empty because both depend on the id. A null or empty id leaves the store
     * unchanged.
     */
    public void removeTaskContext() {
        String taskId = GlobalInformation.getInstance().get("pelveria.bpm.taskId");

        if (StringUtils.isNullOrEmpty(taskId))
            return;

        GlobalInformation.getInstance().remove("pelveria.bpm.taskId");
    }

    /**
     * Acts only on a context set through setTaskContextWithRevokeOnCancelReturn: it unassigns the
     * task and then drops the context. After setTaskContext, both the assignee and the context
     * remain.
     */
    public void cancelAssigneeAndRemoveTaskContext() {
        TaskBean taskBean = getTaskContext().orElse(null);
        if (taskBean == null)
            return;

        if (taskBean.isRevokeTask()) {
            getTaskService().setAssignee(taskBean.getId(), null);
            removeTaskContext();
        }
    }

    /**
     * Walks every open incident by type, ascending, and re-executes the active jobs of the
     * incident's job definition in the same instance. A failing job is logged and the loop goes
     * on; any other failure ends the run after logging, and LogUtils.end runs in both cases.
     */
    public void processIncidents() {
        LogUtils.start();
        try {
            RuntimeService runtimeService = getRuntimeService();
            ManagementService managementService = getManagementService();

            IncidentQuery incidentQuery = runtimeService.createIncidentQuery().orderByIncidentType().asc();

            // list loads all incidents at once, so the total in the log lines is fixed at the
            // start.
            List<Incident> incidents = incidentQuery.list();
            int total = incidents.size();
            int atual = 1;
            for (Incident incident : incidents) {
                LogUtils.generate("Incident " + (atual++) + "/" + total);
                // Before the retry, an incident whose message contains the text #{idAndamentoTdd}
                // gets the process variable idAndamentoTdd set to the system user's id.
                if (incident.getIncidentMessage() != null && incident.getIncidentMessage().contains("#{idAndamentoTdd}")) {
                    setVariablesRuntimeService(incident.getProcessInstanceId(),
                            Map.of("idAndamentoTdd", UserSystem.get().getId())
                    );
                }

                // Retry the failed jobs of the incident; an incident that is not tied to a job has none
                if (incident.getJobDefinitionId() == null)
                    continue;

                // active() leaves out suspended jobs, so their incidents are not retried.
                List<Job> listJobs = managementService.createJobQuery()
                        .jobDefinitionId(incident.getJobDefinitionId())
                        .processInstanceId(incident.getProcessInstanceId())
                        .active()
                        .list();

                for (Job job : listJobs) {
                    try {
                        // executeJob runs the job right away in the calling thread instead of
                        // waiting for the job executor.
                        managementService.executeJob(job.getId());
                    } catch (Exception ex) {
                        LogUtils.generate(ex);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.generate(ex);
        }
        LogUtils.end();
    }

    /**
     * Moves running instances of every older active version of the key to the newest active
     * version. Each instance migrates on its own, so one failure is logged and the rest continue.
     * A plan that cannot be built, e.g. when activities do not match, skips that whole version
     * with only its message logged.
     */
    public void migrationAllProcessInstanceLastVersion(String definitionKey) {
        LogUtils.generate("Carregando processDefinitionsIds...");
        // Sorted by version ascending, so the last entry is the newest: with active versions 1, 2
        // and 3, version 3 is the target and versions 1 and 2 are the sources. Suspended versions
        // are neither source nor target.
        List<ProcessDefinition> processDefinitions = getRepositoryService()
                .createProcessDefinitionQuery()
                .processDefinitionKey(definitionKey)
                .orderByProcessDefinitionVersion().asc()
                .active()
                .list();

        // With fewer than two active versions there is nothing to migrate from.
        if (processDefinitions.size() < 2)
            return;

        String lastProcessDefinition = processDefinitions.get(processDefinitions.size() - 1).getId();

        LogUtils.generate("Carregando processDefinitionsIdsMigrations...");

        List<ProcessDefinition> processDefinitionsIdsMigrations =
                processDefinitions
                        .stream()
                        .filter(pd -> !pd.getId().equals(lastProcessDefinition))
                        .distinct()
                        .collect(Collectors.toList());

        for (ProcessDefinition processDefinitionMigration : processDefinitionsIdsMigrations) {
            LogUtils.generate("Processando: " + processDefinitionMigration);
            try {
                // mapEqualActivities pairs activities that have the same id in both versions, and
                // updateEventTriggers moves event subscriptions to the target's definitions.
                MigrationPlan migrationPlan = getRuntimeService()
                        .createMigrationPlan(processDefinitionMigration.getId(), lastProcessDefinition)
                        .mapEqualActivities()
                        .updateEventTriggers()
                        .build();

                // At most 1000 instances per version are migrated in one run; migrated instances
                // leave the source version, so a later run picks up the next ones.
                List<String> processInstanceIds =
                        carregaProcessInstancesIds(processDefinitionMigration.getId());

                for (String processInstanceId : processInstanceIds) {
                    LogUtils.generate("Migrando ProcessInstanceId: " + processInstanceId + " para " + lastProcessDefinition);

                    try {
                        getRuntimeService().newMigration(migrationPlan)
                                .processInstanceIds(processInstanceId)
                                .execute();
                        LogUtils.generate("Migrado ProcessInstanceId: " + processInstanceId + " para " + lastProcessDefinition);
                    } catch (Exception ex) {
                        LogUtils.generate(ex);
                    }
                }
            } catch (Exception ex) {
                LogUtils.generate(ex.getMessage());
            }
        }
        LogUtils.generate("*** FIM DO PROCESSAMENTO !!! ***");

    }

    private List<String> carregaProcessInstancesIds(String processDefinitionId) {
        return getRuntimeService()
                .createProcessInstanceQuery()
                .processDefinitionId(processDefinitionId)
                .listPage(0, 1000)
                .stream().map(Execution::getProcessInstanceId)
                .collect(Collectors.toList());

    }

    private ManagementService getManagementService() {
        return CDI.current().select(ManagementService.class).get();
    }

    private BpmRepository getRepository() {
        return BpmRepository.getInstance();
    }

    /**
     * Removes every link that carries a user id through deleteCandidateUser, which deletes only
     * candidate links, so an assignee or owner link for that user stays.
     */
    public void deleteAllCandidateUser(String taskId) {
        getTaskService().getIdentityLinksForTask(taskId)
                .stream()
                .filter(il -> il.getUserId() != null)
                .forEach(il -> deleteCandidateUser(taskId, il.getUserId()));
    }

    /**
     * The same for group links, each removed through deleteCandidateGroup.
     */
    public void deleteAllCandidateGroup(String taskId) {
        getTaskService().getIdentityLinksForTask(taskId)
                .stream()
                .filter(il -> il.getGroupId() != null)
                .forEach(il -> deleteCandidateGroup(taskId, il.getGroupId()));
    }

}
