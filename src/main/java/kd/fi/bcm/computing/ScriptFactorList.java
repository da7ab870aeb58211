package kd.fi.bcm.computing;

import java.util.ArrayList;

/**
 * 脚本中使用的因子列表
 */
public class ScriptFactorList extends ArrayList<Object> {
}
