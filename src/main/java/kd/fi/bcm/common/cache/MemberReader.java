/*
 * Reads models, dimensions and member trees from DataStore rows and caches them in static maps
 * keyed by model number, with trees keyed by model number and entity. Finder methods resolve a
 * dimension to its member tree entity, build or reuse the MemberTree for that model and entity,
 * and look a member up by number, long number or id, returning NotFoundTreeNode when absent. Model
 * ids, dimension lists and trees are cached on first use, so rows loaded later are seen only after
 * clearCache, which also empties the common cache and DimPropList.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.cache.entity.EntityChangeRecord;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 模型的维度与成员树读取，按模型缓存。成员树取自各维度的成员树实体（bcm_dimension.membermodel），
 * 行字段：id, number, model, dimension, parent（根无）, dseq, longnumber（无则按父节点算出）, storagetype（"share" 为共享节点）。
 */
public class MemberReader {
    /**
     * Model number to id; an unknown number is cached as 0 as well.
     */
    private static final Map<String, Long> MODEL_IDS = new ConcurrentHashMap<>();
    /**
     * Model number to its bcm_dimension rows sorted by dseq.
     */
    private static final Map<String, List<DynamicObject>> DIMENSIONS = new ConcurrentHashMap<>();
    /**
     * One MemberTree per model number and entity pair.
     */
    private static final Map<String, MemberTree> TREES = new ConcurrentHashMap<>();

    /**
     * 清空成员、维度、模型缓存与公共缓存（数据重新装载后调用）
     */
    public static void clearCache() {
        MODEL_IDS.clear();
        DIMENSIONS.clear();
        TREES.clear();
        // Dropped together with the member caches, so no cache keeps values built from the old
        // rows.
        GlobalCacheServiceHelper.clear();
        DimPropList.clearCache();
    }

    /**
     * 模型编码取id，模型不存在为0
     */
    public static long findModelIdByNum(String modelNum) {
        // Scans all bcm_model rows once per number; the first row whose number matches wins.
        return MODEL_IDS.computeIfAbsent(modelNum, k -> rows("bcm_model").stream()
                .filter(r -> k.equals(r.get("number"))).map(r -> r.getLong("id")).findFirst().orElse(0L));
    }

    /**
     * Not cached: scans bcm_model on every call; when LongUtil.toLong gives null, no row matches
     * and the result is null.
     */
    public static String findModelNumberById(Object modelId) {
        Long id = LongUtil.toLong(modelId);
        return rows("bcm_model").stream().filter(r -> id != null && r.getLong("id") == id)
                .map(r -> (String) r.get("number")).findFirst().orElse(null);
    }

