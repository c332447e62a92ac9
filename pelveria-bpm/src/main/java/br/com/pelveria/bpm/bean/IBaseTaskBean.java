/*
 * Declares a task entry: read-only id, assignee and name, plus getter/setter pairs for group,
 * subtitle, quantity value, type, label and units, the wrapped task, an ordering value and the
 * diagram and claim flags, and a detail list with an add method. It extends IBase.
 */
package br.com.pelveria.bpm.bean;

import br.com.pelveria.bpm.type.QuantityTaskType;
import br.com.pelveria.core.model.IBase;

import java.util.List;

public interface IBaseTaskBean extends IBase {

	String getId();

	String getAssignee();

	String getName();

	String getGroup();

	void setGroup(String group);

	String getSubTitle();

	void setSubTitle(final String subTitle);

	Long getQuantityValue();

	void setQuantityValue(Long quantity);

	QuantityTaskType getQuantityType();

	void setQuantityType(QuantityTaskType quantityType);

	String getQuantityLabel();

	void setQuantityLabel(String quantityLabel);

	/**
	 * Derived value with no matching setter.
	 */
	String getClassCssLabelQuantity();

	List<BaseTaskDetailBean> getListDetail();

	void addDetail(BaseTaskDetailBean detail);

	TaskBean getTask();

	void setTask(TaskBean task);

	String getQuantityUnity();

	void setQuantityUnity(String quantityUnity);

	String getQuantityUnitys();

	void setQuantityUnitys(String quantityUnitys);

	Object getValueOrdered();

	void setValueOrdered(Object valueOrdered);

	boolean isShowDiagram();

	void setShowDiagram(boolean showDiagram);

	boolean isShowClaim();

	void setShowClaim(boolean showClaim);

}
