/*
 * Contract for a manager, registered under ID, that switches quantity calculation on or off.
 */
package selveria.c3d.graphics.core.cad.csg.quantifier;

public interface ICSGQuantityManager {
	public static final String ID = "QUANTITY_MANAGER";
	public static final boolean isCalcEnabled = true;

	public void setCalcEnabled(boolean isCalcEnabled);
}