    /**
     * 模型中cube的维度（不含拓展维度）：短编码 -> 编码，按维度顺序
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        // LinkedHashMap keeps the dseq order from dimensions(); a dimension counts unless isextend
        // is Boolean.TRUE, so a null flag counts too. A repeated short number keeps the last
        // dimension's number.
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject dim : dimensions(modelNum)) {
            if (!Boolean.TRUE.equals(dim.get("isextend"))) {
                map.put((String) dim.get("shortnumber"), (String) dim.get("number"));
            }
        }
        return map;
    }

    public static Long getDimensionIdByNum(long modelId, String dimNumber) {
        // Goes through the model number, so an id with no bcm_model row gives null, the same as an
        // unknown dimension.
        DynamicObject dim = dimension(findModelNumberById(modelId), dimNumber);
        return dim == null ? null : dim.getLong("id");
    }

    /**
     * 维度的成员树实体，模型中无此维度为null
     */
    public static String getEntityNumberByDim(String modelNum, String dimNumber) {
        DynamicObject dim = dimension(modelNum, dimNumber);
        return dim == null ? null : (String) dim.get("membermodel");
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNumber, String memberNumber) {
        // A missing dimension and a missing member both give NotFoundTreeNode; the tree is built
        // for the whole entity, which may serve several dimensions of the model.
        String entity = getEntityNumberByDim(modelNum, dimNumber);
        if (entity == null) return IDNumberTreeNode.NotFoundTreeNode;
        // Only main nodes are indexed by number; share copies are reached through getShareNodes.
        return tree(modelNum, entity).byNumber.getOrDefault(dimNumber, Collections.emptyMap())
                .getOrDefault(memberNumber, IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNumber, String longNumber) {
        String entity = getEntityNumberByDim(modelNum, dimNumber);
        if (entity == null) return IDNumberTreeNode.NotFoundTreeNode;
        // byLongNumber holds main nodes and share copies; for a repeated long number the first
        // node in pre-order wins.
        return tree(modelNum, entity).byLongNumber.getOrDefault(dimNumber, Collections.emptyMap())
                .getOrDefault(longNumber, IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberById(String modelNum, String entityNumber, long id) {
        // byId holds share copies too, so an id may return a share copy rather than a main node.
        return tree(modelNum, entityNumber).byId.getOrDefault(id, IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberById(long modelId, String entityNumber, long id) {
        return findMemberById(findModelNumberById(modelId), entityNumber, id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.ENTITY_DIM, number);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, long id) {
        // Resolves the entity through the model's Entity dimension, so this uses the same cached
        // tree as findEntityMemberByNum.
        return findMemberById(modelNum, getEntityNumberByDim(modelNum, PresetConstant.ENTITY_DIM), id);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.SCENE_DIM, number);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.FY_DIM, number);
    }

    public static IDNumberTreeNode findFyMemberById(long modelId, long id) {
        String modelNum = findModelNumberById(modelId);
        return findMemberById(modelNum, getEntityNumberByDim(modelNum, PresetConstant.FY_DIM), id);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM, number);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, long id) {
        return findMemberById(modelNum, getEntityNumberByDim(modelNum, PresetConstant.PERIOD_DIM), id);
    }

    public static boolean isExistMember(String modelNum, String dimNumber, String memberNumber) {
        // Identity comparison with the not-found node.
        return findMemberByNumber(modelNum, dimNumber, memberNumber) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * child（主节点或它的任一共享节点）是否直接挂在 parent 下
     */
    public static boolean isChild(IDNumberTreeNode child, IDNumberTreeNode parent) {
        // Checks the main node and each share copy; parents are compared by number, so if E1 sits
        // under P1 with a share copy under P2, isChild(E1, P2) is true.
        List<IDNumberTreeNode> nodes = new ArrayList<>(child.getShareNodes());
        nodes.add(child);
        return nodes.stream().anyMatch(n -> n.getParent() != null && n.getParent().getNumber().equals(parent.getNumber()));
    }

    /**
     * 维度的全部成员（主节点），按树的先序
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNum) {
        String entity = getEntityNumberByDim(modelNum, dimNumber);
        if (entity == null) return Collections.emptyList();
        // A live view of the cached map, filled during the pre-order index over roots in dseq
        // order.
        return tree(modelNum, entity).byNumber.getOrDefault(dimNumber, Collections.emptyMap()).values();
    }

    /**
     * 维度编码 -> 成员编码 -> 共享节点
     */
    public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entityNumber, String modelNum) {
        // Returns the cached map itself; changes by the caller alter every later lookup.
        return tree(modelNum, entityNumber).shareByNumber;
    }

    /**
     * 维度编码 -> 成员编码 -> 主节点
     */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityNumber, String modelNum) {
        return tree(modelNum, entityNumber).byNumber;
    }

    /**
     * 实体的全部节点：id -> 节点（也用于 bcm_definedpropertyvalue 等带 dimension 的资料行）
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, long modelId) {
        // Keyed by id only, so it holds share copies and rows of every dimension of this model
        // stored in the entity.
        return tree(findModelNumberById(modelId), entityNumber).byId;
    }

    /**
     * 组织的业务变更记录，取自组织成员行的分录 bizchangerds（changetype, bizeffdate, bizexpdate）
     */
    public static Map<Long, EntityChangeRecord> getEntChangeRecs(String modelNum, Set<Long> orgIds) {
        Map<Long, EntityChangeRecord> result = new HashMap<>();
        // Uses the tree of the Entity dimension's member tree entity.
        Map<Long, IDNumberTreeNode> nodes = tree(modelNum, getEntityNumberByDim(modelNum, PresetConstant.ENTITY_DIM)).byId;
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = nodes.get(orgId);
            Object changes = node == null ? null : node.row().get("bizchangerds");
            // Ids missing from the tree or without a bizchangerds collection are left out of the
            // result, not mapped to an empty record.
            if (!(changes instanceof Collection)) continue;
            List<EntityBizRecord> records = new ArrayList<>();
            for (Object change : (Collection<?>) changes) {
                DynamicObject dy = (DynamicObject) change;
                // Each entry row becomes one record, in entry order.
                records.add(new EntityBizRecord((String) dy.get("changetype"), dy.getDate("bizeffdate"), dy.getDate("bizexpdate")));
            }
            result.put(orgId, new EntityChangeRecord(records));
        }
        return result;
    }

