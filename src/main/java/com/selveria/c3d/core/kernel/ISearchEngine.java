/*
 * Declares lookups of components and containers by a single lookup value, by class, by select
 * strings scoped to an owner instance, or over everything at once. Only the two select-string
 * lookups declare CSearchEngineException; the other lookups declare no checked exception.
 */
package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.sql.CSQLSelect;

public interface ISearchEngine
{
    public static final String ID="SEARCH_ENGINE";

	public CComponent[] getComponents(String classCPN, CSQLSelect selectStrings, String ownerInstanceName) throws CSearchEngineException;

	public CComponent[] getComponents(CSQLSelect selectStrings, String ownerInstanceName) throws CSearchEngineException;

	public CComponent getComponent(String sFNextValue);

	public CComponent getComponent(String sFNextValue, String classCPN);

	public CContainer getContainer(String sFNextValue, String classCPN);

	public CComponent[] getComponents();

	public CContainer[] getContainers(String classCPN);

	public CComponent[] getComponents(String classCPN);

	public CContainer[] getContainers();

}
