/*
 * Plain holder for one scenario entry, whose parent is referenced by key rather than by object.
 * The seven-argument constructor routes each value through its setter, and the six-argument form
 * delegates to it with closeTimeline false.
 */
package com.selveria.c3d.core.scenario;

/**
 * Used to store Data about a Scenario Object within the ScenarioList
 */
public class CScenarioData {
    private String description;
    private boolean isStatic;
    private String key;
    private String name;
    /**
     * Key of the parent entry, not the parent object; it holds whatever the constructor or setter
     * was given, null included.
     */
    private String parentKey;
    /**
     * The no-argument constructor leaves this true; both other constructors set it explicitly.
     */
    private boolean useObjects = true;
    /**
     * Stays false unless the seven-argument constructor or the setter sets it.
     */
    private boolean closeTimeline = false;

    public CScenarioData() {
        super();
    }

    public CScenarioData(
        String aName,
        String aDescription,
        boolean aStatic,
        String aKey,
        String aParentKey,
        boolean aUseObjects,
        boolean aCloseTimeline) {
        super();
        // Values go through the setters, so a subclass overriding a setter also sees the
        // constructor values.
        setName(aName);
        setDescription(aDescription);
        setStatic(aStatic);
        setKey(aKey);
        setParentKey(aParentKey);
        setUseObjects(aUseObjects);
        setCloseTimeline(aCloseTimeline);
    }

    public CScenarioData(
        String aName,
        String aDescription,
        boolean aStatic,
        String aKey,
        String aParentKey,
        boolean aUseObjects) {
        // do not use CloseTimeline per default
        this(aName, aDescription, aStatic, aKey, aParentKey, aUseObjects, false);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        this.description = aDescription;
    }

    public boolean getStatic() {
        return isStatic;
    }

    public void setStatic(boolean aStatic) {
        this.isStatic = aStatic;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String aKey) {
        this.key = aKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String aParentKey) {
        this.parentKey = aParentKey;
    }

    public boolean getUseObjects() {
        return this.useObjects;
    }

    public void setUseObjects(boolean aUseObjects) {
        this.useObjects = aUseObjects;
    }

    public boolean getCloseTimeline() {
        return closeTimeline;
    }

    public void setCloseTimeline(boolean aCloseTimeline) {
        this.closeTimeline = aCloseTimeline;
    }

}
