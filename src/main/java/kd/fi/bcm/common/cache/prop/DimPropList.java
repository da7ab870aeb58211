/*
 * Lists the property fields of a dimension's member tree entity: finds the dimension row by id,
 * reads the entity's metadata properties and drops the tree fields. Results are cached per
 * dimension id until clearCache, which MemberReader.clearCache calls.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

/**
 * 维度的属性：其成员树实体上除树结构字段外的字段，按维度id缓存
 */
public class DimPropList {
    /**
     * Fields of the tree or the member itself; an entity with id, number, parent and currency
     * yields only currency.
     */
    private static final Set<String> TREE_FIELDS = new HashSet<>(Arrays.asList(
            "id", "number", "name", "model", "dimension", "parent", "dseq", "longnumber", "storagetype", "bizchangerds"));
    private static final Map<Long, DimPropList> CACHE = new ConcurrentHashMap<>();

    private final Map<String, String> fieldNameMap = new LinkedHashMap<>();

    public static DimPropList getDimPropList(Long dimensionId) {
        // An unknown dimension id, or one without membermodel, still caches an empty list, so rows
        // loaded later for that id are seen only after clearCache.
        return CACHE.computeIfAbsent(dimensionId, id -> {
            DimPropList list = new DimPropList();
            DynamicObject dim = DataStore.rows("bcm_dimension").stream()
                    .filter(d -> d.getLong("id") == id).findFirst().orElse(null);
            if (dim != null && dim.get("membermodel") != null) {
                for (IMetadata prop : EntityMetadataCache.getDataEntityType(dim.getString("membermodel")).getProperties()) {
                    // Each name maps to itself, and insertion order follows the metadata property
                    // order.
                    if (!TREE_FIELDS.contains(prop.getName())) list.fieldNameMap.put(prop.getName(), prop.getName());
                }
            }
            return list;
        });
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * 属性字段 -> 属性名
     */
    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    /**
     * A live key view of fieldNameMap, in property order.
     */
    public Set<String> getPropList() {
        return fieldNameMap.keySet();
    }
}
