/*
 * Exercises BpmService, taken from BpmService.getInstance(), against a running engine: tests start
 * process instances, drive them through the service's task-context, task-action, query, variable,
 * definition and incident methods, and then check the outcome through the engine's own
 * TaskService, RuntimeService, RepositoryService and ManagementService. Four small processes are
 * deployed once before any test runs. The static completedInListener flag links CompleteListener,
 * which the engine calls during a completion, with the test that reads it. Tests that use the
 * ...TaskContext methods first call setTaskContext, because the service keeps that context between
 * calls.
 */
package br.com.pelveria.bpm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pelveria.bpm.BpmTestHost;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.core.exception.ValidationException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.IdentityLink;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BpmService as CDI hands it out, on the embedded engine and its REST API.
 */
class BpmServiceTest extends BpmTestHost {

	/**
	 * Written by CompleteListener while "revisar" is being completed and read by the context test;
	 * being a Boolean, it stays null until the listener has run.
	 */
	static Boolean completedInListener;

	/**
	 * Registered by class name on the complete event of "revisar", so the engine creates it by
	 * reflection, which needs this public static nested class.
	 */
	public static class CompleteListener implements TaskListener {
		@Override
		public void notify(DelegateTask task) {
			// Goes through getInstance() because an engine-created listener has no injected
			// fields; it records whether the service reports a completed task context during the
			// completion itself.
			completedInListener = BpmService.getInstance().isCompletedTaskContext();
		}
	}

	@BeforeAll
	static void deployProcesses() {
		// "contexto" runs revisar and then fim, so completing revisar leaves the instance alive
		// and its variables can still be read from the runtime service.
		deploy(Bpmn.createExecutableProcess("contexto").camundaHistoryTimeToLive(1).startEvent()
				.userTask("revisar").camundaTaskListenerClass("complete", CompleteListener.class.getName())
				.userTask("fim").endEvent().done());
		// "sinal" waits at a signal catch event named liberar before reaching the liberado task.
		deploy(Bpmn.createExecutableProcess("sinal").camundaHistoryTimeToLive(1).startEvent()
				.intermediateCatchEvent().signal("liberar").userTask("liberado").endEvent().done());
		// "incidente" has an async service task that evaluates idAndamentoTdd, so its job fails
		// until that variable exists; the incident test expects processIncidents to supply it as
		// 1L and let the instance reach andamento.
		deploy(Bpmn.createExecutableProcess("incidente").camundaHistoryTimeToLive(1).startEvent()
				.serviceTask().camundaAsyncBefore().camundaExpression("#{idAndamentoTdd}")
				.userTask("andamento").endEvent().done());
		// "falha" evaluates naoExiste, which no test defines, so its job keeps failing and its
		// incident survives processIncidents.
		deploy(Bpmn.createExecutableProcess("falha").camundaHistoryTimeToLive(1).startEvent()
				.serviceTask().camundaAsyncBefore().camundaExpression("${naoExiste}")
				.userTask("nunca").endEvent().done());
	}

	BpmService bpm() {
		return BpmService.getInstance();
	}

	TaskService tasks() {
		return engine().getTaskService();
	}

