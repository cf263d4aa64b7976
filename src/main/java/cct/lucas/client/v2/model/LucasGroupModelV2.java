package cct.lucas.client.v2.model;

/**
 * A Lucas user group.
 */
public class LucasGroupModelV2 {

    private String name;

    public String getName() {
        return name;
    }
}
