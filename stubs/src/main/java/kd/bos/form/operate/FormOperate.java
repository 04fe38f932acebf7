// Stand-in for the host platform's form operation run from a form (the source of the operation events).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
