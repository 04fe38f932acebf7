// Stand-in for the host platform's save service: stores objects with their entries in the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.get().save(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects) {
        return saveOperate(entity, objects, null);
    }

    /** Runs the entity's "save" operation with its plug-ins and validators. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
