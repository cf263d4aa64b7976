/*
 * Renders SQL values as literal text appended to a buffer. It handles LIKE-style wildcard
 * patterns, bind placeholders, nulls, date, time and varchar literals quoted through the database
 * adapter, bits as 1 or 0, and other constants through toString. init must run before compose
 * because every quoted branch fetches the adapter from the handle set there; a missing adapter
 * raises CObjectMissingException. For wildcards, composeArgument builds all pattern pieces into a
 * separate buffer so the finished pattern is quoted once as a whole.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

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
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("DB Adapter");
            throw exception;
        }
    }

    @Override
    public void compose(StringBuffer nullStr, CSQLValue value) throws Exception {
        if (value instanceof CSQLWildCardValue) {
            CSQLWildCardArgument[] args = ((CSQLWildCardValue) value).getAgruments();
            if (args != null) {
                StringBuffer wildCard = new StringBuffer();
                for(int i = 0; i < args.length; i++) {
                    composeArgument(wildCard, args[i]);
                }
                // For a string argument "ab" followed by an any-string argument, the pattern is
                // "ab%", and the adapter quotes it once.
                nullStr.append(((IDBAdapter) dbAdapter.getObject()).quoteString(wildCard.toString()));
            }
        } else if (value instanceof CSQLPlaceholderValue) {
            nullStr.append('?');
        } else {
            CSQLConstantValue constValue = (CSQLConstantValue) value;
            // The null check comes before the type branches, so a null date, time or varchar
            // becomes the literal null instead of reaching toString.
            if(constValue.getValue() == null){
                nullStr.append("null");
            } else if (value instanceof CSQLTimeStampValue) {
                composeTimeStamp(nullStr, (CSQLTimeStampValue) value);
            } else if (value instanceof CSQLDateValue) {
                composeDate(nullStr, (CSQLDateValue) value);
            } else if (value instanceof CSQLTimeValue) {
                composeTime(nullStr, (CSQLTimeValue) value);
            } else if (value instanceof CSQLVarcharValue) {
                composeVarchar(nullStr, (CSQLVarcharValue) value);
            } else if (value instanceof CSQLConstantValue) {
                if (value instanceof CSQLBitValue) {
                    nullStr.append(((CSQLBitValue) value).getBooleanValue() ? '1' : '0');
                } else {
                    // Other constants, such as numbers, use toString and are not quoted.
                    nullStr.append(constValue.getValue().toString());
                }
            }
        }
    }

    /**
     * Timestamp, date and time literals quote the value's toString output, so their format is
     * whatever those value types produce.
     */
    protected void composeTimeStamp(StringBuffer tStamp, CSQLTimeStampValue stampValue) {
        tStamp.append(((IDBAdapter) dbAdapter.getObject()).quoteString(stampValue.getValue().toString()));
    }

    protected void composeDate(StringBuffer dateStr, CSQLDateValue dateValue) {
        dateStr.append(((IDBAdapter) dbAdapter.getObject()).quoteString(dateValue.getValue().toString()));
    }

    protected void composeTime(StringBuffer tStr, CSQLTimeValue timeValue) {
        tStr.append(((IDBAdapter) dbAdapter.getObject()).quoteString(timeValue.getValue().toString()));
    }

    protected void composeVarchar(StringBuffer varcharStr, CSQLVarcharValue varcharValue) {
        try {
            varcharStr.append(((IDBAdapter) dbAdapter.getObject()).quoteString(varcharValue.getVarcharValue()));
        } catch (Exception e) {
            // errors are ignored; nothing is appended
        }
    }

    /**
     * A string argument is appended raw, while any-char and any-string arguments append '_' and
     * '%'. A choice or range argument appends '*' first when it is an exclusion. A choice then
     * adds its bytes as characters, and a range adds min and max joined by a comma. No brackets
     * are added, and argument types not listed here add nothing.
     */
    private void composeArgument(StringBuffer arg, CSQLWildCardArgument wildcard) {
        if (wildcard instanceof CSQLWildCardStringArgument) {
            arg.append(((CSQLWildCardStringArgument) wildcard).getValue());
        } else if (wildcard instanceof CSQLWildCardAnyCharArgument) {
            arg.append('_');
        } else if (wildcard instanceof CSQLWildCardAnyStringArgument) {
            arg.append('%');
        } else if (wildcard instanceof CSQLWildCardChoiceArgument) {
            CSQLWildCardChoiceArgument choice = (CSQLWildCardChoiceArgument) wildcard;
            StringBuffer choiceStr = new StringBuffer();
            if (choice.isExclude()) {
                choiceStr.append('*');
            }
            byte[] choices = choice.getChoices();
            for (int i = 0; i < choices.length; i++) {
                // Each byte is appended as a character, so bytes 65 and 66 give "AB".
                choiceStr.append((char) choices[i]);
            }
            // The choice text is quoted only as part of the full pattern in compose.
            arg.append(choiceStr.toString());
        } else if (wildcard instanceof CSQLWildCardRangeArgument) {
            CSQLWildCardRangeArgument range = (CSQLWildCardRangeArgument) wildcard;
            StringBuffer rangeStr = new StringBuffer();
            if (range.isExclude()) {
                rangeStr.append('*');
            }
            rangeStr.append(range.getMin()).append(',').append(range.getMax());
            arg.append(rangeStr.toString());
        }
    }
}
