package cct.lucas.client.v2.model;

/**
 * One field of a model schema. No caller reads its members.
 */
public class LucasFieldSchemaV2 {
}
