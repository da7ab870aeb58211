package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.IMetadata;

/** Stand-in for the platform's entity type: its properties. */
public interface DataEntityType {
    Collection<? extends IMetadata> getProperties();
}
