/*
 * 业务规则脚本库：规则执行前加载，把规则中的全局函数转成 ScriptBuiltin（全局 _builtin）的 Java 调用。
 * 函数名与所调的 ScriptBuiltin 方法同名，v() 调 evalNew、scope() 调 create。
 */

/** JS 参数（arguments 或数组）从 from 起转成 Java Object[]，内层数组同样转换，undefined 作 null。 */
function _oa(a, from) {
    from = from || 0;
    var r = _builtin.createObjectArray(Math.max(a.length - from, 0));
    for (var i = from; i < a.length; i++) {
        var x = a[i];
        r[i - from] = x === undefined ? null : x instanceof Array ? _oa(x) : x;
    }
    return r;
}

/** 从 from 起转成 Java String[]；维度、成员对象由 addString 转成编码。 */
function _sa(a, from) {
    from = from || 0;
    var r = _builtin.createStringArray(Math.max(a.length - from, 0));
    for (var i = from; i < a.length; i++) {
        if (a[i] != null) _builtin.addString(r, i - from, a[i]);
    }
    return r;
}

/** 一个字符串、维度或成员对象转成字符串。 */
function _s(x) {
    return _sa([x])[0];
}

/** [scope,] 其余参数：scope 与运行时范围合并后放在第 0 位，未给出时取运行时范围。 */
function _p(a) {
    return _builtin.transParamsWithScope(_oa(a));
}

function _n(x) {
    return x === undefined ? null : x;
}

/** 成员编码：成员对象取其编码，字符串原样。 */
function _m(x) {
    return x == null ? null : String(x);
}

/* 范围 */
function scope() { return _builtin.create(_oa(arguments)); }
function XDMScope() { return _builtin.XDMScope(_oa(arguments)); }
function JLScope() { return _builtin.JLScope(_oa(arguments)); }
function mergeScope(scope, pageScope, expression) { return _builtin.mergeScope(scope, _n(pageScope), expression); }

/* 取数与写数 */
function v() {
    var a = _oa(arguments);
    // 一或两个参数时第二个是默认值；三个以上时都是维度组合片段
    if (a.length > 0 && _builtin.getScopeInfo(a) == null) {
        for (var i = 0; i < (a.length > 2 ? a.length : 1); i++) a[i] = _s(a[i]);
    }
    return _builtin.evalNew(a);
}
function inv(dimStr, typeStr) { return _builtin.inv(_n(dimStr), _n(typeStr)); }
function save(target, value) {
    _builtin.save(_builtin.getScopeInfo(target) == null ? _s(target) : target, _n(value));
}
function getCellSet(scope, isSelectAll, isAsc) {
    // 范围可省略：第一个参数不是范围时参数依次后移
    if (scope != null && _builtin.getScopeInfo(scope) == null) { isAsc = isSelectAll; isSelectAll = scope; scope = null; }
    // 拓展数据模型范围不并入运行时范围，原样交 getCellSet 拒绝
    var xdm = scope instanceof Packages.kd.fi.bcm.computing.XDMScopeInfo;
    return _builtin.getCellSet(xdm ? scope : _p([scope])[0], isSelectAll == true, _n(isAsc));
}
function compute() {
    var p = _p(arguments);
    _builtin.compute("fel", _s(p[1]), p[0], _sa(p, 2));
}
function computeSerial() {
    var p = _p(arguments);
    _builtin.computeSerial("fel", _s(p[1]), p[0], _sa(p, 2));
}
function agg() {
    var p = _p(arguments);
    _builtin.agg(p[0], _sa(p, 1));
}
function beginBatch() { _builtin.beginBatch(); }
function endBatch() { _builtin.endBatch(); }
function clear(scope) { _builtin.clear(_n(scope)); }
function copy(source, scope) { _builtin.copy(_n(source), _n(scope)); }
function translate(entCode, tarCurrency) { _builtin.translate(_m(entCode), _m(tarCurrency)); }
function createScriptFactorList() { return _builtin.createScriptFactorList(); }

