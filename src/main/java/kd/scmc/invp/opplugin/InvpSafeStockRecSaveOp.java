/*
 * Saves records that carry a safe stock and a daily consumption. It loads the org, material,
 * material group, warehouse and dimension fields, adds InvpSafeStockRecSaveValidator, and derives
 * two stored values on each record inside the transaction. safestockdays is safestock divided by
 * consumeperday. keycol is a string that BalKeyHelper builds from the record's value for each
 * dimension object plus its plan type.
 */
package kd.scmc.invp.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.invp.common.helper.BalKeyHelper;
import kd.scmc.invp.validator.InvpSafeStockRecSaveValidator;

public class InvpSafeStockRecSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added so the entities reaching beginOperationTransaction carry the
        // fields; calKeyCol depends on dimension and its entries being loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bos_org");
        fieldKeys.add("bd_material");
        fieldKeys.add("bd_materialgroup");
        fieldKeys.add("bd_materialgroupstandard");
        fieldKeys.add("bd_warehouse");
        fieldKeys.add("dimension");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvpSafeStockRecSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Both derived values are set on each record within the operation's transaction,
            // before it finishes.
            calSafeStockDays(dataEntity);
            calKeyCol(dataEntity);
        }
    }

    private void calSafeStockDays(DynamicObject dataEntity) {
        Object stock = dataEntity.get("safestock");
        Object consume = dataEntity.get("consumeperday");
        // A missing stock or daily consumption clears safestockdays instead of leaving an earlier
        // value in place.
        if (stock == null || consume == null) {
            dataEntity.set("safestockdays", null);
            return;
        }
        BigDecimal consumePerDay = new BigDecimal(consume.toString());
        // compareTo treats 0, 0.0 and 0.00 alike as zero, so the division below never gets a zero
        // divisor.
        if (consumePerDay.compareTo(BigDecimal.ZERO) == 0) {
            dataEntity.set("safestockdays", null);
            return;
        }
        BigDecimal safeStock = new BigDecimal(stock.toString());

        // Example: safestock 100 and consumeperday 3 give 33.333…, which rounds half-up to 33.33
        // and is stored as a double.
        BigDecimal safeStockDays = safeStock.divide(consumePerDay, 2, RoundingMode.HALF_UP);
        dataEntity.set("safestockdays", safeStockDays.doubleValue());
    }

    /**
     * Builds a map from each dimension entry's association object number to the record's value
     * under that same key, adds mainplantype from plantype, and stores BalKeyHelper's string in
     * keycol. With no dimension, keycol is left unchanged.
     */
    private void calKeyCol(DynamicObject dataEntity) {
        DynamicObject dimension = dataEntity.getDynamicObject("dimension");
        if (dimension == null) {
            return;
        }
        DynamicObjectCollection entryEntity = dimension.getDynamicObjectCollection("entryentity");
        Map<String, Object> dimensionMap = new HashMap<>(4);
        for (DynamicObject entry : entryEntity) {
            String entityNumber = entry.getString("associationobject.number");
            // Entries without an association object number are skipped, so they add no key to the
            // map.
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            // The association object number is used directly as the field key on the record being
            // saved.
            Object recordDimensionValue = dataEntity.get(entityNumber);
            dimensionMap.put(entityNumber, recordDimensionValue);
        }
        dimensionMap.put("mainplantype", dataEntity.getString("plantype"));
        String keyCol = BalKeyHelper.calKeyStr(dimensionMap);
        dataEntity.set("keycol", keyCol);
    }
}
