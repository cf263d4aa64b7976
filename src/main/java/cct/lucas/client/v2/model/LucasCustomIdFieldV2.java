package cct.lucas.client.v2.model;

/**
 * A custom id field that applications may use for their user or group ids. No caller reads its members.
 */
public class LucasCustomIdFieldV2 {
}
