package cct.lucas.client.v2.model;

/**
 * One entry of a user's login history. No caller reads its members.
 */
public class LucasLoginHistoryModelV2 {
}
