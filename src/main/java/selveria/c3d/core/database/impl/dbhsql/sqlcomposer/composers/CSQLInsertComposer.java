/*
 * Extends the base insert composer so that an insert-from-select with no explicit field list takes
 * its fields from the select. init runs the base init, then looks up the view composer and throws
 * CObjectMissingException when it is absent. composeInsertFields then passes the chosen fields on
 * to the base implementation.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLInsertComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsertSelect;

public class CSQLInsertComposer extends
		selveria.c3d.core.database.sqlcomposer.composers.CSQLInsertComposer
		implements ISQLInsertComposer {

	private IContextObject viewComposer;
	
	public void init() throws Exception{
		super.init();
		viewComposer = getContextObject("VIEW_COMPOSER");
		if(viewComposer==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("View Composer");
			throw e;
		}
	}

	protected void composeInsertFields(StringBuffer buffer, CSQLInsertSelect insert,
                    CSQLField[] fields) throws Exception {
		// without explicit fields, take them from a view of the inserted select
		if (fields == null || fields.length == 0)
			fields = ((IViewComposer)viewComposer.getObject()).createView("insertSelect", insert.getSelect()).getSQLFields();
	  super.composeInsertFields(buffer, insert, fields);
	}
}