    private static List<DynamicObject> rows(String entity) {
        // A copy of the list, so sorting and filtering never reorder the store's own list; the
        // rows themselves are shared.
        return new ArrayList<>(DataStore.rows(entity));
    }

    private static long refId(Object ref) {
        // A reference may hold a row or a raw id; anything else, including null, gives 0, so an
        // unset model or parent reference matches no real id.
        if (ref instanceof DynamicObject) return ((DynamicObject) ref).getLong("id");
        return ref instanceof Number ? ((Number) ref).longValue() : 0L;
    }

    private static List<DynamicObject> dimensions(String modelNum) {
        // Built once per model number; the sort is stable, so dimensions with equal dseq keep
        // their DataStore order.
        return DIMENSIONS.computeIfAbsent(modelNum, k -> {
            long modelId = findModelIdByNum(k);
            List<DynamicObject> dims = new ArrayList<>();
            for (DynamicObject dim : rows("bcm_dimension")) {
                if (refId(dim.get("model")) == modelId) dims.add(dim);
            }
            dims.sort(Comparator.comparingLong(d -> dseq(d)));
            return dims;
        });
    }

    private static DynamicObject dimension(String modelNum, String dimNumber) {
        // A null model number, as from an unknown model id, returns null here, since the cache map
        // does not take null keys.
        if (modelNum == null) return null;
        return dimensions(modelNum).stream().filter(d -> Objects.equals(dimNumber, d.get("number"))).findFirst().orElse(null);
    }

    private static long dseq(DynamicObject row) {
        Object seq = row.get("dseq");
        // A missing or non-numeric dseq counts as 0, which sorts such rows ahead of rows with
        // positive dseq.
        return seq instanceof Number ? ((Number) seq).longValue() : 0L;
    }

    private static MemberTree tree(String modelNum, String entity) {
        // E.g. model M1 with entity bcm_entitymembertree is cached under
        // "M1|bcm_entitymembertree".
        return TREES.computeIfAbsent(modelNum + "|" + entity, k -> new MemberTree(modelNum, entity));
    }

    /**
     * 一个模型在一个实体中的全部节点
     */
    private static class MemberTree {
        final Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>();
        final Map<String, Map<String, IDNumberTreeNode>> byNumber = new HashMap<>();
        final Map<String, Map<String, List<IDNumberTreeNode>>> shareByNumber = new HashMap<>();
        final Map<String, Map<String, IDNumberTreeNode>> byLongNumber = new HashMap<>();

