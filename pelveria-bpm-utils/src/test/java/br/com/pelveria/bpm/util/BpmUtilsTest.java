/*
 * Exercises BpmUtils against an engine provided by BpmTestHost, covering task actions,
 * tenant-bound task and process queries, typed variable round trips and the diagram redirect. Each
 * test starts its own instances with start. Results are read back directly from the engine's
 * TaskService and RuntimeService, so an assertion checks what the engine actually stored.
 */
package br.com.pelveria.bpm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pelveria.bpm.BpmTestHost;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.core.exception.ValidationException;
import br.com.pelveria.faces.util.JsfUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BpmUtils against the engine's REST API.
 */
class BpmUtilsTest extends BpmTestHost {

	/**
	 * Deploys, once for the class, a process that waits at a signal catch named avisar before
	 * reaching the user task avisado. processInstancesStartFilterAndSignal depends on this
	 * process.
	 */
	@BeforeAll
	static void deploySignal() {
		deploy(Bpmn.createExecutableProcess("aviso").camundaHistoryTimeToLive(1).startEvent()
				.intermediateCatchEvent().signal("avisar").userTask("avisado").endEvent().done());
	}

	TaskService tasks() {
		return engine().getTaskService();
	}

	RuntimeService runtime() {
		return engine().getRuntimeService();
	}

	@Test
	void taskActions() {
		ProcessInstance instance = start("pedido", "P-1");
		String id = taskId(instance);
		BpmUtils.addCandidateUser(id, "u1");
		BpmUtils.addCandidateUser(id, "u2");
		BpmUtils.deleteCandidateUser(id, "u2");
		// Identity links also include candidate groups, whose user id is null, so those links are
		// dropped before the comparison.
		assertEquals(Set.of("u1"), tasks().getIdentityLinksForTask(id).stream().map(l -> l.getUserId())
				.filter(u -> u != null).collect(Collectors.toSet()));
		BpmUtils.claim(id);
		// A claim without a user argument assigns the task to USER.
		assertEquals(USER, BpmUtils.getTaskBpm(id).getAssignee());
		BpmUtils.unClaim(id);
		assertNull(BpmUtils.getTaskBpm(id).getAssignee());
		BpmUtils.assignee(id, "20");
		assertEquals("20", BpmUtils.getTaskBpm(id).getAssignee());
		// Once the task is assigned to 20, a claim by USER is refused, and the engine's message
		// comes back inside a ValidationException.
		ValidationException refused = assertThrows(ValidationException.class, () -> BpmUtils.claim(id));
		assertEquals("Task '" + id + "' is already claimed by someone else.", refused.getMessage());
		BpmUtils.complete(id, Map.of("nota", 7));
		assertEquals(7, runtime().getVariable(instance.getId(), "nota"));
		// Completing the first task moves the instance on to another user task, so the task id is
		// read again.
		String next = taskId(instance);
		// Completing an unknown id is expected not to throw.
		BpmUtils.complete("nao-existe");
		BpmUtils.complete(next);
		// After the second completion the instance has ended, so the query finds nothing.
		assertEquals(0, runtime().createProcessInstanceQuery().processInstanceId(instance.getId()).count());
		ProcessInstance other = start("pedido", "P-2");
		BpmUtils.deleteProcessInstance(other.getId());
		assertEquals(0, runtime().createProcessInstanceQuery().processInstanceId(other.getId()).count());
	}

	@Test
	void taskQueriesStayInTheTenant() {
		String blue = taskId(start("pedido", "A", "cor", "azul"));
		String green = taskId(start("pedido", "B", "cor", "verde"));
		// Blue was started first, yet the expected lists below put green ahead of it once blue's
		// priority is 80. These queries therefore do not return tasks in creation order.
		tasks().setPriority(blue, 80);
		// Instance C runs under another tenant id. The tenant is restored before the queries, and
		// C must not appear in any of them.
		tenant = tenant + 1000;
		taskId(start("pedido", "C", "cor", "azul"));
		tenant = tenant - 1000;
		assertEquals(List.of(green, blue), ids(BpmUtils.filterTask("pedido", Map.of())));
		assertEquals(List.of(blue), ids(BpmUtils.filterTaskVariables("pedido", Map.of("cor", "azul"))));
		assertEquals(List.of(green), ids(BpmUtils.filterTaskBusinessKey("pedido", "B")));
		// Green's candidate group changes from vendas to compras, so only a query over both groups
		// finds both tasks.
		tasks().deleteCandidateGroup(green, "vendas");
		tasks().addCandidateGroup(green, "compras");
		assertEquals(List.of(green, blue),
				ids(BpmUtils.filterTaskCandidateGroup(List.of("pedido"), List.of("vendas", "compras"))));
		assertEquals(List.of(green, blue), ids(BpmUtils.filterTaskCandidateGroup(List.of("pedido"),
				List.of("vendas", "compras"), Map.of())));
		// Adding a variable map narrows the candidate-group query to the instance whose cor is
		// azul.
		assertEquals(List.of(blue), ids(BpmUtils.filterTaskCandidateGroup(List.of("pedido"),
				List.of("vendas", "compras"), Map.of("cor", "azul"))));
		tasks().addCandidateUser(blue, USER);
		tasks().claim(green, USER);
		// Blue has USER as a candidate and green has USER as assignee. Each filter below picks one
		// of them, and the involved-user filter returns both.
		assertEquals(List.of(blue), ids(BpmUtils.filterTaskCandidateUser("pedido")));
		assertEquals(List.of(green), ids(BpmUtils.filterTaskAssignee("pedido")));
		assertEquals(List.of(green, blue), ids(BpmUtils.filterTaskInvolvedUser("pedido")));
		TaskBean task = BpmUtils.getTaskBpm(blue);
		assertEquals("analisar", task.getTaskDefinitionKey());
		// An unknown task id gives null instead of an exception.
		assertNull(BpmUtils.getTaskBpm("nao-existe"));
	}

