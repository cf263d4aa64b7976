/*
 * Renders SQL constant and wildcard values as JavaScript literals. A wildcard value becomes the
 * concatenation of its arguments, each rendered as a quoted string or a regex literal. Every other
 * value is treated as a constant and dispatched by subtype to a quoted string, a boolean, or its
 * toString text. A null payload is rendered as the JavaScript null.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.helpers;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromValueHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.value.CSQLBitValue;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLDateValue;
import com.selveria.c3d.core.sql.value.CSQLTimeStampValue;
import com.selveria.c3d.core.sql.value.CSQLTimeValue;
import com.selveria.c3d.core.sql.value.CSQLValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.sql.value.CSQLWildCardAnyCharArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardAnyStringArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardRangeArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardStringArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardValue;

public class CJSFromValueHelper extends CAppObject implements
		IJSFromValueHelper {

	public CJSFromValueHelper() {
	}

	public void init() throws Exception {
		super.init();
	}

	public void compose(StringBuffer buffer, CSQLValue value) throws Exception {

		// Compose the value that is a WildCard
		if (value instanceof CSQLWildCardValue) {

			CSQLWildCardArgument[] agruments = ((CSQLWildCardValue) value)
					.getAgruments();

			if (agruments != null) {
				// Contains the buffer with the arguments to be appended to the
				// outer Buffer
				StringBuffer argumentsBuffer = new StringBuffer();

				for (int i = 0; i < agruments.length; i++) {
					composeArgument(argumentsBuffer, agruments[i]);
				}

				buffer.append(argumentsBuffer);
			}

		} // otherwise it will be a constant value
		else {

			// Any value that is not a wildcard must be a CSQLConstantValue. Any other subtype
			// makes this cast throw ClassCastException.
			CSQLConstantValue constantValue = (CSQLConstantValue) value;

			if (constantValue.getValue() == null)
				buffer.append("null");
			else {

				// The specific renderers are tried first. A value matching none of the timestamp,
				// date, time or varchar types falls through to the bit case or to the toString
				// fallback.
				if (value instanceof CSQLTimeStampValue) {
					composeTimeStamp(buffer, (CSQLTimeStampValue) value);
				} else if (value instanceof CSQLDateValue) {
					composeDate(buffer, (CSQLDateValue) value);
				} else if (value instanceof CSQLTimeValue) {
					composeTime(buffer, (CSQLTimeValue) value);
				} else if (value instanceof CSQLVarcharValue) {
					composeVarchar(buffer, (CSQLVarcharValue) value);
				} else if (value instanceof CSQLConstantValue) {
					if (value instanceof CSQLBitValue) {
						// Bit values are read through getBooleanValue rather than the raw value,
						// so they render as the JavaScript literals true or false.
						String strValue = ((CSQLBitValue) value)
								.getBooleanValue() ? "true" : "false";
						buffer.append(strValue);
					} else {
						buffer.append(constantValue.getValue().toString());
					}
				}
			}
		}
	}

	protected void composeTimeStamp(StringBuffer buffer,
			CSQLTimeStampValue value) {
		// Timestamp, date and time values are wrapped in double quotes in their toString form,
		// without escaping. They therefore reach JavaScript as string literals, not as Date
		// objects.
		buffer.append("\"" + value.getValue().toString() + "\"");
	}

	protected void composeDate(StringBuffer buffer, CSQLDateValue value) {
		buffer.append("\"" + value.getValue().toString() + "\"");
	}

	protected void composeTime(StringBuffer buffer, CSQLTimeValue value) {
		buffer.append("\"" + value.getValue().toString() + "\"");
	}

	protected void composeVarchar(StringBuffer buffer, CSQLVarcharValue value) {
		// Backslashes are escaped before quotes. In the reverse order, the backslash added for
		// each quote would be doubled, so a"b would become a\\"b and end the literal early. In
		// this order it becomes "a\"b".
		buffer.append("\"" + String.valueOf(value.getVarcharValue())
				.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}

	private void composeArgument(StringBuffer buffer,
			CSQLWildCardArgument argument) {

		if (argument instanceof CSQLWildCardStringArgument) {
			buffer.append("\"" + ((CSQLWildCardStringArgument) argument).getValue() + "\"");
		} else if (argument instanceof CSQLWildCardAnyCharArgument) {
			buffer.append("/./");
		} else if (argument instanceof CSQLWildCardAnyStringArgument) {
			buffer.append("/.*/");
		} else if (argument instanceof CSQLWildCardRangeArgument) {

			CSQLWildCardRangeArgument rangeArgument = (CSQLWildCardRangeArgument) argument;

			buffer.append(new StringBuffer().append("/[" + rangeArgument.getMin())
					.append("-").append(rangeArgument.getMax() + "]/"));
		}
	}
}