	@Test
	void taskContextFollowsTheTaskUntilItIsCompleted() {
		// With no context set, both predicates and the Optional agree that the context is empty,
		// and the completed flag starts out false.
		assertTrue(bpm().isNotTaskContext());
		assertTrue(bpm().getTaskContext().isEmpty());
		assertFalse(bpm().isCompletedTaskContext());
		// The trailing pair becomes the variable valor = "10", which is read back below through
		// the instance, execution and task-variable getters.
		String id = taskId(start("contexto", "PED-1", "valor", "10"));
		bpm().setTaskContext(id);
		assertTrue(bpm().isTaskContext());
		TaskBean task = bpm().getTaskContext().orElseThrow();
		assertEquals("PED-1", task.getBusinessKey());
		assertEquals("revisar", task.getTaskDefinitionKey());
		// The plain setTaskContext leaves revokeTask false; the cancel test contrasts this with
		// setTaskContextWithRevokeOnCancelReturn.
		assertFalse(task.isRevokeTask());
		assertEquals("PED-1", bpm().getBusinessKeyContextTask());
		assertEquals("10", bpm().getVariableProcessInstanceTaskContext("valor"));
		assertEquals("10", bpm().getVariableExecutionTaskContext("valor"));
		assertEquals("10", bpm().getVariablesTaskContextTask().get("valor"));
		// The finalize check is a flag on the context that toggles without touching the engine
		// task.
		assertFalse(bpm().isCheckedFinalizeTaskContext());
		bpm().checkFinalizeTaskContext();
		assertTrue(bpm().isCheckedFinalizeTaskContext());
		bpm().uncheckFinalizeTaskContext();
		assertFalse(bpm().isCheckedFinalizeTaskContext());
		// claim assigns the task, and unClaimTaskContext then clears the assignee of the context
		// task, which the engine query confirms as null.
		bpm().claim(id);
		bpm().unClaimTaskContext();
		assertNull(tasks().createTaskQuery().taskId(id).singleResult().getAssignee());
		assertFalse(bpm().isCompletedTaskContext());
		// The listener runs inside this call, so it captures true even though the flag reads false
		// just before.
		bpm().completeTaskContext(Map.of("aprovado", true));
		assertTrue(completedInListener);
		assertEquals(true, engine().getRuntimeService().getVariable(task.getProcessInstanceId(), "aprovado"));
		// The context outlives the completed task and is cleared only by this explicit call.
		bpm().removeTaskContext();
		assertTrue(bpm().isNotTaskContext());
	}

	@Test
	void cancelRevokesOnlyAContextSetWithRevoke() {
		// The host's start gives the "pedido" task, and claim without a user assigns it to USER,
		// as checked below.
		String kept = taskId(start("pedido", "PED-2"));
		bpm().claim(kept);
		bpm().setTaskContext(kept);
		// Without the revoke variant, cancel leaves both the assignee and the context in place.
		bpm().cancelAssigneeAndRemoveTaskContext();
		assertEquals(USER, tasks().createTaskQuery().taskId(kept).singleResult().getAssignee());
		assertTrue(bpm().isTaskContext());

		// With the revoke variant, the same cancel unclaims the task and drops the context.
		bpm().setTaskContextWithRevokeOnCancelReturn(kept);
		assertTrue(bpm().getTaskContext().orElseThrow().isRevokeTask());
		bpm().cancelAssigneeAndRemoveTaskContext();
		assertNull(tasks().createTaskQuery().taskId(kept).singleResult().getAssignee());
		assertTrue(bpm().isNotTaskContext());
		bpm().completeTaskContext();
	}

	@Test
	void taskActionsChangeAssigneeCandidatesAndComplete() {
		ProcessInstance instance = start("pedido", "PED-3");
		String id = taskId(instance);
		// An explicit user wins; after unClaim, claim with no user falls back to USER.
		bpm().claim(id, "20");
		assertEquals("20", tasks().createTaskQuery().taskId(id).singleResult().getAssignee());
		bpm().unClaim(id);
		bpm().claim(id);
		assertEquals(USER, tasks().createTaskQuery().taskId(id).singleResult().getAssignee());
		bpm().setAssignee(id, "30");
		assertEquals("30", tasks().createTaskQuery().taskId(id).singleResult().getAssignee());
		bpm().addCandidateUser(id, "u1");
		bpm().addCandidateUser(id, "u2");
		bpm().addCandidateGroup(id, "compras");
		bpm().deleteCandidateUser(id, "u2");
		// The "pedido" task already carries candidate group vendas (the query test relies on it),
		// so this removal leaves exactly u1 and compras.
		bpm().deleteCandidateGroup(id, "vendas");
		assertEquals(Set.of("u1", "compras"), links(id));
		bpm().deleteAllCandidateUser(id);
		assertEquals(Set.of("compras"), links(id));
		bpm().deleteAllCandidateGroup(id);
		assertEquals(Set.of(), links(id));
		// Completing with nota moves the instance to "aprovar", and completing that ends it, so
		// the instance id no longer exists.
		bpm().complete(id, Map.of("nota", 9));
		String next = taskId(instance);
		assertEquals("aprovar", tasks().createTaskQuery().taskId(next).singleResult().getTaskDefinitionKey());
		bpm().complete(next);
		assertFalse(bpm().existsProcessInstanceId(instance.getId()));
	}

