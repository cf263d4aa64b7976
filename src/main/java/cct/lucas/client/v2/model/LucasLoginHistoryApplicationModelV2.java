package cct.lucas.client.v2.model;

/**
 * An application that appears in a user's login history. No caller reads its members.
 */
public class LucasLoginHistoryApplicationModelV2 {
}
