/*
 * Helpers the operation tests use to build objects from alternating field/value arguments, store
 * them, check the store, group operation messages by object key, and drive the quick-init
 * operation and a schedule job the same way production callers do. create and addRow share the
 * private set loop; save and dimension add a save; schedule stores a scheme and a job before
 * running the job.
 */
package kd.scmc.invp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Example;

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
        // The row belongs to the parent's entry, which is why dimension stores its rows by saving
        // only the parent.
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        set(row, values);
        return row;
    }

    /** Whether the store holds the entity's object of this key. */
    public static boolean stored(String entity, Object pk) {
        // Checks existence by the id field alone.
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", pk).toArray());
    }

    /** A stored level dimension with one row per pair: associated entity, dimension name. */
    public static DynamicObject dimension(String... entityAndName) {
        DynamicObject dimension = create("msplan_plan_dimension", "number", "DIM");
        // Arguments are read in pairs, so four arguments give two rows; an odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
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
            // Messages on the same key are joined in arrival order, so two errors on one row give
            // "first\nsecond"; LinkedHashMap keeps keys in first-seen order.
            errors.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "\n" + b);
        }
        return errors;
    }

    /** Runs the org's preset-data set-up with the chosen items, after storing the host's preset base data it names. */
    public static OperationResult quickInit(DynamicObject org, String... items) {
        // Preset base data is stored first, then one unsaved invp_init_model row per item for the
        // same org is built, and the operation runs on those rows.
        Example.presetBaseData();
        Object[] data = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            data[i] = create("invp_init_model", "org", org, "modelitem", items[i]);
        }
        return OperationServiceHelper.executeOperate("quickinit", "invp_init_model", data, null);
    }

    /** Runs a schedule scheme of the type on the plan scheme as the scheduler does: through its job. */
    public static void schedule(DynamicObject org, String type, Object planScheme) {
        DynamicObject scheme = save("invp_schedule_scheme", "org", org, "schemetype", type, "planscheme", planScheme);
        // The job parameters are JSON carrying the scheme id as a number under schemeId, which
        // InvpScheduleTask reads; runJob goes through the scheduler path rather than calling the
        // task directly.
        AbstractTask.runJob(save("sch_job", "taskclassname", "kd.scmc.invp.task.InvpScheduleTask",
            "params", "{\"schemeId\":" + scheme.getPkValue() + "}").getPkValue());
    }

    private static void set(DynamicObject o, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            // Values alternate key then value; an odd length throws ArrayIndexOutOfBoundsException
            // and a non-String key throws ClassCastException.
            o.set((String) values[i], values[i + 1]);
        }
    }
}