	/**
	 * Keeps only candidate links and merges user and group ids into one set, so an assignee or
	 * owner link never appears, and a user and a group with the same id would count once.
	 */
	Set<String> links(String taskId) {
		return tasks().getIdentityLinksForTask(taskId).stream().filter(l -> "candidate".equals(l.getType()))
				.map(l -> l.getUserId() != null ? l.getUserId() : l.getGroupId()).collect(Collectors.toSet());
	}

	@Test
	void taskQueriesOverRestSeeOnlyTheTenantSorted() {
		String first = taskId(start("pedido", "A", "cor", "azul"));
		String second = taskId(start("pedido", "B", "cor", "verde"));
		// Apart from creation order, the raised priority on first is the only difference between
		// the two tasks, and every expected list puts second ahead of first.
		tasks().setPriority(first, 80);
		// Task C is started under a shifted tenant, and the tenant is restored before querying, so
		// C must never appear in the results.
		tenant = tenant + 1000;
		taskId(start("pedido", "C", "cor", "azul"));
		tenant = tenant - 1000;
		List<TaskBean> all = bpm().filterTask("pedido", Map.of());
		assertEquals(List.of(second, first), ids(all));
		assertEquals("Analisar\npedido", all.get(0).getName());
		assertEquals(java.time.LocalDate.now(), all.get(0).getCreated().toLocalDate());
		// Variables can be filtered as a map or, below, as a name_op_value string such as
		// cor_eq_verde.
		assertEquals(List.of(first), ids(bpm().filterTaskVariables("pedido", Map.of("cor", "azul"))));
		assertEquals(List.of(second), ids(bpm().filterTaskBusinessKey("pedido", "B")));
		// The list form, the single-value form with null variables and the list form with an empty
		// map are all expected to return the same tasks.
		assertEquals(List.of(second, first), ids(bpm().filterTaskCandidateGroup(List.of("pedido"), List.of("vendas"))));
		assertEquals(List.of(second, first), ids(bpm().filterTaskCandidateGroup("pedido", "vendas", null)));
		assertEquals(List.of(first),
				ids(bpm().filterTaskCandidateGroup(List.of("pedido"), List.of("vendas"), Map.of("cor", "azul"))));
		// Moving second from vendas to compras shows that a task matching any one of the listed
		// groups is returned.
		tasks().deleteCandidateGroup(second, "vendas");
		tasks().addCandidateGroup(second, "compras");
		assertEquals(List.of(second, first),
				ids(bpm().filterTaskCandidateGroup(List.of("pedido"), List.of("vendas", "compras"), Map.of())));
		// first becomes a candidate of USER and second is claimed by USER, so the candidate filter
		// returns only first, the assignee filter only second, and the involved filter both.
		tasks().addCandidateUser(first, USER);
		tasks().claim(second, USER);
		assertEquals(List.of(first), ids(bpm().filterTaskCandidateUser("pedido")));
		assertEquals(List.of(second), ids(bpm().filterTaskAssignee("pedido")));
		assertEquals(List.of(second), ids(bpm().filterTaskAssignee("pedido", USER, "cor_eq_verde")));
		assertEquals(List.of(), ids(bpm().filterTaskAssignee("pedido", USER, "cor_eq_azul")));
		assertEquals(List.of(second, first), ids(bpm().filterTaskInvolvedUser("pedido")));
		// A non-numeric priority is rejected with ValidationException instead of being passed on.
		assertThrows(ValidationException.class, () -> bpm().filterTask("pedido", Map.of("priority", "alta")));
	}

