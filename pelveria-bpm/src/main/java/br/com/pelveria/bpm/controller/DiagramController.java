/*
 * Loads a process diagram for one task when the view is created: it takes the task from the taskId
 * request parameter, or from the BPM task context when that parameter is absent. It keeps the
 * diagram JSON of the task's process definition and the task definition key; both stay null when
 * no task is found.
 */
package br.com.pelveria.bpm.controller;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.repository.BpmRepository;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.core.annotation.PelveRiaViewScoped;
import br.com.pelveria.faces.util.JsfUtils;

import java.io.Serializable;

import javax.annotation.PostConstruct;

@PelveRiaViewScoped
public class DiagramController implements Serializable {

  private String json;
  private String taskDefinitionKey;

  @PostConstruct
  private void init() {
    var taskId = JsfUtils.getParameterRequest("taskId");
    TaskBean taskBean;
    if (taskId == null) {
      taskBean = BpmService.getInstance().getTaskContext().orElse(null);
    } else {
      taskBean = BpmRepository.getInstance().searchAnyTask(taskId).orElse(null);
    }

    if (taskBean == null) {
      return;
    }

    json = BpmService.getInstance().diagram(taskBean.getProcessDefinitionId());
    taskDefinitionKey = taskBean.getTaskDefinitionKey();
  }

  public String getJson() {
    return json;
  }

  public String getTaskDefinitionKey() {
    return taskDefinitionKey;
  }
}
