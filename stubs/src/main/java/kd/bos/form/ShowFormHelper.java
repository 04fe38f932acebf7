// Stand-in for the host platform's show-form helper: builds the parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
