package kd.fi.bcm.computing.datasource;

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
import kd.fi.bcm.common.cache.*;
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
import kd.fi.bcm.computing.debug.*;
import kd.fi.bcm.computing.member.*;
import kd.fi.bcm.computing.model.*;
import kd.fi.bcm.computing.util.*;
import kd.fi.bcm.fel.common.*;
import java.util.*;
import java.math.BigDecimal;
import java.util.function.Supplier;

public class ScriptAgg {
    public ScriptAgg(OlapConnection olapConnection) { }
    public ScriptAgg(OlapConnection olapConnection, IOutline outline) { }
    public void agg(ScopeInfo scopeInfo, String... memberNames) { }
}
