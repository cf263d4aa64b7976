/*
 * Keeps one static flag that turns quantity calculation on or off; init sets it on, and
 * createQuantHelper passes its current value to each new helper.
 */
package selveria.c3d.graphics.core.cad.csg.quantifier;

import com.selveria.c3d.core.context.CAppObject;

public class CSGQuantityManager extends CAppObject implements
		ICSGQuantityManager {
	public static boolean isCalcEnabled;

	@Override
	public void init() {
		CSGQuantityManager.isCalcEnabled = true;
	}

	public static CCSGQuantityHelper createQuantHelper() {
		return new CCSGQuantityHelper(isCalcEnabled);
	}

	@Override
	public void setCalcEnabled(boolean isEnabled) {
		isCalcEnabled = isEnabled;
	}
}
