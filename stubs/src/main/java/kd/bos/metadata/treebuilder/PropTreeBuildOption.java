// Stand-in for the host platform's options of a field tree; the project imports it and calls nothing on it.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
