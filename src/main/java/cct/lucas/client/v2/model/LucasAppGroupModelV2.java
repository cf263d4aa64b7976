package cct.lucas.client.v2.model;

/**
 * An application group: its alias within the application and the user group behind it.
 */
public class LucasAppGroupModelV2 {

    private String alias;
    private LucasGroupModelV2 group;

    public String getAlias() {
        return alias;
    }

    public LucasGroupModelV2 getGroup() {
        return group;
    }
}
