package cct.lucas.client.v1.model;

/**
 * One entry of a user's login history. No caller reads its members.
 */
public class LucasLoginHistoryModelV1 {
}
