package cct.lucas.client.v2.model;

/**
 * A custom user attribute sent with an application user update. No caller reads its members.
 */
public class LucasUserAttributeModelV2 {
}
