/*
 * Wraps the list of field schemas returned by getSchema and prints them one per line.
 */
package cct.lucas.client.v1.model;

import java.util.List;

/**
 * Gives the model schema, i.e. a list of {@link LucasFieldSchemaV1}.
 */
public class LucasModelSchemaV1 {

	private List<LucasFieldSchemaV1> fields;

	public LucasModelSchemaV1() {
	}

	public LucasModelSchemaV1(List<LucasFieldSchemaV1> fields) {
		this.fields = fields;
	}

	public List<LucasFieldSchemaV1> getFields() {
		return fields;
	}

	public void setFields(List<LucasFieldSchemaV1> fields) {
		this.fields = fields;
	}

	/**
	 * If fields is null, the output is only the header and the closing bracket. Otherwise each
	 * field's toString goes on its own tab-indented line before the bracket.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("fields: [ ");
		if (fields != null)
		for (LucasFieldSchemaV1 field : fields) {
			sb.append("\n\t" + field.toString());
		}
		sb.append("\n]");
		return sb.toString();
	}

}