        MemberTree(String modelNum, String entity) {
            long modelId = findModelIdByNum(modelNum);
            // dimNumbers covers every dimension of the model, so a node's dimension id can be
            // turned into a number even for dimensions stored in other entities.
            Map<Long, String> dimNumbers = new HashMap<>();
            for (DynamicObject dim : dimensions(modelNum)) {
                String dimNumber = (String) dim.get("number");
                dimNumbers.put(dim.getLong("id"), dimNumber);
                if (entity.equals(dim.get("membermodel"))) {
                    // Pre-created for each dimension stored in this entity, so a dimension without
                    // members gives an empty map rather than a missing key.
                    byNumber.put(dimNumber, new LinkedHashMap<>());
                    shareByNumber.put(dimNumber, new HashMap<>());
                    byLongNumber.put(dimNumber, new HashMap<>());
                }
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : rows(entity)) {
                if (refId(row.get("model")) == modelId) rows.add(row);
            }
            // The dseq order fixes the order of children and with it the pre-order of every index.
            rows.sort(Comparator.comparingLong(MemberReader::dseq));
            for (DynamicObject row : rows) {
                // A repeated id keeps the later row's node, but in the first row's place, since
                // LinkedHashMap keeps the first insertion order.
                byId.put(row.getLong("id"), new IDNumberTreeNode(row.getLong("id"), (String) row.get("number"), refId(row.get("dimension")), row));
            }
            List<IDNumberTreeNode> roots = new ArrayList<>();
            for (IDNumberTreeNode node : byId.values()) {
                // Runs after all nodes exist, so a parent later in dseq order is still found; a
                // parent id of 0 or one outside this model's rows makes the node a root.
                IDNumberTreeNode parent = byId.get(refId(node.row().get("parent")));
                node.parent = parent;
                if (parent == null) roots.add(node);
                else parent.children.add(node);
            }
            List<IDNumberTreeNode> shares = new ArrayList<>();
            // Indexing waits until all links exist, because long numbers are computed top-down
            // from the parent.
            for (IDNumberTreeNode root : roots) {
                index(root, dimNumbers, shares);
            }
            // Share copies are matched only after the full traversal, because a share copy may
            // come before its main node in pre-order.
            for (IDNumberTreeNode share : shares) {
                String dimNumber = dimNumbers.get(share.getDimId());
                // main stays null when no main node in the dimension has this number; getProperty
                // on the copy then has no fallback.
                share.main = byNumber.get(dimNumber).get(share.getNumber());
                if (share.main != null) share.main.shareNodes.add(share);
                shareByNumber.computeIfAbsent(dimNumber, d -> new HashMap<>())
                        .computeIfAbsent(share.getNumber(), n -> new ArrayList<>()).add(share);
            }
        }

        /**
         * 先序遍历：算长编码，登记主节点与长编码，收集共享节点
         */
        private void index(IDNumberTreeNode node, Map<Long, String> dimNumbers, List<IDNumberTreeNode> shares) {
            String dimNumber = dimNumbers.get(node.getDimId());
            Object longNumber = node.row().get("longnumber");
            // A stored non-empty longnumber wins; otherwise root E gives "E", its child P1 gives
            // "E!P1" and P1's child E1 gives "E!P1!E1", which needs the parent indexed first as
            // pre-order ensures.
            node.longNumber = longNumber != null && !longNumber.toString().isEmpty() ? longNumber.toString()
                    : node.getParent() == null ? node.getNumber() : node.getParent().getLongNumber() + "!" + node.getNumber();
            // Share copies stay out of byNumber so number lookups return the main node; among main
            // nodes the first one for a number wins through putIfAbsent.
            if ("share".equals(node.row().get("storagetype"))) {
                shares.add(node);
            } else {
                byNumber.computeIfAbsent(dimNumber, d -> new LinkedHashMap<>()).putIfAbsent(node.getNumber(), node);
            }
            // A share copy under another parent has a different long number, so it can be found
            // this way.
            byLongNumber.computeIfAbsent(dimNumber, d -> new HashMap<>()).putIfAbsent(node.longNumber, node);
            for (IDNumberTreeNode child : node.children) {
                index(child, dimNumbers, shares);
            }
        }
    }
}
