// Stand-in for the host platform's entry row with its index.
package kd.bos.entity.datamodel;

/**
 * Empty in this stub, unlike the platform class, which gives the row's index and data entity.
 */
public class RowDataEntity {
}
