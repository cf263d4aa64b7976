package com.selveria.c3d.core.snippet;

public class CSnippetParameterIMP extends CSnippetParameter {
    /**
     * These redeclare the parent's constants with equal values, so either set can be used.
     */
    public static final String IN = "IN";
    public static final String OUT = "OUT";
    public static final String IN_OUT = "IN_OUT";

    String name;
    String alias;
    String dataType;
    String accessType;

    /**
     * Leaves every field null, so getAlias returns null through getName.
     */
    public CSnippetParameterIMP() {}

    /**
     * Creates a SnippetParameter with name and dataType; the alias is the name
     * and the accessType is IN.
     *
     * @param name          The name
     * @param dataType      The dataType
     */
    public CSnippetParameterIMP(String name, String dataType)
    {
        // For example, ("qty", "INTEGER") gives alias "qty" and access type IN.
        this(name, dataType, name, IN);
    }

    /**
     * Creates a SnippetParameter with name, dataType and accessType; the alias is the name.
     *
     * @param name          The name
     * @param dataType      The dataType
     * @param accessType    The accessType
     */
    public CSnippetParameterIMP(String name, String dataType, String accessType)
    {
    	this(name, dataType, name, accessType);
    }

    /**
     * Creates a SnippetParameter with name, dataType, alias and accessType.
     *
     * @param name          The name
     * @param dataType      The dataType
     * @param alias         The alias
     * @param accessType    The accessType
     */
    public CSnippetParameterIMP(String name, String dataType, String alias, String accessType)
    {
        // The fields are assigned through the setters, so an overriding subclass setter runs
        // during construction.
        setName(name);
        setDataType(dataType);
        setAlias(alias);
        setAccessType(accessType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        // A null alias falls back to the name, so setAlias(null) makes the alias follow later name
        // changes.
        return alias == null ? getName() : alias;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getAccessType() {
        return accessType;
    }
}
