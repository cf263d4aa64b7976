package cct.lucas.client.v2.model;

/**
 * The site an application belongs to.
 */
public class LucasSiteModelV2 {

    private Long id;

    public Long getId() {
        return id;
    }
}
