package kd.bos.script;

/**
 * Stand-in for the platform's script object: a Java object handed to scripts. A property that is not a Java
 * member is asked of {@link #__getUndefinedProperty} (see {@link ScriptWrapFactory}).
 */
public interface ScriptObject {
    default Object __getUndefinedProperty(String propertyName) {
        throw new UnsupportedOperationException("not supported property: " + propertyName);
    }
}
