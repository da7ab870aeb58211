package kd.fi.bcm.common.cache;

import kd.bos.cache.*;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.*;
import kd.bos.dataentity.resource.*;
import kd.bos.entity.*;
import kd.bos.entity.operate.result.*;
import kd.bos.exception.*;
import kd.bos.olap.common.*;
import kd.bos.olap.dataSources.*;
import kd.bos.olap.metadata.*;
import kd.bos.orm.query.*;
import kd.bos.script.*;
import kd.bos.script.annotations.*;
import kd.bos.servicehelper.*;
import kd.bos.trace.*;
import kd.bos.util.*;
import kd.epm.epbs.business.paramsetting.*;
import kd.epm.epbs.common.util.*;
import kd.fi.bcm.common.*;
import kd.fi.bcm.common.bizrule.*;
import kd.fi.bcm.common.cache.entity.*;
import kd.fi.bcm.common.cache.prop.*;
import kd.fi.bcm.common.enums.*;
import kd.fi.bcm.common.enums.dimension.*;
import kd.fi.bcm.common.enums.rule.*;
import kd.fi.bcm.common.exception.*;
import kd.fi.bcm.common.json.*;
import kd.fi.bcm.common.log.*;
import kd.fi.bcm.common.msservice.param.*;
import kd.fi.bcm.common.trace.*;
import kd.fi.bcm.common.util.*;
import kd.fi.bcm.computing.*;
import kd.fi.bcm.computing.bizabout.*;
import kd.fi.bcm.computing.bizabout.cach.*;
import kd.fi.bcm.computing.bizrule.formula.*;
import kd.fi.bcm.computing.bizrule.log.*;
import kd.fi.bcm.computing.datasource.*;
import kd.fi.bcm.computing.debug.*;
import kd.fi.bcm.computing.member.*;
import kd.fi.bcm.computing.model.*;
import kd.fi.bcm.computing.util.*;
import kd.fi.bcm.fel.common.*;
import java.util.*;
import java.math.BigDecimal;
import java.util.function.Supplier;

public class MemberReader {
    public static long findModelIdByNum(String modelNum) { throw new UnsupportedOperationException("TODO"); }
    public static String findModelNumberById(Object modelId) { throw new UnsupportedOperationException("TODO"); }
    public static Map<String,String> getDimensionShortNumber2NumberMap(String modelNum) { throw new UnsupportedOperationException("TODO"); }
    public static Long getDimensionIdByNum(long modelId, String dimNumber) { throw new UnsupportedOperationException("TODO"); }
    public static String getEntityNumberByDim(String modelNum, String dimNumber) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNumber, String memberNumber) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNumber, String longNumber) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findMemberById(String modelNum, String entityNumber, long id) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findMemberById(long modelId, String entityNumber, long id) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findEntityMemberById(String modelNum, long id) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findFyMemberById(long modelId, long id) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) { throw new UnsupportedOperationException("TODO"); }
    public static IDNumberTreeNode findPeriodMemberById(String modelNum, long id) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isExistMember(String modelNum, String dimNumber, String memberNumber) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isChild(IDNumberTreeNode child, IDNumberTreeNode parent) { throw new UnsupportedOperationException("TODO"); }
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNum) { throw new UnsupportedOperationException("TODO"); }
    public static Map<String,Map<String,List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entityNumber, String modelNum) { throw new UnsupportedOperationException("TODO"); }
    public static Map<String,Map<String,IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityNumber, String modelNum) { throw new UnsupportedOperationException("TODO"); }
    public static Map<Long,IDNumberTreeNode> getAllNodeFromCache(String entityNumber, long modelId) { throw new UnsupportedOperationException("TODO"); }
    public static Map<Long,EntityChangeRecord> getEntChangeRecs(String modelNum, Set<Long> orgIds) { throw new UnsupportedOperationException("TODO"); }
}
