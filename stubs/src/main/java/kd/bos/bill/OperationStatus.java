// Stand-in for the host platform's form status (new, edit, view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
