/*
 * Four severity levels, each carrying the CSS class name used to style a task's quantity label.
 */
package br.com.pelveria.bpm.type;

public enum QuantityTaskType {

    INFO("label-info"),
    SUCCESS("label-success"),
    WARNING("label-warning"),
    DANGER("label-danger");

    private String classCss;

    QuantityTaskType(String classCss) {
        this.classCss = classCss;
    }

    public String getClassCss() {
        return classCss;
    }
}
