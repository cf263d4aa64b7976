/*
 * Declares abstract imports of one sheet of an Excel file into a named table, each returning a
 * boolean; the second overload adds an ignoreRedudant flag.
 */
package com.selveria.c3d.core.javascript.excel;

public abstract class CScriptExcelService {

	public abstract boolean importTableFromExcel(String excelFileName,
			String tablename, String sheetName, boolean columnHeader,
			boolean clearTable, boolean gerarlog);

	public abstract boolean importTableFromExcel(String excelFileName,
			String tablename, String sheetName, boolean columnHeader,
			boolean clearTable, boolean gerarlog, boolean ignoreRedudant);

	
}
