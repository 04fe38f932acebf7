package kd.scmc.invp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the operation tests: objects built from field/value pairs, dimensions, and result messages. */
public final class OpTestData {

    private OpTestData() {
    }

    /** A new, unsaved object of the entity with the given field/value pairs. */
    public static DynamicObject create(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, values);
        return o;
    }

    /** The same, stored. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject o = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Adds a row to an entry of the object. */
    public static DynamicObject addRow(DynamicObject o, String entry, Object... values) {
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        set(row, values);
        return row;
    }

    /** A stored level dimension with one row per pair: associated entity, dimension name. */
    public static DynamicObject dimension(String... entityAndName) {
        DynamicObject dimension = create("msplan_plan_dimension", "number", "DIM");
        for (int i = 0; i < entityAndName.length; i += 2) {
            addRow(dimension, "entryentity", "associationobject", entityAndName[i], "dimensionname", entityAndName[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        return dimension;
    }

    /** The messages of an operation, by the key of the object they are about (several joined by a line break). */
    public static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new LinkedHashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "\n" + b);
        }
        return errors;
    }

    private static void set(DynamicObject o, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
    }
}
