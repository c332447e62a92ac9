/*
 * Adapts a TaskBpm for display. Id, assignee and name are read from the wrapped task, and the bean
 * adds a styled counter plus field/value details. The counter is filled lazily from the task's
 * creation date on its first read, so the task should be set before then. getDetails renders the
 * details as an escaped HTML fragment.
 */
package br.com.pelveria.bpm.model;

import br.com.pelveria.bpm.TaskBpm;
import br.com.pelveria.bpm.type.QuantityTaskType;

import com.arch.annotation.ArchConfiguration;
import com.arch.annotation.ArchTaskBean;
import com.arch.bundle.BundleUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

@ArchTaskBean
@ArchConfiguration(generateSearch = false)
public abstract class BaseTaskBean implements IBaseTaskBean {

    private TaskBpm task;
    private QuantityTaskType quantityType = QuantityTaskType.SUCCESS;
    /**
     * Resolved through the message bundle once, when the bean is built; setters may replace them.
     */
    private String quantityLabel = BundleUtils.messageBundle("label.espera");
    private String quantityUnity = BundleUtils.messageBundle("label.dia");
    private String quantityUnitys = BundleUtils.messageBundle("label.dias");
    private Long quantityValue;

    private List<BaseTaskDetailBean> listDetail = new ArrayList<>();

    /**
     * Each of the three identity getters yields null while no task is set, instead of failing.
     */
    public String getId() {
        return task == null ? null : task.getId();
    }

    public String getAssignee() {
        return task == null ? null : task.getAssignee();
    }

    public String getName() {
        return task == null ? null : task.getName();
    }

    public Long getQuantityValue() {
        // Defaults to the number of days between today and the task's creation
        if (quantityValue == null && task != null) {
            // The result is stored in the field, so later reads keep it even after the date moves
            // on.
            quantityValue = ChronoUnit.DAYS.between(LocalDate.now(), task.getCreated());
            // A creation date in the past gives a negative count: created three days ago yields
            // -3, which is turned into 3 here.
            if (quantityValue < 0) {
                quantityValue = quantityValue * -1;
            }
        }
        return quantityValue;
    }

    public void setQuantityValue(Long quantityValue) {
        this.quantityValue = quantityValue;
    }

    public QuantityTaskType getQuantityType() {
        return quantityType;
    }

    public void setQuantityType(QuantityTaskType quantityType) {
        this.quantityType = quantityType;
    }

    public String getClassCssLabelQuantity() {
        return quantityType.getClassCss();
    }

    /**
     * Returns the live list, so changes made through it show up in getDetails.
     */
    public List<BaseTaskDetailBean> getListDetail() {
        return listDetail;
    }

    public void addDetail(BaseTaskDetailBean detail) {
        listDetail.add(detail);
    }

    public String getDetails() {
        // An empty list gives an empty string; each item adds a newline and one div holding its
        // field and value.
        String details = "";
        for (BaseTaskDetailBean item : getListDetail()) {
            details += "\n" +
                    "<div class=\"col-sm-12\">\n" +
                    "<div class=\"project-label\">" + escapeHtml(item.getField()) + "</div>\n" +
                    "<small>" + escapeHtml(item.getValue()) + "</small>\n" +
                    "</div>";
        }
        return details;
    }

    /**
     * Escapes the five HTML-significant characters one at a time, so "a<b" becomes "a&lt;b"; a
     * null value becomes the text null via String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public TaskBpm getTask() {
        return task;
    }

    public void setTask(TaskBpm task) {
        this.task = task;
    }

    public String getQuantityLabel() {
        return quantityLabel;
    }

    public void setQuantityLabel(String quantityLabel) {
        this.quantityLabel = quantityLabel;
    }

    public String getQuantityUnity() {
        return quantityUnity;
    }

    public void setQuantityUnity(String quantityUnity) {
        this.quantityUnity = quantityUnity;
    }

    public String getQuantityUnitys() {
        return quantityUnitys;
    }

    public void setQuantityUnitys(String quantityUnitys) {
        this.quantityUnitys = quantityUnitys;
    }
}