	@Test
	void processInstancesStartFilterAndSignal() {
		// idMultiTenant is passed as a string, built from the current tenant.
		BpmUtils.processDefinitionStartByKey("pedido", "P-3",
				Map.of("idMultiTenant", tenant.toString(), "cor", "azul", "quantidade", 3));
		start("pedido", "P-4", "cor", "verde");
		String id = runtime().createProcessInstanceQuery().processInstanceBusinessKey("P-3").singleResult().getId();
		assertEquals(3, runtime().getVariable(id, "quantidade"));
		assertEquals(List.of("P-3"), BpmUtils.filterProcessInstance("pedido", Map.of("cor", "azul")).stream()
				.map(p -> p.getBusinessKey()).collect(Collectors.toList()));
		// P-3 and P-4 both belong to this tenant, so both match an empty variable map.
		assertEquals(2, BpmUtils.filterProcessInstance(List.of("pedido"), Map.of()).size());
		assertEquals(id, BpmUtils.getPropertyFromProcessInstance("pedido", "P-3", "id"));
		assertEquals("P-3", BpmUtils.getPropertyFromProcessInstance("pedido", Map.of("cor", "azul"), "businessKey"));
		// A business key that matches no instance gives null.
		assertNull(BpmUtils.getPropertyFromProcessInstance("pedido", "P-9", "id"));
		assertTrue(BpmUtils.getProcessDefinitionActiveLatestVersion().contains("pedido"));
		ProcessInstance waiting = start("aviso", "S-1");
		// Sending the avisar signal releases the waiting instance into the avisado user task.
		BpmUtils.signal("avisar");
		assertEquals("avisado", tasks().createTaskQuery().processInstanceId(waiting.getId()).singleResult()
				.getTaskDefinitionKey());
	}

	@Test
	void variablesGoOutTypedAndComeBack() {
		ProcessInstance instance = start("pedido", "P-5");
		String pi = instance.getId();
		String id = taskId(instance);
		// The instant carries 123 milliseconds, so the date comparisons below also check
		// millisecond precision.
		Date date = new Date(1_700_000_000_123L);
		Map<String, Object> values = new HashMap<>();
		values.put("texto", "abc");
		values.put("inteiro", 5);
		values.put("longo", 6L);
		values.put("decimal", 1.5);
		values.put("data", date);
		values.put("preco", new BigDecimal("12.50"));
		values.put("taxa", 0.25f);
		values.put("quando", new Timestamp(date.getTime()));
		values.put("nada", null);
		values.put("lista", new ArrayList<>(List.of("a", "b")));
		BpmUtils.setVariablesProcessInstance(pi, values);
		Map<String, Object> stored = runtime().getVariables(pi);
		assertEquals("abc", stored.get("texto"));
		assertEquals(5, stored.get("inteiro"));
		assertEquals(6L, stored.get("longo"));
		assertEquals(1.5, stored.get("decimal"));
		assertEquals(date, stored.get("data"));
		// The BigDecimal 12.50 comes back as the Double 12.5, and the Float 0.25f as the Double
		// 0.25.
		assertEquals(12.5, stored.get("preco"));
		assertEquals(0.25, stored.get("taxa"));
		// A Timestamp comes back equal to the Date with the same milliseconds.
		assertEquals(date, stored.get("quando"));
		// A null value is still stored, so the key exists with a null value.
		assertTrue(stored.containsKey("nada"));
		assertNull(stored.get("nada"));
		assertEquals(List.of("a", "b"), stored.get("lista"));
		BpmUtils.setVariablesProcessInstance(pi, "outro", "x");
		BpmUtils.setVariablesTask(id, "tarefa", 8L);
		BpmUtils.setVariablesTaskLocal(id, Map.of("local", "y", "localLongo", 9L));
		runtime().setVariableLocal(pi, "execucao", 4L);
		assertEquals("x", BpmUtils.getVariableProcessInstance(pi, "outro"));
		assertEquals(6L, BpmUtils.getVariableProcessInstanceLong(pi, "longo"));
		// The execution-local read by process instance id finds texto because the instance id is
		// also its root execution's id.
		assertEquals("abc", BpmUtils.getVariableExecutionLocal(pi, "texto"));
		assertEquals(4L, BpmUtils.getVariableExecutionLocalLong(pi, "execucao"));
		assertEquals("abc", BpmUtils.getVariableTask(id, "texto"));
		assertEquals(8L, BpmUtils.getVariableTaskLong(id, "tarefa"));
		assertEquals("y", BpmUtils.getVariableTaskLocal(id, "local"));
		assertEquals(9L, BpmUtils.getVariableTaskLocalLong(id, "localLongo"));
		// texto is a process variable rather than a task-local one, so the task-local read gives
		// null.
		assertNull(BpmUtils.getVariableTaskLocal(id, "texto"));
		// A missing variable gives null from the Long getter too.
		assertNull(BpmUtils.getVariableProcessInstanceLong(pi, "naoExiste"));
	}

	@Test
	void showDiagramPutsTheDiagramInTheSessionAndRedirects() {
		String id = taskId(start("pedido", "P-6"));
		BpmUtils.showDiagram(id);
		String json = JsfUtils.getAttributeSession("json");
		assertTrue(json.contains("\"bpmn20Xml\""));
		assertEquals("analisar", JsfUtils.getAttributeSession("taskDefinitionKey"));
		// The redirect is relative to the current page and carries the task id as a parameter.
		assertEquals("../bpmn/diagram.jsf?taskId=" + id, response.getHeader("Location"));
	}
}
