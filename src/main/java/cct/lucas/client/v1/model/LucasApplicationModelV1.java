/*
 * A plain bean describing one application, with getter and setter pairs that store and return
 * values exactly as given. Nothing here validates or copies anything.
 */
package cct.lucas.client.v1.model;

import java.util.List;

public class LucasApplicationModelV1 {

	private Long id;

	private String name;

	private String description;

	/**
	 * Held by reference; the list is neither copied nor checked, so null entries and duplicates
	 * pass through unchanged.
	 */
	private List<String> trustedKeys;

	/**
	 * A Boolean object, so it can be null when unset, unlike the primitive hasAdminRights.
	 */
	private Boolean enabled;

	private LucasSiteModelV1 site;

	private Boolean hasTheme;

	/**
	 * Stored as raw text; this class neither escapes nor checks the HTML.
	 */
	private String customHeaderHtmlContent;

	private String customFooterHtmlContent;

	/**
	 * A primitive with an explicit false default, so it is never null and reads false until set.
	 * Its getter uses the is prefix that bean tools expect for a boolean.
	 */
	private boolean hasAdminRights = false;
	
	private String userIdFieldName;
	
	private String appGroupIdFieldName;

	public LucasApplicationModelV1() {

	}

	/**
	 * Sets only the id. Every other field stays null, and hasAdminRights stays false.
	 */
	public LucasApplicationModelV1(Long id) {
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

	public LucasSiteModelV1 getSite() {
		return site;
	}

	public void setSite(LucasSiteModelV1 site) {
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

	
}
