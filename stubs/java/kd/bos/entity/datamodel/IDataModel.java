// Stand-in of the platform (kd.bos) for running the plugins here: the data model of a page (the live bill and its current rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    int getEntryRowCount(String key);

    int getEntryCurrentRowIndex(String key);

    int createNewEntryRow(String key);

    void deleteEntryData(String key);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    IDataEntityProperty getProperty(String key);
}
