/*
 * Wraps the list of LucasFieldSchemaV2 entries returned by the user schema endpoint and prints
 * them one per tab-indented line.
 */
package cct.lucas.client.v2.model;

import java.util.List;

public class LucasModelSchemaV2 {

	private List<LucasFieldSchemaV2> fields;
	
	public LucasModelSchemaV2() {
	}
	
	public LucasModelSchemaV2(List<LucasFieldSchemaV2> fields) {
		this.fields = fields;
	}

	public List<LucasFieldSchemaV2> getFields() {
		return fields;
	}

	public void setFields(List<LucasFieldSchemaV2> fields) {
		this.fields = fields;
	}

	/**
	 * A null or empty list prints "fields: [ " followed by a newline and "]".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("fields: [ ");
		if (fields != null)
		for (LucasFieldSchemaV2 field : fields) {
			// Each entry goes on its own line after a tab, and a null element throws
			// NullPointerException here.
			sb.append("\n\t" + field.toString());
		}
		sb.append("\n]");
		return sb.toString();
	}
}
