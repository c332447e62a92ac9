/*
 * Contract for task display beans, adding to IBaseSearch the task's identity, a styled counter
 * with its label and units, and a list of details.
 */
package br.com.pelveria.bpm.model;

import br.com.pelveria.bpm.IBaseSearch;
import br.com.pelveria.bpm.TaskBpm;
import br.com.pelveria.bpm.type.QuantityTaskType;

import java.util.List;

public interface IBaseTaskBean extends IBaseSearch {

    String getId();

    String getAssignee();

    String getName();


    /**
     * In BaseTaskBean this defaults to the day count since the task was created.
     */
    Long getQuantityValue();

    void setQuantityValue(Long quantityValue);

    QuantityTaskType getQuantityType();

    void setQuantityType(QuantityTaskType quantityType);

    String getQuantityLabel();

    void setQuantityLabel(String quantityLabel);

    String getClassCssLabelQuantity();

    List<BaseTaskDetailBean> getListDetail();

    void addDetail(BaseTaskDetailBean detail);

    TaskBpm getTask();

    void setTask(TaskBpm task);

    String getQuantityUnity();

    void setQuantityUnity(String quantityUnity);

    String getQuantityUnitys();

    void setQuantityUnitys(String quantityUnitys);
}
