// Stand-in for the host platform's builder of field trees; the project imports it and calls nothing on it.
package kd.bos.metadata.treebuilder;

public class FormTreeBuilder {
}
