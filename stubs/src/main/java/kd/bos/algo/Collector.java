// Stand-in for the host platform's collector of the rows a reduce function emits.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
