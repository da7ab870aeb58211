package kd.bos.dataentity.entity;

import java.io.Serializable;

/** Stand-in for the platform's multi-language text; only used as a field type here. */
public class LocaleString implements Serializable {
}
