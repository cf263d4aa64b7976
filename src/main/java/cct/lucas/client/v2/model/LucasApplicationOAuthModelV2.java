package cct.lucas.client.v2.model;

/**
 * The OAuth settings of an application. No caller reads its members.
 */
public class LucasApplicationOAuthModelV2 {
}
