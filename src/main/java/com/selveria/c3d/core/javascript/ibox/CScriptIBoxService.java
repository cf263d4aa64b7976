/*
 * Declares the abstract registry of iBoxes reachable from scripts: lookup by name, listing all or
 * by CScriptClass, deletion by name, and creation. createIBox has six overloads that pair each of
 * three data sources (CScriptTable, CScriptView or CScriptDataView) with an optional iBox name.
 * For an iBox class name it also lists CScriptMethod objects and returns a map from String keys to
 * Object arrays.
 */
package com.selveria.c3d.core.javascript.ibox;

import com.selveria.c3d.core.javascript.CScriptClass;
import com.selveria.c3d.core.javascript.CScriptDataView;
import com.selveria.c3d.core.javascript.CScriptMethod;
import com.selveria.c3d.core.javascript.CScriptTable;
import com.selveria.c3d.core.javascript.CScriptView;

import java.util.HashMap;

public abstract class CScriptIBoxService {
    public abstract CScriptIBox getIBox(String iboxName);

    public abstract CScriptIBox[] getIBoxes();

    public abstract CScriptIBox[] getIBoxesByClass(CScriptClass iBoxClass);

    public abstract void deleteIBox(String iBoxName);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptTable table);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptTable table, String iBoxName);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptView view);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptView view, String iBoxName);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptDataView view);

    public abstract CScriptIBox createIBox(String iBoxClassName,
            CScriptDataView view, String iBoxName);

    public abstract CScriptMethod[] getAllMethods(String iBoxClassName);

    public abstract HashMap<String, Object[]> getMethodsParamsMap(
            String iBoxClassName);
}
