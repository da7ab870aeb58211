package kd.bos.dataentity.entity;

/** Stand-in for the platform's multi-language text; only used as a field type here. */
public class LocaleString {
}
