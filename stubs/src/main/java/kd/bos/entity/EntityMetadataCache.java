package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.orm.DataStore;

/** Stand-in for the platform's metadata cache: an entity's properties are the field names seen on its rows. */
public class EntityMetadataCache {
    public static DataEntityType getDataEntityType(String entityNumber) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows(entityNumber)) {
            row.getPropertyNames().forEach(names::add);
        }
        List<IMetadata> props = new ArrayList<>();
        names.forEach(name -> props.add(() -> name));
        return () -> props;
    }
}