	@Test
	void processInstancesStartQueryDeleteAndSignal() {
		// idMultiTenant is supplied as the string form of the tenant, and the filters below expect
		// to find this instance together with PED-6.
		bpm().startProcessInstanceByKey("pedido", "PED-4", Map.of("idMultiTenant", tenant.toString(), "cor", "azul"));
		assertTrue(bpm().existsBusinessKey("pedido", "PED-4"));
		assertFalse(bpm().existsBusinessKey("pedido", "PED-5"));
		ProcessInstance instance = bpm().getProcessInstanceBusinessKey("pedido", "PED-4").orElseThrow();
		assertTrue(bpm().existsProcessInstanceId(instance.getId()));
		assertEquals("PED-4", bpm().getBusinessKey(instance.getId()));
		start("pedido", "PED-6", "cor", "verde");
		var found = bpm().filterProcessInstance("pedido", Map.of("cor", "azul"));
		assertEquals(List.of("PED-4"), found.stream().map(p -> p.getBusinessKey()).collect(Collectors.toList()));
		assertEquals(2, bpm().filterProcessInstance(List.of("pedido"), Map.of()).size());
		// After deletion, getBusinessKey returns null instead of throwing.
		bpm().deleteProcessInstance(instance.getId(), "cancelado");
		assertFalse(bpm().existsProcessInstanceId(instance.getId()));
		assertNull(bpm().getBusinessKey(instance.getId()));
		ProcessInstance waiting = start("sinal", "S-1");
		// The signal is sent by name and moves the waiting "sinal" instance on to its liberado
		// task.
		bpm().signal("liberar");
		assertEquals("liberado", tasks().createTaskQuery().processInstanceId(waiting.getId()).singleResult()
				.getTaskDefinitionKey());
	}

	@Test
	void variablesOnInstanceExecutionAndTask() {
		ProcessInstance instance = start("pedido", "PED-7");
		String pi = instance.getId();
		String id = taskId(instance);
		// Local runtime variables are set on this execution, which is the one that carries the
		// task.
		String execution = tasks().createTaskQuery().taskId(id).singleResult().getExecutionId();
		bpm().setVariableRuntimeService(pi, "a", 1);
		bpm().setVariablesRuntimeService(pi, Map.of("b", "x", "c", 3L));
		bpm().setVariableLocalRuntimeService(execution, "local", "e");
		bpm().setVariablesLocalRuntimeService(execution, Map.of("local2", "f"));
		assertEquals(1, bpm().getVariableRuntimeService(pi, "a"));
		assertEquals("e", bpm().getVariableLocalRuntimeService(execution, "local"));
		assertEquals("f", bpm().getVariablesLocalRuntimeService(execution).get("local2"));
		bpm().removeVariableRuntimeService(pi, "a");
		bpm().removeVariablesRuntimeService(pi, List.of("b"));
		bpm().removeVariablesLocalRuntimeService(execution, List.of("local2"));
		// Of the runtime variables only c and local remain, beside the idMultiTenant the instance
		// already had; local appears here, so the test takes the task's execution to be the
		// instance itself.
		assertEquals(Set.of("idMultiTenant", "c", "local"), bpm().getVariablesRuntimeService(pi).keySet());
		bpm().setVariableTask(id, "t", "1");
		bpm().setVariablesTask(id, Map.of("t2", "2"));
		bpm().setVariableLocalTask(id, "tl", "3");
		bpm().setVariablesLocalTask(id, Map.of("tl2", "4"));
		assertEquals("1", bpm().getVariableTask(id, "t"));
		assertEquals("3", bpm().getVariableLocalTask(id, "tl"));
		// Only variables set through the local task methods are local to the task; t and t2 went
		// to the enclosing scope.
		assertEquals(Set.of("tl", "tl2"), bpm().getVariablesLocalTask(id).keySet());
		assertEquals("2", bpm().getVariablesTask(id).get("t2"));
		bpm().setTaskContext(id);
		assertEquals("4", bpm().getVariableLocalTaskContextTask("tl2"));
		assertEquals(Set.of("tl", "tl2"), bpm().getVariablesLocalTaskContextTask().keySet());
		// c was stored as the Long 3L and comes back as a Long, so the types are preserved.
		assertEquals(3L, bpm().getVariablesProcessInstanceTaskContext().get("c"));
	}

