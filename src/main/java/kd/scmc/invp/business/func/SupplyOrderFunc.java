/*
 * Ranks real-time balance rows for supply by writing four priority columns taken from an
 * InvSupplyPolicy. The row must carry invorg, supplywarehouse, invstatus and invtype, and rowMeta
 * must contain all four priority columns.
 */
package kd.scmc.invp.business.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.invp.business.pojo.InvSupplyPolicy;

/**
 * Fills the supply order columns of a real-time balance row from the org's supply policy:
 * priority and supplypriority (the policy row of its org and warehouse), invstatuspriority and
 * invtypepriority. Unmatched values keep -1.
 */
public class SupplyOrderFunc extends MapFunction {
    private final RowMeta rowMeta;
    private final InvSupplyPolicy supplyPolicy;

    public SupplyOrderFunc(RowMeta rowMeta, InvSupplyPolicy supplyPolicy) {
        this.rowMeta = rowMeta;
        this.supplyPolicy = supplyPolicy;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = RowUtil.toArray(row);
        // This returns the matched row's priority and its position in the policy's org rows. The
        // position becomes supplypriority.
        int[] orgPriority = supplyPolicy.getOrgPriority(row.getLong("invorg"), row.getLong("supplywarehouse"));
        // Column indexes are looked up for every row rather than cached.
        values[rowMeta.getFieldIndex("priority")] = orgPriority[0];
        values[rowMeta.getFieldIndex("supplypriority")] = orgPriority[1];
        values[rowMeta.getFieldIndex("invstatuspriority")] = supplyPolicy.getInvStatusPriority(row.getLong("invstatus"));
        values[rowMeta.getFieldIndex("invtypepriority")] = supplyPolicy.getInvTypePriority(row.getLong("invtype"));
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
