// Stand-in for the host platform's field editor: the control of a field, with its caption and must-input flag.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;
    private LocaleString caption;
    private Boolean mustInput;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public LocaleString getCaption() {
        return caption != null ? caption : property.getDisplayName();
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The flag set on the control, else the property's. */
    public boolean isMustInput() {
        if (mustInput != null) {
            return mustInput;
        }
        return property instanceof FieldProp && ((FieldProp) property).isMustInput();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
