// Stand-in of the platform (kd.bos) for running the plugins here: listener of model changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
