package kd.bos.olap.metadata;

/**
 * Stand-in for the OLAP client's metadata builder that reads members as their number strings.
 */
public class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();
}
