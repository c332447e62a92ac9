/*
 * Builds the diagram and deploy screens through CDI on the shared engine and checks what they
 * show. The diagram screen takes its task from the taskId request parameter, or else from the task
 * context in BpmService, and exposes the process XML as JSON along with the task's definition key.
 * The deploy screen refuses to deploy with no upload; given one, it publishes a deployment named
 * after the file without ".bpmn" and clears the file name.
 */
package br.com.pelveria.bpm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pelveria.bpm.BpmTestHost;
import br.com.pelveria.bpm.service.BpmService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.enterprise.inject.spi.CDI;
import javax.faces.component.UIOutput;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

/**
 * The diagram and deploy screens, created by CDI.
 */
class BpmnScreensTest extends BpmTestHost {

	@Override
	protected Class<?>[] beans() {
		// Added to the host's beans so CDI can build and inject these screens.
		return new Class<?>[] {DiagramController.class, DeployBpmnController.class};
	}

	@Test
	void diagramOfTheTaskParameterOrElseOfTheTaskContext() {
		String id = taskId(start("pedido", "D-1"));
		request.addParameter("taskId", id);
		DiagramController byParameter = view(DiagramController.class);
		// The XML sits escaped inside a JSON string, hence the backslashed quotes around analisar.
		assertTrue(byParameter.getJson().contains("\"bpmn20Xml\""));
		assertTrue(byParameter.getJson().contains("id=\\\"analisar\\\""));
		assertEquals("analisar", byParameter.getTaskDefinitionKey());

		// The new request has no taskId and no context is set, so the view is expected to have no
		// JSON.
		signIn();
		assertNull(view(DiagramController.class).getJson());
		signIn();
		// The context is set after the second signIn, so only it can supply the task.
		BpmService.getInstance().setTaskContext(id);
		assertEquals("analisar", view(DiagramController.class).getTaskDefinitionKey());
	}

	@Test
	void deployPublishesTheUploadedFileAndRefusesNone() throws Exception {
		// One instance serves the whole test, so the file from fileUploadListener is still there
		// when deploy runs.
		DeployBpmnController deploy = CDI.current().select(DeployBpmnController.class).get();
		deploy.deploy();
		assertEquals("Selecione um arquivo BPMN", messages());

		byte[] bpmn = Bpmn.convertToString(Bpmn.createExecutableProcess("novo").camundaHistoryTimeToLive(1)
				.startEvent().userTask("tarefa").endEvent().done()).getBytes(StandardCharsets.UTF_8);
		deploy.fileUploadListener(new FileUploadEvent(new UIOutput(), new Upload("novo.bpmn", bpmn)));
		assertEquals("novo.bpmn", deploy.getFileName());
		deploy.deploy();
		// A successful deploy clears the file name, so a repeated deploy would be refused.
		assertNull(deploy.getFileName());
		assertEquals("novo", engine().getRepositoryService().createDeploymentQuery().deploymentName("novo")
				.singleResult().getName());
		assertEquals(1, engine().getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("novo")
				.count());
		// The refusal from the first deploy is still in this request's FacesContext, hence
		// endsWith.
		assertTrue(messages().endsWith("|Operação realizada com sucesso"));
	}

	/**
	 * The component names match the interface's getters, so the record's accessors implement
	 * getFileName and getContent.
	 */
	record Upload(String getFileName, byte[] getContent) implements UploadedFile {
		@Override
		public InputStream getInputStream() {
			return new ByteArrayInputStream(getContent);
		}

		@Override
		public String getContentType() {
			return "application/xml";
		}

		@Override
		public long getSize() {
			return getContent.length;
		}

		@Override
		public void write(String path) {
			// The screen is not expected to write files; if it does, the test fails here.
			throw new UnsupportedOperationException();
		}

		@Override
		public void delete() {
		}
	}
}
