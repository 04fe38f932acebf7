/*
 * Wraps an org supply policy's three entry collections and answers two questions: which query
 * filters restrict supply to the policy, and what priority a given org and warehouse, stock type
 * or stock status gets. The collections are held live, not copied, and their row order decides
 * which row matches first.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 组织供给策略：可供给的库存组织（及仓库、仓位）、库存类型、库存状态和各自的优先级
 */
public class InvSupplyPolicy {
    private final DynamicObjectCollection orgRows;
    private final DynamicObjectCollection invTypeRows;
    private final DynamicObjectCollection invStatusRows;

    public InvSupplyPolicy(DynamicObject supplyPolicy) {
        this.orgRows = supplyPolicy.getDynamicObjectCollection("entryentity");
        this.invTypeRows = supplyPolicy.getDynamicObjectCollection("invtypeentry");
        this.invStatusRows = supplyPolicy.getDynamicObjectCollection("invstatusentry");
    }

    /**
     * Supply must come from one of the policy's org rows (its warehouse and location when the row
     * names them), and from its stock types and statuses when it lists any.
     */
    public List<QFilter> getPolicyFilterList(String storageOrgField, String warehouseField, String locationField,
        String storeTypeField, String storeStateField, String entityNum) {
        // Example: rows (org A, warehouse W1) and (org B) give (org = A and warehouse = W1) or
        // (org = B), plus optional in-filters on type and status.
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = null;
        for (DynamicObject row : orgRows) {
            QFilter rowFilter = new QFilter(storageOrgField, "=", row.getLong("supplyorg.id"));
            if (row.getDynamicObject("warehouse") != null) {
                rowFilter.and(warehouseField, "=", row.getLong("warehouse.id"));
            }
            // A location id of 0 means the row names no location.
            if (row.getLong("location") != 0L) {
                rowFilter.and(locationField, "=", row.getLong("location"));
            }
            orgFilter = orgFilter == null ? rowFilter : orgFilter.or(rowFilter);
        }
        // With no org rows, no org filter is added and any org passes.
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (!invTypeRows.isEmpty()) {
            filters.add(new QFilter(storeTypeField, "in", getValues(invTypeRows, "invtype")));
        }
        if (!invStatusRows.isEmpty()) {
            filters.add(new QFilter(storeStateField, "in", getValues(invStatusRows, "invstatus")));
        }
        return filters;
    }

    /**
     * The priority and the position of the first org row that the org and warehouse fall under,
     * or -1 and -1.
     */
    public int[] getOrgPriority(Long orgId, Long warehouseId) {
        // The first matching row wins, so rows listed earlier take precedence over later ones.
        for (int i = 0; i < orgRows.size(); i++) {
            DynamicObject row = orgRows.get(i);
            // A row without a warehouse matches every warehouse of its org.
            boolean anyWarehouse = row.getDynamicObject("warehouse") == null;
            // nz turns a null id into 0, so a null id only matches a stored 0.
            if (row.getLong("supplyorg.id") == nz(orgId) && (anyWarehouse || row.getLong("warehouse.id") == nz(warehouseId))) {
                return new int[] {row.getInt("priority"), i};
            }
        }
        return new int[] {-1, -1};
    }

    public int getInvTypePriority(Long invType) {
        return getPriority(invTypeRows, "invtype", invType);
    }

    public int getInvStatusPriority(Long invStatus) {
        return getPriority(invStatusRows, "invstatus", invStatus);
    }

    private static int getPriority(DynamicObjectCollection rows, String field, Long value) {
        for (DynamicObject row : rows) {
            // The first row whose value equals the given id decides the priority. If no row
            // matches, the result is -1.
            if (row.getLong(field) == nz(value)) {
                return row.getInt("priority");
            }
        }
        return -1;
    }

    private static List<Long> getValues(DynamicObjectCollection rows, String field) {
        List<Long> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.getLong(field));
        }
        return values;
    }

    private static long nz(Long value) {
        return value == null ? 0L : value;
    }
}
