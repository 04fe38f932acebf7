// Stand-in for the host platform's control design item: its key.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
