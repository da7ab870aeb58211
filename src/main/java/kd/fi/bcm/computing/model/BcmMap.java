package kd.fi.bcm.computing.model;

import java.util.LinkedHashMap;

import kd.bos.script.ScriptObject;

/**
 * 返回给脚本的映射：map.key 或 map['key'] 取值
 */
public class BcmMap<K, V> extends LinkedHashMap<K, V> implements ScriptObject {

    public BcmMap() {
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        return get(propertyName);
    }

    public Object __getUndefinedElement(Object element) {
        return get(element);
    }
}
