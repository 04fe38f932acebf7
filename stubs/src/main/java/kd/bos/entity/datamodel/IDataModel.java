// Stand-in for the host platform's form data model: the record a form edits, its entries and current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object pk);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);
}
