package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the platform's row collection (entry rows, query results). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
