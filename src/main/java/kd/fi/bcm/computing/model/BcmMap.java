/*
 * Insertion-ordered map whose undefined-element hook returns get(key), so a missing key gives
 * null.
 */
package kd.fi.bcm.computing.model;

import java.util.LinkedHashMap;

/**
 * 返回给脚本的映射：map.key 或 map['key'] 取值
 */
public class BcmMap<K, V> extends LinkedHashMap<K, V> {

    public Object __getUndefinedElement(Object element) {
        return get(element);
    }
}
