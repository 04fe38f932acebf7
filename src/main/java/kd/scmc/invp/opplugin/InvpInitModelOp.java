/*
 * After the quick-init operation has run, groups the chosen model items by organisation, runs the
 * configuration set-up for each organisation, then queries that organisation's rows for those
 * items still at initstatus B and passes them to initialisation in one call per organisation.
 */
package kd.scmc.invp.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.business.InvpInitModelHelper;
import kd.scmc.invp.common.enumeration.InitContextEnum;

/**
 * 快速搭建：为所选初始化项的组织补充初始化项，再初始化其中所选且未完成的项
 */
public class InvpInitModelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // org and modelitem are read after the transaction, so they must be loaded with the
        // entities.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("modelitem");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // TreeMap and TreeSet fix the order, organisations by id and items by code, and repeated
        // items for one organisation collapse into one.
        Map<Long, Set<String>> orgItems = new TreeMap<>();
        for (DynamicObject item : e.getDataEntities()) {
            orgItems.computeIfAbsent(item.getLong("org.id"), k -> new TreeSet<>()).add(item.getString("modelitem"));
        }
        orgItems.forEach((orgId, modelItems) -> {
            // Runs before the query below, so the query sees whatever the set-up stores.
            InvpInitModelHelper.initConfigData(orgId);
            List<Long> ids = new ArrayList<>();
            List<InitContextEnum> initEnums = new ArrayList<>();
            QFilter filter = new QFilter("org", "=", orgId).and("initstatus", "=", "B")
                .and("modelitem", "in", modelItems);
            // Ids and enums are filled in the same loop, sorted by modelitem, so the two lists
            // stay aligned by index.
            for (DynamicObject item : QueryServiceHelper.query("invp_init_model", "id,modelitem", filter.toArray(),
                "modelitem")) {
                ids.add(item.getLong("id"));
                initEnums.add(InvpInitModelHelper.getInitContextEnum(item.getString("modelitem")));
            }
            // Still called when no row matches, with two empty lists.
            InvpInitModelHelper.initInvPlanData(orgId, ids, initEnums);
        });
    }
}
