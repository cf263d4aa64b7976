/*
 * Describes one application: id, name, description, trusted keys, enabled flag, site, theme flag,
 * custom header and footer HTML, admin flag, two field-name settings and an OAuth model. It is a
 * plain holder whose setters store references as given and whose getters return them unchanged.
 */
package cct.lucas.client.v2.model;

import java.util.List;

public class LucasApplicationModelV2 {

    private Long id;

    private String name;

    private String description;

    /**
     * Kept as a list of strings and stored by reference, with no copy.
     */
    private List<String> trustedKeys;

    /**
     * enabled and hasTheme are boxed Booleans, so they stay null until set.
     */
    private Boolean enabled;

    private LucasSiteModelV2 site;

    private Boolean hasTheme;

    /**
     * Raw HTML text, stored as given with no escaping here.
     */
    private String customHeaderHtmlContent;

    private String customFooterHtmlContent;

    /**
     * Primitive and defaulting to false, so unlike the boxed flags it is never null, and its
     * getter is isHasAdminRights rather than getHasAdminRights.
     */
    private boolean hasAdminRights = false;

    private String userIdFieldName;

    private String appGroupIdFieldName;

    private LucasApplicationOAuthModelV2 applicationOAuthModel;

    public LucasApplicationModelV2() {
    }

    /**
     * Sets only id, so every other field keeps its default: null, or false for hasAdminRights.
     */
    public LucasApplicationModelV2(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTrustedKeys() {
        return trustedKeys;
    }

    public void setTrustedKeys(List<String> trustedKeys) {
        this.trustedKeys = trustedKeys;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public LucasSiteModelV2 getSite() {
        return site;
    }

    public void setSite(LucasSiteModelV2 site) {
        this.site = site;
    }

    public Boolean getHasTheme() {
        return hasTheme;
    }

    public void setHasTheme(Boolean hasTheme) {
        this.hasTheme = hasTheme;
    }

    public String getCustomHeaderHtmlContent() {
        return customHeaderHtmlContent;
    }

    public void setCustomHeaderHtmlContent(String customHeaderHtmlContent) {
        this.customHeaderHtmlContent = customHeaderHtmlContent;
    }

    public String getCustomFooterHtmlContent() {
        return customFooterHtmlContent;
    }

    public void setCustomFooterHtmlContent(String customFooterHtmlContent) {
        this.customFooterHtmlContent = customFooterHtmlContent;
    }

    public boolean isHasAdminRights() {
        return hasAdminRights;
    }

    public void setHasAdminRights(boolean hasAdminRights) {
        this.hasAdminRights = hasAdminRights;
    }

    public String getUserIdFieldName() {
        return userIdFieldName;
    }

    public void setUserIdFieldName(String userIdFieldName) {
        this.userIdFieldName = userIdFieldName;
    }

    public String getAppGroupIdFieldName() {
        return appGroupIdFieldName;
    }

    public void setAppGroupIdFieldName(String appGroupIdFieldName) {
        this.appGroupIdFieldName = appGroupIdFieldName;
    }

    public LucasApplicationOAuthModelV2 getApplicationOAuthModel() {
        return applicationOAuthModel;
    }

    public void setApplicationOAuthModel(LucasApplicationOAuthModelV2 applicationOAuthModel) {
        this.applicationOAuthModel = applicationOAuthModel;
    }
}
