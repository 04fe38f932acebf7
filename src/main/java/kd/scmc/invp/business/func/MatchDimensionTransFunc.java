/*
 * Fills one existing column of each row with the row's match key, built by
 * InvPlanHelper.getMatchKey from the given match fields.
 */
package kd.scmc.invp.business.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * Writes the match dimension of each row into the target field: the match field values, each
 * followed by "$", the same key InvPlanHelper.getMatchKey builds (e.g. "100$null$").
 */
public class MatchDimensionTransFunc extends MapFunction {
    private final RowMeta rowMeta;
    private final List<String> matchFields;
    private final int targetIndex;

    public MatchDimensionTransFunc(RowMeta rowMeta, List<String> matchFields, String targetField) {
        this.rowMeta = rowMeta;
        this.matchFields = matchFields;
        // The target column index is resolved once, in the constructor, and reused for every row.
        this.targetIndex = rowMeta.getFieldIndex(targetField);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = RowUtil.toArray(row);
        // The key is built from the row's incoming values, and any value already in the target
        // column is replaced.
        values[targetIndex] = InvPlanHelper.getMatchKey(row, matchFields);
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The layout is unchanged, so the target field must already be a column of rowMeta.
        return rowMeta;
    }
}
