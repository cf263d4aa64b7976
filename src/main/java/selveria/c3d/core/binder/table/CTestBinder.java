/*
 * On start, looks up the view composer and XML table binder from the context and builds a table
 * name for TestClass; Mapper keys CClass objects by name.
 */
package selveria.c3d.core.binder.table;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CTestBinder
	extends CAppObject {

	IContextObject
		viewComposer;
	IContextObject
		xmlTableBinder;

	public void start() throws Exception {
		super.start();
		viewComposer
			=
			getContextObject("VIEW_COMPOSER");
		xmlTableBinder
			=
			getContextObject("XML_TABLE_BINDER");

		new CSQLTableName(
			"TestClass"
			,
			false
			);

	}

	class Mapper
		implements
		IXMLObjectMapper {

		/**
		 * Returns the CClass name as the key, or null for any other object.
		 */
		public String getKey(Object o) {
			if (o instanceof CClass) {
				return ( (CClass) o).getName();
			} //if

			return null;
		}

	}
}
