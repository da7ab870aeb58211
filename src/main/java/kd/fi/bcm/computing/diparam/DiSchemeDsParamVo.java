/*
 * Serializable bean that holds one parameter's settings as plain getters and setters with no
 * checks: a name, a sign, a required flag, a localized display name, an element type, a list of
 * values, a map of localized combo items, an entity and a base display property. Only seq and
 * noDisplayScaleZero have initial values.
 */
package kd.fi.bcm.computing.diparam;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class DiSchemeDsParamVo implements Serializable{
    /**
     * Fixed serial version, so instances serialized before a field change can still be read while
     * it stays the same.
     */
    private static final long serialVersionUID = 78798444165L;

    private String name;

    private String sign;

    /**
     * Boxed Boolean, so it stays null until set; isMustInput returns that null, and a caller that
     * unboxes it gets a NullPointerException.
     */
    private Boolean mustInput;

    private LocaleString displayName;

    private String elementType;

    private List<String> values;

    /**
     * Declared as HashMap rather than Map, so callers must pass a HashMap.
     */
    private HashMap<String, LocaleString> comboItemMap;

    /**
     * Defaults to false when never set.
     */
    private boolean noDisplayScaleZero = false;

    private String entity;

    private String baseDisplayProp;

    public String getBaseDisplayProp() {
        return baseDisplayProp;
    }

    public void setBaseDisplayProp(String baseDisplayProp) {
        this.baseDisplayProp = baseDisplayProp;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Defaults to 1 when never set; boxed, so setSeq(null) is accepted and returned as is.
     */
    private Integer seq = 1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public HashMap<String, LocaleString> getComboItemMap() {
        return comboItemMap;
    }

    public void setComboItemMap(HashMap<String, LocaleString> comboItemMap) {
        this.comboItemMap = comboItemMap;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
