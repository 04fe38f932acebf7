// Stand-in for the host platform's group-reduce function of DataSet.reduceGroup.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
