package br.com.pelveria.bpm.util;

import br.com.pelveria.bpm.bean.ProcessInstanceBean;
import br.com.pelveria.bpm.bean.TaskBean;

import br.com.pelveria.core.exception.ValidationException;
import br.com.pelveria.core.model.MultiTenant;
import br.com.pelveria.core.model.UserInformation;
import br.com.pelveria.util.DateUtils;
import br.com.pelveria.faces.util.JsfUtils;
import br.com.pelveria.util.LogUtils;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.CDI;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.bind.JsonbBuilder;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class BpmUtils {

	private static final String ASSIGNEE = "assignee";
	/**
	 * Variavel caso queira enviar variavels process Instance para Bpm
	 *
	 */
	private static final String PROCESS_INSTANCE = "process-instance";
	/**
	 * Variavel caso queira enviar variavels para Bpm
	 *
	 */
	private static final String TASK = "task";
	/**
	 * Variavel com nome do campo valor para enviar para servidor Bpm
	 *
	 */
	private static final String VALUE = "value";
	private static final String VARIABLES = "variables";
	private static final String CLAIM = "claim";
	private static final String UNCLAIM = "unclaim";
	private static final String IDENTITY_LINKS = "identity-links";
	private static final String DELETE = "delete";
	private static final String USER_ID = "userId";
	private static final String TYPE = "type";
	private static final String CANDIDATE = "candidate";
	private static final String PROCESS_INSTANCE_BUSINESS_KEY = "processInstanceBusinessKey";
	private static final String PROCESS_DEFINITION_KEY = "processDefinitionKey";
	private static final String BUSINESS_KEY = "businessKey";
	private static final String PROCESS_DEFINITION = "process-definition";
	private static final String ACTIVE = "active";
	private static final String LATEST_VERSION = "latestVersion";
	private static final String LOCAL_VARIABLES = "localVariables";
	private static final String EXECUTION = "execution";
	private static final String CANDIDATE_GROUP = "candidateGroup";
	private static final String PROCESS_VARIABLES = "processVariables";
	private static final String CANDIDATE_GROUPS = "candidateGroups";
	private static final String CANDIDATE_USER = "candidateUser";
	private static final String INVOLVED_USER = "involvedUser";
	private static final String PROCESS_DEFINITION_KEY_IN = "processDefinitionKeyIn";
	private static final String SORT_BY = "sortBy";
	private static final String SORT_ORDER = "sortOrder";
	private static final String PRIORITY = "priority";
	private static final String ASC = "asc";
	private static final String MODIFICATIONS = "modifications";
	private static final String OBJECT_TYPE_NAME = "objectTypeName";
	private static final String SERIALIZATION_DATA_FORMAT = "serializationDataFormat";
	private static final String VALUE_INFO = "valueInfo";
	private static final String KEY = "key";

	private static final String START = "start";
	/**
	 * This value is fixed when the class loads, so setting the property later has no effect.
	 */
	private static final String URL_REST_BPM = System.getProperty("CAMUNDA.URL.SERVIDOR", "http://localhost:8080/engine-rest");
	private static final Client CLIENT = ClientBuilder.newClient();


	private BpmUtils(){

	}

	/**
	 * Método generico para adicionar candidato a uma task
	 */
	public static void addCandidateUser(String taskId, String userId){
		Response response = getWebTarget().path(TASK)
				.path(taskId).path(IDENTITY_LINKS).request(MediaType.APPLICATION_JSON_TYPE).post(Entity
						.json(Json.createObjectBuilder().add(USER_ID, userId).add(TYPE, CANDIDATE).build()));
		validResponse(response);
	}

	public static void assignee(String taskId, String assignee){
		Response response = getWebTarget().path(TASK)
				.path(taskId).path(ASSIGNEE).request().post(Entity
				.json(Json.createObjectBuilder().add(USER_ID, assignee).build()));
		validResponse(response);
	}

	/**
	 * Método generico para setar assignee em uma task
	 */
	public static void claim(String taskId) {
		Response response = getWebTarget().path(TASK)
				.path(taskId).path(CLAIM).request().post(Entity
						.json(Json.createObjectBuilder().add(USER_ID, CDI.current().select(UserInformation.class)
								.get().get().getId().toString()).build()));
		validResponse(response);
	}

	/**
	 * Método generico para remover assignee em uma task
	 */
	public static void unClaim(String taskId) {
		Response response = getWebTarget().path(TASK)
				.path(taskId).path(UNCLAIM).request().post(Entity
				.text(""));
		validResponse(response);
	}

	/**
	 * Método generico para completar uma task
	 */
	public static void complete(String taskId) {
		complete(taskId, Map.of());
	}

	/**
	 * Método generico para completar uma task
	 */
	public static void complete(String taskId, Map<String, Object> variables) {
		// This extra GET runs only as an existence check. Its result is never used beyond the null
		// test.
		TaskBean taskBpm = getTaskBpm(taskId);

		if (taskBpm == null) {
			return;
		}

		// A missing or unreadable task makes this method return silently before anything is sent,
		// so completing an unknown id is a no-op rather than an error.
		String jsonVariable = toVariableJson(variables).build().toString();

		LogUtils.generate(jsonVariable);
		Response response = getWebTarget().path(TASK)
				.path(taskId).path("complete").request(MediaType.APPLICATION_JSON_TYPE).post(Entity
						.json(jsonVariable));
		validResponse(response);
	}

	/**
	 * Método generico para deletar candidato a uma task
	 */
	public static void deleteCandidateUser(String taskId, String userId){
		Response response = getWebTarget().path(TASK)
				.path(taskId).path(IDENTITY_LINKS).path(DELETE).request(MediaType.APPLICATION_JSON_TYPE).post(Entity
						.json(Json.createObjectBuilder().add(USER_ID, userId).add(TYPE, CANDIDATE).build()));
		validResponse(response);
	}

	/**
	 * Método generico para deletar um process instance
	 */
	public static void deleteProcessInstance(String processInstance) {
		Response response = getWebTarget().path(PROCESS_INSTANCE)
				.path(processInstance).request(MediaType.APPLICATION_JSON_TYPE).delete();
		validResponse(response);
	}

	/**
	 * Método generico de filtro de task
	 */
	public static List<TaskBean> filterTask(String processDefinitionKey, Map<String, String> queryParam){
		return filterTask(List.of(processDefinitionKey), queryParam);
	}

	/**
	 * Método generico de filtro de task
	 */
	public static List<TaskBean> filterTask(List<String> processDefinitionKey, Map<String, String> queryParam){
		// The tenant filter, active=true and priority ascending sort are always applied. Keys in
		// queryParam are added after them. A processVariables entry in queryParam replaces the
		// tenant-only one, since the engine reads one processVariables parameter; the variable
		// filters built by getVariablesPathEquals start with the tenant filter.
		WebTarget webTarget = getWebTarget().path(TASK).queryParam(PROCESS_DEFINITION_KEY_IN, processDefinitionKey.stream().collect(Collectors.joining(",")))
				.queryParam(ACTIVE, true)
				.queryParam(SORT_BY, PRIORITY)
				.queryParam(SORT_ORDER, ASC);
		if (!queryParam.containsKey(PROCESS_VARIABLES)) {
			webTarget = webTarget.queryParam(PROCESS_VARIABLES, getFilterTenantVariable());
		}

		for (Entry<String, String> es : queryParam.entrySet()) {
			webTarget = webTarget.queryParam(es.getKey(), es.getValue());
		}

		final Response response = webTarget.request(MediaType.APPLICATION_JSON_TYPE).get();
		final String respostaServico = response.readEntity(String.class);

		if (!isStatusOk(response)) {
			throw new ValidationException(respostaServico);
		}

		// The anonymous ArrayList subclass keeps the element type TaskBean at runtime, so JSON-B
		// builds TaskBean objects instead of plain maps.
		return JsonbBuilder.create().fromJson(respostaServico, new ArrayList<TaskBean>() {}.getClass().getGenericSuperclass());
	}


	public static List<TaskBean> filterTaskAssignee(String processDefinitionKey){
		return filterTaskAssignee(List.of(processDefinitionKey));
	}

	/**
	 * Método generico de filtro de task assignee
	 */
	public static List<TaskBean> filterTaskAssignee(List<String> processDefinitionKey){
		// The assignee is always the current user from CDI, never a value passed in by the caller.
		return filterTask(processDefinitionKey, Map.of(ASSIGNEE, CDI.current().select(UserInformation.class).get().
				get().getId().toString()));
	}

	public static List<TaskBean> filterTaskBusinessKey(String processDefinitionKey, String businessKey){
		return filterTask(processDefinitionKey, Map.of(PROCESS_INSTANCE_BUSINESS_KEY, businessKey));
	}

	/**
	 * Método generico de filtro de task involved user
	 */
	public static List<TaskBean> filterTaskInvolvedUser(String processDefinitionKey){
		return filterTaskInvolvedUser(List.of(processDefinitionKey));
	}

	/**
	 * Método generico de filtro de task involved user
	 */
	public static List<TaskBean> filterTaskInvolvedUser(List<String> processDefinitionKey){
		return filterTask(processDefinitionKey, Map.of(INVOLVED_USER, CDI.current().select(UserInformation.class).
				get().get().getId().toString()));
	}

	/**
	 * Método generico de filtro de task candidate user
	 */
	public static List<TaskBean> filterTaskCandidateUser(String processDefinitionKey){
		return filterTaskCandidateUser(List.of(processDefinitionKey));
	}

	/**
	 * Método generico de filtro de task candidate user
	 */
	public static List<TaskBean> filterTaskCandidateUser(List<String> processDefinitionKey){
		return filterTask(processDefinitionKey, Map.of(CANDIDATE_USER, CDI.current().select(UserInformation.class).
				get().get().getId().toString()));
	}

	/**
	 * Método generico de filtro de task candidate group
	 */
	public static List<TaskBean> filterTaskCandidateGroup(List<String> processDefinitionKey, List<String> candidateGroups){
		// The tenant filter still applies through filterTask. Group names are joined with commas,
		// for example ["a", "b"] becomes "a,b".
		return filterTask(processDefinitionKey, Map.of(CANDIDATE_GROUPS, candidateGroups.stream().
							collect(Collectors.joining(","))));
	}

	/**
	 * Método generico de filtro de task candidate group
	 */
	public static List<TaskBean> filterTaskCandidateGroup(List<String> processDefinitionKey, List<String> candidateGroups,
														 Map<String, Object> variablesEquals){
		String processVariables = getVariablesPathEquals(variablesEquals);
		// Like the overload above, the groups go comma-joined as candidateGroups.
		return filterTask(processDefinitionKey, Map.of(PROCESS_VARIABLES, processVariables, CANDIDATE_GROUPS, candidateGroups.stream().
				collect(Collectors.joining(","))));
	}

	/**
	 * Método generico de filtro de task por variaveis equals.
	 */
	public static List<TaskBean> filterTaskVariables(String processDefinitionKey, Map<String, Object> variablesEquals){
		String processVariables = getVariablesPathEquals(variablesEquals);
		return filterTask(processDefinitionKey, Map.of(PROCESS_VARIABLES, processVariables));
	}

	/**
	 * Método generico de filtro de process instance por variaveis equals.
	 */
	public static List<ProcessInstanceBean> filterProcessInstance(String processDefinitionKey, Map<String, Object> variablesEquals){
		String processVariables = getVariablesPathEquals(variablesEquals);
		// Uses the "variables" parameter name, which is the process-instance counterpart of
		// processVariables on tasks.
		return filterProcessInstanceBase(List.of(processDefinitionKey), Map.of(VARIABLES, processVariables));
	}

	/**
	 * Método generico de filtro de process instance por variaveis equals.
	 */
	public static List<ProcessInstanceBean> filterProcessInstance(List<String> processDefinitionKey,
				Map<String, Object> variablesEquals){
		String processVariables = getVariablesPathEquals(variablesEquals);
		return filterProcessInstanceBase(processDefinitionKey, Map.of(VARIABLES, processVariables));
	}

	/**
	 * Método generico para retorna os dados de uma Task
	 */
	public static TaskBean getTaskBpm(String taskId){
		final Response response = getWebTarget().
				path(TASK).path(taskId).request(MediaType.APPLICATION_JSON_TYPE).get();
		// Any non-2xx status gives null. Callers such as complete rely on this to detect a missing
		// task.
		if (isStatusOk(response)) {
			String json = response.readEntity(String.class);
			return JsonbBuilder.create().fromJson(json, TaskBean.class);
		}
		response.close();
		return null;
	}

	/**
	 * Método generico para retorna os dados de um Process Instance por business key
	 */
	public static String getPropertyFromProcessInstance(String processDefinitionKey, String businessKey, String property){
		final Response response = getWebTarget().
				path(PROCESS_INSTANCE).queryParam(PROCESS_DEFINITION_KEY, processDefinitionKey)
				.queryParam(BUSINESS_KEY, businessKey)
				.request(MediaType.APPLICATION_JSON_TYPE).get();
		return getProperty(property, response);
	}

	/**
	 * Método generico para retorna os dados de um process instance por variaveis
	 */
	public static String getPropertyFromProcessInstance(String processDefinitionKey, Map<String, Object> variablesEquals,
														String property){
		final Response response = getWebTarget().
				path(PROCESS_INSTANCE).queryParam(PROCESS_DEFINITION_KEY, processDefinitionKey)
				.queryParam(VARIABLES, getVariablesPathEquals(variablesEquals))
				.request(MediaType.APPLICATION_JSON_TYPE).get();
		return getProperty(property, response);
	}

	/**
	 * Metodo para retornar as definições de processo ativas na última versão
	 */
	@SuppressWarnings("unchecked")
	public static Collection<String> getProcessDefinitionActiveLatestVersion(){
		// The list is read as raw maps, and the key of each definition is returned.
		List<Map<String, Object>> definitions = getWebTarget().path(PROCESS_DEFINITION).queryParam(ACTIVE, true).queryParam(LATEST_VERSION, true)
				.request("application/json").get().readEntity(List.class);
		return definitions.stream().map(d -> (String) d.get(KEY)).collect(Collectors.toList());
	}

	public static void processDefinitionStartByKey(String key, String businessKey, Map<String, Object> variables) {
		// The business key goes into the same JSON object as "variables", next to it, not inside
		// it.
		String variablesJson = toVariableJson(variables).add(BUSINESS_KEY, businessKey).build().toString();
		Response response = getWebTarget().path(PROCESS_DEFINITION).path(KEY).path(key).path(START).request("application/json").post(Entity.json(variablesJson));
		validResponse(response);
	}

	public static void setVariablesProcessInstance(String processInstanceId, String varName, Object value){
		setVariablesProcessInstance(processInstanceId, Map.of(varName, value));
	}

	/**
	 * Método para setar varias variaveis em um process instance.
	 */
	public static void setVariablesProcessInstance(String processInstanceId,
												   Map<String, Object> variables){
		String jsonFinal = getVariablesModification(variables);

		LogUtils.generate(jsonFinal);

		Response response = getWebTarget().path(PROCESS_INSTANCE)
				.path(processInstanceId).path(VARIABLES).request("application/json").post(Entity.json(jsonFinal));
		validResponse(response);
	}

	public static void setVariablesTask(String taskId,
			String varName,
			Object value){
		setVariablesTask(taskId, Map.of(varName, value));
	}

	/**
	 * Método para setar varias variaveis em uma task.
	 */
	public static void setVariablesTask(String taskId,
			Map<String, Object> variables){
		
		String jsonFinal = getVariablesModification(variables);

		LogUtils.generate(jsonFinal);

		final Response response = getWebTarget().path(TASK)
				.path(taskId).path(VARIABLES).request("application/json").post(Entity.json(jsonFinal));
		validResponse(response);
	}

	public static void setVariablesTaskLocal(String taskId,
			String varName,
			Object value){
		setVariablesTaskLocal(taskId, Map.of(varName, value));
	}

	/**
	 * Método para setar varias variaveis local em um task.
	 */
	public static void setVariablesTaskLocal(String taskId, Map<String, Object> variables) {

		String jsonFinal = getVariablesModification(variables);

		LogUtils.generate(jsonFinal);

		Response response = getWebTarget().path(TASK)
				.path(taskId).path(LOCAL_VARIABLES).request("application/json").post(Entity.json(jsonFinal));
		validResponse(response);
	}

	public static void signal(String signalName) {
		Response response = getWebTarget().path("signal").request("application/json").post(Entity.json(Json.createObjectBuilder().add("name", signalName).build()));
		validResponse(response);
	}

	/**
	 * Retorn web target do servidor de Bpm
	 */
	public static WebTarget getWebTarget() {
		// One JAX-RS client serves every call. The base URL comes from the CAMUNDA.URL.SERVIDOR
		// system property, read once at class load.
		return CLIENT.target(URL_REST_BPM);
	}

	/**
	 * Metodo para retornar variaveis de process instance como String
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static String getVariableProcessInstance(String id, String varName) {
		return getVariable(PROCESS_INSTANCE, VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de process instance como Long
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static Long getVariableProcessInstanceLong(String id, String varName) {
		return getVariableLong(PROCESS_INSTANCE, VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de execution local como String
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static String getVariableExecutionLocal(String id, String varName) {
		return getVariable(EXECUTION, LOCAL_VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de execution local como Long
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static Long getVariableExecutionLocalLong(String id, String varName) {
		return getVariableLong(EXECUTION, LOCAL_VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de task como String
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static String getVariableTask(String id, String varName) {
		return getVariable(TASK, VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de task como Long
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static Long getVariableTaskLong(String id, String varName) {
		return getVariableLong(TASK, VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de task local como String
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static String getVariableTaskLocal(String id, String varName) {
		return getVariable(TASK, LOCAL_VARIABLES, id, varName);
	}

	/**
	 * Metodo para retornar variaveis de task local como Long
	 * @param id - ID da instancia
	 * @param varName - Nome da variavel
	 * @return Valor da variavel
	 */
	public static Long getVariableTaskLocalLong(String id, String varName) {
		return getVariableLong(TASK, LOCAL_VARIABLES, id, varName);
	}

	/**
	 * Método para visualizar o desenho da task na tela
	 * @param taskId ID da task
	 */
	public static void showDiagram(String taskId) {
		// A task that is not found, as in complete, does nothing.
		TaskBean taskBpm = getTaskBpm(taskId);
		if (taskBpm == null) {
			return;
		}

		final Response response = getWebTarget().path(PROCESS_DEFINITION)
				.path(taskBpm.getProcessDefinitionId()).path("xml").request("application/json").get();

		String json = response.readEntity(String.class);
		// The diagram XML and the task definition key are passed to the diagram page through the
		// session, and the task id goes in the redirect URL.
		JsfUtils.setAttributeSession("json", json);
		JsfUtils.setAttributeSession("taskDefinitionKey", taskBpm.getTaskDefinitionKey());
		JsfUtils.redirect("../bpmn/diagram.jsf?taskId=" + taskId);

	}

	/**
	 * Any 2xx status counts as success, including 204 No Content.
	 */
	public static boolean isStatusOk(Response response) {
		return response.getStatus() >= 200 && response.getStatus() < 300;
	}

	/**
	 * Método para formatar valore de variavel
	 */
	private static String formatValue(Entry<String, Object> entry) {
		// Returns the bare text null without quotes. Only String values get quotes, added at the
		// end of the method.
		if (entry.getValue() == null) {
			return "null";
		}

		// The pattern ends in a numeric zone offset, for example 2024-01-05T10:30:00.000-0300,
		// taken from the system default zone.
		DateTimeFormatter dateTimeFormater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		String value;

		if (entry.getValue() instanceof Date) {
			value = DateUtils.toLocalDateTime((Date) entry.getValue()).atZone(ZoneId.systemDefault())
					.format(dateTimeFormater);
		} else if (LocalDate.class == entry.getValue().getClass()) {
			// A LocalDate has no time, so the current wall-clock time is attached. The same date
			// therefore formats differently from call to call.
			value = LocalDateTime.of(
					(LocalDate) entry.getValue(), LocalTime.now())
					.atZone(ZoneId.systemDefault()).format(dateTimeFormater);
		} else if (LocalDateTime.class == entry.getValue().getClass()) {
			value = ((LocalDateTime) entry.getValue()).atZone(ZoneId.systemDefault()).format(dateTimeFormater);
		} else {
			value = entry.getValue().toString();
		}

		String delimiter = entry.getValue().getClass() == String.class ? "\"" : "";
		return delimiter + value + delimiter;
	}

	/**
	 * Método pra retornar tipo de variavel do BPM
	 */
	private static String getType(Class<?> aClass) {
		// Only these families keep their simple class name, for example Integer, Long or Date.
		// Anything else, including LocalDate and collections, is typed "Object". A Date subclass
		// such as Timestamp is a "Date", and a number the engine has no type for, such as Float or
		// BigDecimal, is a "Double".
		if (Date.class.isAssignableFrom(aClass)) {
			return Date.class.getSimpleName();
		}
		if (Number.class.isAssignableFrom(aClass) && !List.of(Integer.class, Long.class, Short.class).contains(aClass)) {
			return Double.class.getSimpleName();
		}
		if (Number.class.isAssignableFrom(aClass)
				|| String.class.isAssignableFrom(aClass)
				|| Boolean.class.isAssignableFrom(aClass)) {
			return aClass.getSimpleName();
		} else {
			return Object.class.getSimpleName();
		}
	}

	private static JsonObjectBuilder getVariableObjectBuilder(Entry<String, Object> entrySet) {
		JsonObjectBuilder jsonVariable = Json.createObjectBuilder();

		// A null value is sent as a JSON null typed "String", so it never reaches the type lookup
		// below, which would fail on null.
		if (entrySet.getValue() == null) {
			jsonVariable.addNull(VALUE);
			jsonVariable.add(TYPE, "String");
			return jsonVariable;
		}

		// Only a value whose type maps to "Object" gets valueInfo, which asks the engine to treat
		// the value as JSON of the named Java class.
		boolean addValueInfo = getType(entrySet.getValue().getClass()).equals("Object");

		// The exact numeric types are added as JSON numbers. Other Numbers, such as BigDecimal,
		// fall to the final branch and are sent as strings.
		if (Integer.class.isAssignableFrom(entrySet.getValue().getClass())) {
			jsonVariable.add(VALUE, (Integer) entrySet.getValue());
		} else if (Long.class.isAssignableFrom(entrySet.getValue().getClass())) {
			jsonVariable.add(VALUE, (Long) entrySet.getValue());
		} else if (Double.class.isAssignableFrom(entrySet.getValue().getClass())) {
			jsonVariable.add(VALUE, (Double) entrySet.getValue());
		} else if (Date.class.isAssignableFrom(entrySet.getValue().getClass())) {
			jsonVariable.add(VALUE, formatValue(entrySet));
		} else if (Collection.class.isAssignableFrom(entrySet.getValue().getClass())) {
			// Collections are flattened to a text that looks like a JSON array, with only String
			// elements quoted. Example: ["a", 2] becomes "[\"a\",2]". The result is still sent as
			// a single string value.
			jsonVariable.add(VALUE, "[" + ((Collection<?>) entrySet.getValue()).stream().map(v ->
							(String.class.isAssignableFrom(v.getClass()) ? "\"" : "") + v.toString() +
									(String.class.isAssignableFrom(v.getClass()) ? "\"" : "")).
							collect(Collectors.joining(",")) + "]");
		} else {
			jsonVariable.add(VALUE, entrySet.getValue().toString());
		}

		jsonVariable.add(TYPE, getType(entrySet.getValue().getClass()));

		if (addValueInfo) {
			JsonObjectBuilder jsonValueInfo = Json.createObjectBuilder()
					.add(OBJECT_TYPE_NAME, entrySet.getValue().getClass().getName())
					.add(SERIALIZATION_DATA_FORMAT, "application/json");
			jsonVariable.add(VALUE_INFO, jsonValueInfo.build());
		}
		return jsonVariable;
	}

	/**
	 * Método generico para retorna variaveis de tenants para aplicar filtro
	 */
	private static String getFilterTenantVariable() {
		// Builds the tenant clause from the CDI MultiTenant bean. It is used by every task filter
		// and every variable filter, so it needs an active CDI context.
		return "idMultiTenant_eq_" + CDI.current().select(MultiTenant.class).get().get();
	}

	/**
	 * Método generico para retorna o JSON de modificação de variaveis
	 */
	private static String getVariablesModification(Map<String, Object> variables) {
		JsonObjectBuilder jsonVariables = Json.createObjectBuilder();

		variables.entrySet().stream().forEach(entrySet -> {
			JsonObjectBuilder jsonVariable = getVariableObjectBuilder(entrySet);
			jsonVariables.add(entrySet.getKey(), jsonVariable);
		});

		// Variables are wrapped under "modifications". Each key maps to a {value, type} object,
		// and the same builder serves process-instance, task and local writes.
		return Json.createObjectBuilder().add(MODIFICATIONS, jsonVariables).build().toString();
	}

	private static JsonObjectBuilder toVariableJson(Map<String, Object> variables) {
		// An empty map yields an empty JSON object, so the body carries no "variables" key at all.
		if (variables.isEmpty()) {
			return Json.createObjectBuilder();
		}

		JsonObjectBuilder jsonVariables = Json.createObjectBuilder();
		variables.entrySet().forEach(es -> {
			jsonVariables.add(es.getKey(), getVariableObjectBuilder(es));
		});

		return Json.createObjectBuilder().add(VARIABLES, jsonVariables);
	}

	private static List<ProcessInstanceBean> filterProcessInstanceBase(String processDefinitionKey, Map<String, String> queryParam){
		return filterProcessInstanceBase(List.of(processDefinitionKey), queryParam);
	}

	private static List<ProcessInstanceBean> filterProcessInstanceBase(List<String> processDefinitionKey, Map<String, String> queryParam){
		// Unlike the task filter, no tenant clause is added here. Tenant scoping comes only from
		// the variables query param that callers build with getVariablesPathEquals.
		WebTarget webTarget = getWebTarget().path(PROCESS_INSTANCE)
				.queryParam(PROCESS_DEFINITION_KEY_IN, processDefinitionKey.stream().collect(Collectors.joining(",")))
				.queryParam(ACTIVE, true);

		for (Entry<String, String> es : queryParam.entrySet()) {
			webTarget = webTarget.queryParam(es.getKey(), es.getValue());
		}

		final Response response = webTarget.request(MediaType.APPLICATION_JSON_TYPE).get();
		final String respostaServico = response.readEntity(String.class);

		if (!isStatusOk(response)) {
			throw new ValidationException(respostaServico);
		}

		// Same anonymous-subclass trick as the task filter, so the list elements come back as
		// ProcessInstanceBean.
		return JsonbBuilder.create().fromJson(respostaServico, new ArrayList<ProcessInstanceBean>() {}.getClass().getGenericSuperclass());
	}

	private static String getVariable(String pathRoot, String pathType, String id, String varName) {
		final Response response = getWebTarget().
				path(pathRoot).path(id).path(pathType).path(varName).request(MediaType.APPLICATION_JSON_TYPE).get();

		// Any non-2xx status, including a missing variable, gives null rather than an exception.
		if (isStatusOk(response)) {
			String json = response.readEntity(String.class);

			try (JsonReader reader = Json.createReader(new StringReader(json))) {
				JsonObject jsonObject = reader.readObject();
				// getString throws for values that are not JSON strings, such as numbers or
				// booleans. Use the Long variant for numeric variables.
				return jsonObject.getString(VALUE);
			}

		}

		response.close();
		return null;
	}

	private static Long getVariableLong(String pathRoot, String pathType, String id, String varName) {
		final Response response = getWebTarget().
				path(pathRoot).path(id).path(pathType).path(varName).request(MediaType.APPLICATION_JSON_TYPE).get();

		if (isStatusOk(response)) {
			String json = response.readEntity(String.class);

			try (JsonReader reader = Json.createReader(new StringReader(json))) {
				JsonObject jsonObject = reader.readObject();
                // A missing or non-numeric value throws here. A fractional number is truncated by
                // longValue.
                return jsonObject.getJsonNumber(VALUE).longValue();
			}

		}

		// Any non-2xx status, including a missing variable, gives null rather than an exception.
		response.close();
		return null;
	}

	/**
	 * Any non-2xx status throws. The error text is the "message" field when the body is JSON with
	 * that field, otherwise the raw body. The validation-exception class prefix is stripped so
	 * only the readable text remains.
	 */
	private static void validResponse(Response response) {
		if (!isStatusOk(response)) {
			String responseStr = response.readEntity(String.class);
			String messageErro;

			// Parsing may fail on a non-JSON body or on a missing or non-string "message" field.
			// Either failure falls back to the raw response text.
			try {
				JsonReader reader = Json.createReader(new StringReader(responseStr));
				JsonObject jsonObject = reader.readObject();
				messageErro = jsonObject.getString("message");
			} catch (Exception ex) {
				messageErro = responseStr;
			}

			messageErro = messageErro.replace("javax.validation.ValidationException: ", "");
			throw new ValidationException(messageErro);
		}
		response.close();
	}

	/**
	 * Método para retorna idMultiTenant_eq_tenant,var_eq_1,var2_eq_2 dado um map [var, 1] [var2, 2]
	 */
	private static String getVariablesPathEquals(Map<String, Object> variablesEquals) {
		// Every filter always starts with the current tenant, so results never cross tenants.
		// Example: tenant 7 and map {status: "A"} give "idMultiTenant_eq_7,status_eq_A". With an
		// empty map no comma is added, giving just "idMultiTenant_eq_7". A null value in the map
		// throws on toString.
		return getFilterTenantVariable() + (variablesEquals.isEmpty() ? "" : ",") + variablesEquals.entrySet().stream().
				map(es -> es.getKey() + "_eq_" + es.getValue().toString()).collect(Collectors.joining(","));
	}

	private static String getProperty(String property, Response response) {
		if (isStatusOk(response)) {
			String json = response.readEntity(String.class);
			JsonReader reader = Json.createReader(new StringReader(json));
			JsonArray jsonArray = reader.readArray();

			if (!jsonArray.isEmpty()) {
				// Only the first matching instance is read. getString throws if that property is
				// missing or is not a JSON string. An empty array or a non-2xx status gives null.
				return jsonArray.getJsonObject(0).getString(property);
			}
		}
		response.close();
		return null;
	}

}