/* 规则与微服务 */
function runRule() {
    var p = _p(arguments);
    _builtin.runRule(p[0], _s(p[1]));
}
function runConvert() {
    var p = _p(arguments);
    _builtin.runConvert(p[0], _m(p[1]), _m(p[2]));
}
function runConsolidate() {
    var p = _p(arguments);
    _builtin.runConsolidate(p[0], p[1]);
}
function importScriptLib() { _builtin.importScriptLib(_oa(arguments)); }

/* 日志与缓存 */
function debug(x) { _builtin.debug(_n(x)); }
function log(x) { _builtin.log(_n(x)); }
function formatString(x) { return _builtin.formatString(_n(x)); }
function setCache(key, value) { _builtin.setCache(key, _n(value)); }
function loadOrCache(key, fn) { return _builtin.loadOrCache(key, fn); }
function getFromCache(key) { return _builtin.getFromCache(key); }
function removeThreadCache() {
    _builtin.removeThreadCache(_oa(arguments.length == 1 && arguments[0] instanceof Array ? arguments[0] : arguments));
}

/* 汇率、合并结构、期间 */
function esp() { return _builtin.esp(_oa(arguments)); }
function getRate() { return _builtin.getRate(_oa(arguments)); }
function setRate() { _builtin.setRate(_oa(arguments)); }
function getConAttr() { return _builtin.getConAttr(_oa(arguments)); }
function getLastPeriod() { return _builtin.getLastPeriod(); }
function getLastYearEnd() { return _builtin.getLastYearEnd(); }
function getEntityLastPeriod(entity) { return _builtin.getEntityLastPeriod(_s(entity)); }
function getAccountLastPeriod(account) { return _builtin.getAccountLastPeriod(_s(account)); }
function getSpecialLastPeriod(entity, account) { return _builtin.getSpecialLastPeriod(_s(entity), _s(account)); }

/* 分录、持股、投资 */
function shareJournal(entCode) { return _builtin.shareJournal(_s(entCode)); }
function queryJournal(jlScope, isBatchQuery) { return _builtin.queryJournal(jlScope, _n(isBatchQuery)); }
function getJLEntry() { return _builtin.getJLEntry(_oa(arguments)); }
function getOwnership() { return _builtin.getOwnership(_oa(arguments)); }
function getOwnershipMap(parent, startEntity, endEntity) {
    return _builtin.getOwnershipMap(_s(parent), _s(startEntity), _s(endEntity));
}
function setOwnership() { _builtin.setOwnership(_oa(arguments)); }
function delOwnership() { _builtin.delOwnership(_oa(arguments)); }
function getDelOwnership() { return _builtin.getDelOwnership(_oa(arguments)); }
function getInvestInfo(solution) { return _builtin.getInvestInfo(_s(solution), _sa(arguments, 1)); }

/* 拓展数据模型 */
function getXDMSet() { return _builtin.getXDMSet(_oa(arguments)); }
function xRuns() {
    var a = _oa(arguments);
    var hasScope = _builtin.checkXdmScope(a) == true;
    _builtin.xRuns(a[0], hasScope ? a[1] : _builtin.creatNewXdmScope(), _sa(a, hasScope ? 2 : 1));
}
function xSyn() { _builtin.xSyn(_oa(arguments)); }
function xCopy() { _builtin.xCopy(_oa(arguments)); }
function when() { return _builtin.when(_oa(arguments)); }
function sortXDMRows() { _builtin.sortXDMRows(_oa(arguments)); }

/* 报表状态、校验记录 */
function isRptStatMatched() { return _builtin.isRptStatMatched(_oa(arguments)); }
function getRptStats() { return _builtin.getRptStats(_oa(arguments)); }
function getConFlowStatus() { return _builtin.getConFlowStatus(_oa(arguments)); }
function getCheckRecordInfo() { return _builtin.getCheckRecordInfo(_oa(arguments)); }
function updateCheckRecordInfo() { _builtin.updateCheckRecordInfo(_oa(arguments)); }

/* F_ 函数 */
function F_MbrAttr() { return _builtin.F_MbrAttr(_oa(arguments)); }
function F_MbrList() { return _builtin.F_MbrList(_oa(arguments)); }
function F_IsHierarchy() { return _builtin.F_IsHierarchy(_oa(arguments)); }
function F_Trans() { _builtin.F_Trans(_oa(arguments)); }
function F_Reclass() { _builtin.F_Reclass(_oa(arguments)); }