	@Test
	void definitionsListDiagramMigrateAndDelete() {
		assertTrue(bpm().getProcessDefinitionActiveLatestVersion().contains("pedido"));
		String pedido = engine().getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("pedido")
				.latestVersion().singleResult().getId();
		// diagram returns text that carries a bpmn20Xml field for the given definition id.
		assertTrue(bpm().diagram(pedido).contains("bpmn20Xml"));

		var v1 = Bpmn.createExecutableProcess("migra").camundaHistoryTimeToLive(1).startEvent().userTask("um")
				.endEvent().done();
		deploy(v1);
		ProcessInstance instance = start("migra", "M-1");
		// With only version 1 deployed, migration leaves the instance on the same definition.
		bpm().migrationAllProcessInstanceLastVersion("migra");
		String before = instance.getProcessDefinitionId();
		assertEquals(before, engine().getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(instance.getId()).singleResult().getProcessDefinitionId());
		// Deploying the same model again creates version 2, and migration moves the running
		// instance onto it.
		deploy(v1);
		bpm().migrationAllProcessInstanceLastVersion("migra");
		String after = engine().getRuntimeService().createProcessInstanceQuery().processInstanceId(instance.getId())
				.singleResult().getProcessDefinitionId();
		assertFalse(before.equals(after));
		assertEquals(2, engine().getRepositoryService().createProcessDefinitionQuery().processDefinitionId(after)
				.singleResult().getVersion());

		// Deletion by key removes every version, so the count for "migra" drops to 0.
		bpm().deleteProcessDefinition("migra");
		assertEquals(0, engine().getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("migra")
				.count());
	}

	@Test
	void incidentsRunAgainWithTheSystemUserAndAFailureDoesNotStopTheLoop() {
		ProcessInstance failing = start("falha", "F-1");
		ProcessInstance fixable = start("incidente", "I-1");
		// Each async job runs three times, the engine's default retry count, so its retries reach
		// zero and an incident is raised for each instance, two in all.
		for (ProcessInstance instance : List.of(failing, fixable)) {
			String job = engine().getManagementService().createJobQuery().processInstanceId(instance.getId())
					.singleResult().getId();
			for (int i = 0; i < 3; i++) {
				assertThrows(RuntimeException.class, () -> engine().getManagementService().executeJob(job));
			}
		}
		assertEquals(2, engine().getRuntimeService().createIncidentQuery().count());
		// This incident has no job behind it, and processIncidents must cope with it while
		// handling the others.
		engine().getRuntimeService().createIncident("aviso", fixable.getId(), "sem job");
		bpm().processIncidents();
		assertEquals(1L, engine().getRuntimeService().getVariable(fixable.getId(), "idAndamentoTdd"));
		assertEquals("andamento", tasks().createTaskQuery().processInstanceId(fixable.getId()).singleResult()
				.getTaskDefinitionKey());
		// failing still has its one incident, which shows that the loop went past it and still
		// repaired fixable.
		assertEquals(1, engine().getRuntimeService().createIncidentQuery().processInstanceId(failing.getId()).count());
	}
}
