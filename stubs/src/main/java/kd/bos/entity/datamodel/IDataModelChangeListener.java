// Stand-in for the host platform's data model listener: hears field changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
