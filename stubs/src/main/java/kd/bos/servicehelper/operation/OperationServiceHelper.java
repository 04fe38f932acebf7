// Stand-in for the host platform's operation service: runs an operation as the entity's metadata declares it.
// Metadata "operations": {key: {"type": "save"|"delete"|"donothing", "set": {field: value}, "plugins": [...], "validators": [...]}}.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /**
     * The option is never read in this stub. On the platform, its variables change how the
     * operation runs.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] dataOrPks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        JSONObject spec = operations == null ? null : operations.getJSONObject(operateKey);
        if (spec == null) {
            throw new KDBizException(ResManager.loadKDString("操作不存在：{0}.{1}", "", "", entity, operateKey));
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object item : dataOrPks) {
            if (item instanceof DynamicObject) {
                objects.add((DynamicObject) item);
            } else if (item != null) {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(item, entity);
                if (loaded != null) {
                    objects.add(loaded);
                }
            }
        }
        if ("save".equals(spec.getString("type"))) {
            // As on the host, a save gives new objects their keys before the validators see them.
            for (DynamicObject o : objects) {
                Object pk = o.getPkValue();
                if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk)) {
                    long id = Store.get().genId();
                    o.setPkValue(o.getDataEntityType().isStringPrimaryKey() ? String.valueOf(id) : (Object) id);
                }
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names(spec, "plugins")) {
            plugins.add(create(name));
        }
        List<String> fieldKeys = new ArrayList<>();
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : names(spec, "validators")) {
            validators.add(create(name));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addArgs));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(objects.get(i), i);
        }
        OperationResult result = new OperationResult();
        Set<Integer> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setOperateKey(operateKey);
            validator.setDataEntities(extended);
            validator.preparePropertys();
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                ExtendedDataEntity target = (ExtendedDataEntity) message[0];
                result.getAllErrorOrValidateInfo().add(new OperateInfo(target.getBillPkId(), (String) message[1]));
                if (message[2] == ErrorLevel.Error) {
                    failed.add(target.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            if (!failed.contains(i)) {
                passed.add(objects.get(i));
            }
        }
        result.setSuccess(failed.isEmpty());
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] done = passed.toArray(new DynamicObject[0]);
        // Only four plug-in events fire here: onPreparePropertys, onAddValidators,
        // beginOperationTransaction and afterExecuteOperationTransaction. The platform also raises
        // beforeExecuteOperationTransaction and endOperationTransaction, and runs the writes in a
        // transaction that a failure rolls back. Here, objects already saved stay saved if a later
        // save throws.
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(done)));
        String kind = spec.getString("type") == null ? "donothing" : spec.getString("type");
        JSONObject set = spec.getJSONObject("set");
        for (DynamicObject o : done) {
            if (set != null) {
                set.forEach(o::set);
            }
            if ("save".equals(kind)) {
                // An entity with a coding rule ("codeRule": true) gets its number on save when it has none.
                if (type.getMetadata().getBooleanValue("codeRule") && kd.bos.util.StringUtils.isEmpty(o.getString("billno"))) {
                    o.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, o, null));
                }
                Store.get().save(o);
            }
        }
        if ("delete".equals(kind)) {
            List<Object> pks = new ArrayList<>();
            Arrays.stream(done).forEach(o -> pks.add(o.getPkValue()));
            Store.get().delete(type, pks);
        }
        for (DynamicObject o : done) {
            result.getSuccessPkIds().add(o.getPkValue());
            String numberField = type.getMetadata().getString("billNo") == null ? "billno" : type.getMetadata().getString("billNo");
            if (type.getProperty(numberField) != null) {
                result.getBillNos().put(o.getPkValue(), o.getString(numberField));
            }
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(done)));
        return result;
    }

    private static List<String> names(JSONObject spec, String key) {
        JSONArray array = spec.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + className + ": " + e);
        }
    }
}
