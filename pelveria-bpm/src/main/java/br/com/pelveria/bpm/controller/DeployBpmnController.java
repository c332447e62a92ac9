/*
 * Lets the user upload a BPMN file and then deploy it to the process engine through
 * RepositoryService. The upload listener keeps the file name and its bytes in the bean until
 * deploy runs. deploy checks that both are present, waits two seconds, deploys under the file name
 * without its last extension, logs the deployment id and shows a success message. It then clears
 * the upload, so a second deploy needs a new upload, and any failure becomes a JSF error message.
 */
package br.com.pelveria.bpm.controller;

import br.com.pelveria.core.annotation.PelveRiaViewScoped;
import br.com.pelveria.core.exception.ValidationException;
import br.com.pelveria.core.util.BundleUtils;
import br.com.pelveria.faces.util.JavaScriptUtils;
import br.com.pelveria.faces.util.JsfUtils;
import br.com.pelveria.util.LogUtils;
import br.com.pelveria.util.SleepUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.inject.Inject;

import org.camunda.bpm.engine.RepositoryService;
import org.primefaces.event.FileUploadEvent;

@PelveRiaViewScoped
public class DeployBpmnController implements Serializable {

  @Inject
  private RepositoryService repositoryService;
  private String fileName;
  /**
   * Transient, so after the bean is serialized and restored it is null and deploy reports that no
   * file is selected.
   */
  private transient InputStream streamBpmn;

  public void fileUploadListener(FileUploadEvent event) throws IOException {
    fileName = event.getFile().getFileName();
    streamBpmn = new ByteArrayInputStream(event.getFile().getContent());
  }

  public String getFileName() {
    return fileName;
  }

  public void deploy() {
    try {
      if (fileName == null || fileName.isEmpty() || streamBpmn == null) {
        throw new ValidationException(BundleUtils.messageBundle("message.arquivoBpmnNaoSelecionado"));
      }

      SleepUtils.pauseSeconds(2);
      var deploymentID = repositoryService.createDeployment().
          addInputStream(fileName, streamBpmn)
          .source("process application")
          .name(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName)
          .deploy().getId();
      LogUtils.warning("BPMN: " + deploymentID + " PUBLICADO");
      JavaScriptUtils.showMessageBodySuccessNoRedirect();
      fileName = null;
      streamBpmn = null;
    } catch (Exception ex) {
      JsfUtils.addMessageError(ex);
    }
  }
}
