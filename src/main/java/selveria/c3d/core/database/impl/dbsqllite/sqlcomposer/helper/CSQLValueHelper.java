/*
 * Writes a CSQLValue as an SQL literal. init must run first: it looks up the DB adapter, whose
 * quoteString quotes every text-like value. Wildcard values are turned into one pattern string and
 * quoted once. Placeholders become '?', and every other value is treated as a constant. A constant
 * whose value is null gives the null keyword. Timestamps, dates, times and varchars are quoted,
 * bits become 1 or 0, and the rest are written with toString unquoted.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper;

import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.value.CSQLBitValue;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLDateValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLTimeStampValue;
import com.selveria.c3d.core.sql.value.CSQLTimeValue;
import com.selveria.c3d.core.sql.value.CSQLValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.sql.value.CSQLWildCardAnyCharArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardAnyStringArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardChoiceArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardRangeArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardStringArgument;
import com.selveria.c3d.core.sql.value.CSQLWildCardValue;

public class CSQLValueHelper extends CAppObject implements ISQLValueHelper {
    protected IContextObject dbAdapter;

    @Override
    public void init() throws Exception {
        super.init();
        dbAdapter = getContextObject("DB_ADAPTER");
        if (dbAdapter == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Adapter");
            throw ex;
        }
    }

    @Override
    public void compose(final StringBuffer buffer, final CSQLValue value) throws Exception {
        if (value instanceof CSQLWildCardValue) {
            final CSQLWildCardArgument wildcards[] = ((CSQLWildCardValue) value).getAgruments();
            // A null argument array writes nothing at all, not even quotes.
            if (wildcards != null) {
                // The arguments are joined in a separate buffer so the whole pattern is quoted
                // once. A string argument "ab" followed by an any-string argument builds "ab%",
                // which is then quoted.
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < wildcards.length; i++) {
                    composeArgument(sb, wildcards[i]);
                }

                buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteString(sb.toString()));
            }
        } else if (value instanceof CSQLPlaceholderValue) {
            buffer.append('?');
        } else {
            // Any value that is neither wildcard nor placeholder is cast to CSQLConstantValue.
            // Other value types throw ClassCastException here.
            final CSQLConstantValue cValue = (CSQLConstantValue) value;
            // Null is tested before the type checks, so a null timestamp or varchar writes the
            // unquoted keyword null.
            if (cValue.getValue() == null) {
                buffer.append("null");
            } else if (value instanceof CSQLTimeStampValue) {
                composeTimeStamp(buffer, (CSQLTimeStampValue) value);
            } else if (value instanceof CSQLDateValue) {
                composeDate(buffer, (CSQLDateValue) value);
            } else if (value instanceof CSQLTimeValue) {
                composeTime(buffer, (CSQLTimeValue) value);
            } else if (value instanceof CSQLVarcharValue) {
                composeVarchar(buffer, (CSQLVarcharValue) value);
            } else if (value instanceof CSQLConstantValue) {
                if (value instanceof CSQLBitValue) {
                    final CSQLBitValue bitValue = (CSQLBitValue) value;
                    // A bit value writes 1 for true and 0 for false, not a boolean keyword.
                    buffer.append(bitValue.getBooleanValue() ? '1' : '0');
                } else {
                    // Other constants are written by toString without quotes. For example, a
                    // number 42 writes 42.
                    buffer.append(cValue.getValue().toString());
                }
            }
        }
    }

    /**
     * Timestamp, date and time values are all quoted from their toString, so the text format comes
     * from the value class.
     */
    protected void composeTimeStamp(final StringBuffer buffer, final CSQLTimeStampValue value) {
        buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteString(value.getValue().toString()));
    }

    protected void composeDate(final StringBuffer buffer, final CSQLDateValue value) {
        buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteString(value.getValue().toString()));
    }

    protected void composeTime(final StringBuffer buffer, final CSQLTimeValue value) {
        buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteString(value.getValue().toString()));
    }

    protected void composeVarchar(final StringBuffer buffer, final CSQLVarcharValue value) {
        try {
            buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteString(value.getVarcharValue()));
        } catch (final Exception ex) {
        }
    }

    /**
     * Appends one wildcard argument to the pattern buffer. Literal text is appended as it is,
     * since quoting happens once for the whole pattern. Any-char becomes '_' and any-string
     * becomes '%'. An argument of a type not listed here appends nothing.
     */
    private void composeArgument(final StringBuffer buffer, final CSQLWildCardArgument wildcard) {
        if (wildcard instanceof CSQLWildCardStringArgument) {
            final CSQLWildCardStringArgument stringArgument = (CSQLWildCardStringArgument) wildcard;
            buffer.append(stringArgument.getValue());
        } else if (wildcard instanceof CSQLWildCardAnyCharArgument) {
            buffer.append('_');
        } else if (wildcard instanceof CSQLWildCardAnyStringArgument) {
            buffer.append('%');
        } else if (wildcard instanceof CSQLWildCardChoiceArgument) {
            final CSQLWildCardChoiceArgument choiceArgument = (CSQLWildCardChoiceArgument) wildcard;
            final StringBuffer sb = new StringBuffer();
            // An exclusion is marked with a leading '*'. Excluded choices a, b, c give "*abc", and
            // each byte is appended as a char.
            if (choiceArgument.isExclude()) {
                sb.append('*');
            }
            final byte[] choices = choiceArgument.getChoices();
            for (int i = 0; i < choices.length; i++) {
                sb.append((char) choices[i]);
            }
            buffer.append(sb.toString());
        } else if (wildcard instanceof CSQLWildCardRangeArgument) {
            final CSQLWildCardRangeArgument rangeArgument = (CSQLWildCardRangeArgument) wildcard;
            final StringBuffer sb = new StringBuffer();
            if (rangeArgument.isExclude()) {
                sb.append('*');
            }
            // Range bounds are written as min, comma, max. An excluded range from a to z gives
            // "*a,z".
            sb.append(rangeArgument.getMin()).append(',')
                    .append(rangeArgument.getMax());
            buffer.append(sb.toString());
        }
    }
}
