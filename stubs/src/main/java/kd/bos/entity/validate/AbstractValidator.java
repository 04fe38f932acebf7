// Stand-in for the host platform's operation validator: checks a batch of objects and records messages per object.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Object[] {dataEntity, message, level});
    }

    /** What this validator recorded: {ExtendedDataEntity, message, ErrorLevel} (stand-in access for the operation). */
    public List<Object[]> getMessages() {
        return messages;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
