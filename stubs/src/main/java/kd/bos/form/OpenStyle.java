// Stand-in for the host platform's open style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
