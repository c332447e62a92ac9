/*
 * Wraps a TaskBean for display as a task card. Id, assignee and name are read from the wrapped
 * task, and each returns null until a task is set. A waiting-time quantity, its localized label
 * and units, and a CSS class from the quantity type are held alongside. Detail rows are collected
 * in a list and rendered into an HTML fragment.
 */
package br.com.pelveria.bpm.model;

import br.com.pelveria.core.annotation.PelveRiaConfiguration;
import br.com.pelveria.core.annotation.PelveRiaTaskBean;
import br.com.pelveria.bpm.type.QuantityTaskType;
import br.com.pelveria.bpm.bean.BaseTaskDetailBean;
import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.core.util.BundleUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

@PelveRiaTaskBean
@PelveRiaConfiguration(generateSearch = false)
public abstract class BaseTaskBean implements IBaseTaskBean {

    private TaskBean task;
    private QuantityTaskType quantityType;
    private String quantityLabel;
    private String quantityUnity;
    private String quantityUnitys;
    private Long quantityValue;
    private List<BaseTaskDetailBean> listDetail;

    /**
     * Labels come from the message bundle once, at construction. The detail list starts empty, so
     * addDetail and getDetails work before anything else is called.
     */
    public BaseTaskBean() {
        quantityType = QuantityTaskType.SUCCESS;
        quantityLabel = BundleUtils.messageBundle("label.espera");
        quantityUnity = BundleUtils.messageBundle("label.dia");
        quantityUnitys = BundleUtils.messageBundle("label.dias");
        listDetail = new ArrayList<>();
    }

    public String getId() {
        return task == null ? null : task.getId();
    }

    public String getAssignee() {
        return task == null ? null : task.getAssignee();
    }

    public String getName() {
        return task == null ? null : task.getName();
    }

    /**
     * Computed lazily and cached: once set, later calls and a later setTask do not recompute it. A
     * value passed to setQuantityValue takes precedence.
     */
    public Long getQuantityValue() {
        if (quantityValue == null && task != null) {
            // between(now, created) is negative for a past date. For a task created 3 days ago it
            // gives -3, which the sign flip below turns into 3.
            quantityValue = ChronoUnit.DAYS.between(LocalDate.now(), task.getCreated());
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

    /**
     * Requires quantityType to be non-null; the constructor default of SUCCESS meets this.
     */
    public String getClassCssLabelQuantity() {
        return quantityType.getClassCss();
    }

    public List<BaseTaskDetailBean> getListDetail() {
        return listDetail;
    }

    public void addDetail(BaseTaskDetailBean detail) {
        listDetail.add(detail);
    }

    /**
     * Returns the empty string for no details. Each item adds a newline and then a col-sm-12
     * block, with the field as a label and the value in small text.
     */
    public String getDetails() {
        var details = "";
        for (var item : getListDetail()) {
            details = details + "\n" +
                    "<div class=\"col-sm-12\">\n" +
                    "<div class=\"project-label\">" + escapeHtml(item.getField()) + "</div>\n" +
                    "<small>" + escapeHtml(item.getValue()) + "</small>\n" +
                    "</div>";
        }
        return details;
    }

    /**
     * String.valueOf turns a null into the text "null" before escaping. For example, a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        var text = String.valueOf(value);
        var sb = new StringBuilder(text.length());
        for (var i = 0; i < text.length(); i++) {
            var c = text.charAt(i);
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

    public TaskBean getTask() {
        return task;
    }

    public void setTask(TaskBean task) {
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
