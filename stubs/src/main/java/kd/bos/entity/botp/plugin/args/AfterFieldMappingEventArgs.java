// Stand-in for the host platform's after-field-mapping event of a conversion: the target objects.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }
}
