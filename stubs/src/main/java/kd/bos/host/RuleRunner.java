package kd.bos.host;

import java.util.*;

public final class RuleRunner {
    public static void main(String[] args) throws Exception { }
    public static void load(String dataJson) { }
    public static Map<Long, String> run(String model, String context, Map<String, String> rules) { throw new UnsupportedOperationException("TODO"); }
}
