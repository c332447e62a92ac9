/*
 * Abstract base for a task entry that wraps a TaskBean and adds display data: group, subtitle, a
 * quantity with its label, singular and plural unit and CSS class, flags for diagram and claim,
 * and field/value details rendered as HTML. Id, assignee and name are read through the wrapped
 * task and are null until setTask is called. Equality, hash code and ordering all use the task id,
 * so the task must be set before instances go into sets, maps or sorted collections.
 */
package br.com.pelveria.bpm.bean;

import br.com.pelveria.bpm.type.QuantityTaskType;
import br.com.pelveria.core.annotation.PelveRiaConfiguration;
import br.com.pelveria.core.annotation.PelveRiaTaskBean;
import br.com.pelveria.core.util.BundleUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.primefaces.util.EscapeUtils;

@PelveRiaTaskBean
@PelveRiaConfiguration(generateSearch = false)
public abstract class BaseTaskBean implements IBaseTaskBean, Comparable<BaseTaskBean> {

	private String group = "";
	private TaskBean task;
	private String subTitle = "";
	/**
	 * Starts as SUCCESS; getClassCssLabelQuantity reads its CSS class.
	 */
	private QuantityTaskType quantityType = QuantityTaskType.SUCCESS;
	/**
	 * Label and units are looked up in the message bundle once, when the instance is built.
	 */
	private String quantityLabel = BundleUtils.messageBundle("label.espera");
	private String quantityUnity = BundleUtils.messageBundle("label.dia");
	private String quantityUnitys = BundleUtils.messageBundle("label.dias");
	/**
	 * Null means not yet computed; getQuantityValue fills it lazily.
	 */
	private Long quantityValue;
	/**
	 * Stored only for callers; nothing in this class reads it.
	 */
	private Object valueOrdered;
	private boolean showDiagram = true;
	private boolean showClaim = true;
	/**
	 * Final and returned directly by getListDetail, so callers can add to it directly as well as
	 * through addDetail.
	 */
	private final List<BaseTaskDetailBean> listDetail = new ArrayList<>();

	@Override
	public String getId() {
		return task == null ? null : task.getId();
	}

	@Override
	public String getAssignee() {
		return task == null ? null : task.getAssignee();
	}

	@Override
	public String getName() {
		return task == null ? null : task.getName();
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public void setGroup(final String group) {
		this.group = group;
	}

	@Override
	public String getSubTitle() {
		return subTitle;
	}

	@Override
	public void setSubTitle(final String subTitle) {
		this.subTitle = subTitle;
	}

	// Defaults to the number of days elapsed since the task was created
	@Override
	public Long getQuantityValue() {
		// With no task the value stays null and is computed again on the next call.
		if (quantityValue == null) {
			if (task != null) {
				// between(now, created) is negative for a past date: created 5 days ago gives -5,
				// flipped to 5 below. The first result is cached and kept even as days pass, until
				// setQuantityValue replaces it; setting null makes it recompute.
				quantityValue = ChronoUnit.DAYS.between(LocalDate.now(), task.getCreated());
				if (quantityValue < 0) {
					quantityValue = quantityValue * -1;
				}
			}
		}
		return quantityValue;
	}

	@Override
	public void setQuantityValue(final Long quantity) {
		this.quantityValue = quantity;
	}

	@Override
	public QuantityTaskType getQuantityType() {
		return this.quantityType;
	}

	@Override
	public void setQuantityType(final QuantityTaskType quantityType) {
		this.quantityType = quantityType;
	}

	@Override
	public String getClassCssLabelQuantity() {
		// Reads the current quantityType each time, so changing the type changes the class.
		return quantityType.getClassCss();
	}

	@Override
	public List<BaseTaskDetailBean> getListDetail() {
		return listDetail;
	}

	@Override
	public void addDetail(final BaseTaskDetailBean detail) {
		listDetail.add(detail);
	}

	public String getDetails() {
		// Builds one HTML div per detail, in list order. An empty list gives an empty string. Field
		// and value are escaped, since the result is rendered as markup.
		final var details = new StringBuilder();
		for (BaseTaskDetailBean item : getListDetail()) {
			// Each entry begins with a newline, so non-empty output starts with one.
			details.append("\n").append("<div class=\"col-sm-12\">\n")
					.append("   <div class=\"project-label\">").append(EscapeUtils.forHtml(item.getField())).append(": <strong>")
					.append(EscapeUtils.forHtml(item.getValue())).append("</strong></div>\n").append("</div>");
		}
		return details.toString();
	}

	@Override
	public TaskBean getTask() {
		return task;
	}

	@Override
	public void setTask(TaskBean task) {
		this.task = task;
	}

	@Override
	public String getQuantityLabel() {
		return quantityLabel;
	}

	@Override
	public void setQuantityLabel(String quantityLabel) {
		this.quantityLabel = quantityLabel;
	}

	@Override
	public String getQuantityUnity() {
		return quantityUnity;
	}

	@Override
	public void setQuantityUnity(String quantityUnity) {
		this.quantityUnity = quantityUnity;
	}

	@Override
	public String getQuantityUnitys() {
		return quantityUnitys;
	}

	@Override
	public void setQuantityUnitys(String quantityUnitys) {
		this.quantityUnitys = quantityUnitys;
	}

	@Override
	public Object getValueOrdered() {
		return valueOrdered;
	}

	@Override
	public void setValueOrdered(Object valueOrdered) {
		this.valueOrdered = valueOrdered;
	}

	@Override
	public boolean isShowDiagram() {
		return showDiagram;
	}

	@Override
	public void setShowDiagram(boolean showDiagram) {
		this.showDiagram = showDiagram;
	}

	@Override
	public boolean isShowClaim() {
		return showClaim;
	}

	@Override
	public void setShowClaim(boolean showClaim) {
		this.showClaim = showClaim;
	}

	@Override
	public int compareTo(BaseTaskBean outro) {
		// Compares ids as strings, so "10" sorts before "9".
		return this.getId().compareTo(outro.getId());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// Needs an exact class match, so two different subclasses wrapping the same task are not
		// equal.
		if (o == null || getClass() != o.getClass())
			return false;
		BaseTaskBean that = (BaseTaskBean) o;
		return task.getId().equals(that.task.getId());
	}

	@Override
	public int hashCode() {
		// Uses only the task id, matching equals.
		return Objects.hash(task.getId());
	}

}
