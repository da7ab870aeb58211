package kd.bos.dataentity.metadata;

/** Stand-in for the platform's metadata element: a named property. */
public interface IMetadata {
    String getName();
}
