/*
 * Defines the contract for task display beans: read-only access to the wrapped task's id, assignee
 * and name, together with the waiting-quantity value, type, label and units, the CSS class, and
 * the detail rows. BaseTaskBean implements it, and it extends IBase.
 */
package br.com.pelveria.bpm.model;

import br.com.pelveria.bpm.type.QuantityTaskType;
import br.com.pelveria.core.model.IBase;
import br.com.pelveria.bpm.bean.BaseTaskDetailBean;
import br.com.pelveria.bpm.bean.TaskBean;

import java.util.List;

public interface IBaseTaskBean extends IBase {

    String getId();

    String getAssignee();

    String getName();

    Long getQuantityValue();

    void setQuantityValue(Long quantityValue);

    QuantityTaskType getQuantityType();

    void setQuantityType(QuantityTaskType quantityType);

    String getQuantityLabel();

    void setQuantityLabel(String quantityLabel);

    String getClassCssLabelQuantity();

    List<BaseTaskDetailBean> getListDetail();

    void addDetail(BaseTaskDetailBean detail);

    TaskBean getTask();

    void setTask(TaskBean task);

    String getQuantityUnity();

    void setQuantityUnity(String quantityUnity);

    String getQuantityUnitys();

    void setQuantityUnitys(String quantityUnitys);
}
