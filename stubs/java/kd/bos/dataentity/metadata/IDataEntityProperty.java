// Stand-in of the platform (kd.bos) for running the plugins here: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
