// Stand-in for the purchase application's requisition service: sets the purchase defaults it is given data for.
package kd.bos.standin.services;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurApplyService {
    /**
     * Returns the requisitions it was given. The purchase application's own defaults (its org
     * settings) are not part of this stand-in, so each bill keeps the values mapping gave it.
     */
    public List<DynamicObject> batchSetPRDefValue(List<DynamicObject> bills) {
        return bills;
    }
}
