/*
 * Creates the two volume types either from stored data or from a type code. Each new volume gets
 * the next value of one counter, shared by both types, as its id. resetCounter restarts ids at 0,
 * so ids handed out earlier can recur. Unknown data classes or type codes yield null.
 */
package selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.geometry.CVolume;

public class C3DVolumeFactory extends CAppObject implements IVolumeFactory {
	private int counter = 0;

	public C3DVolumeFactory() {}

	@Override
	public CVolume createVolume(CVolumeData volData) {
		CVolume volume = null;
		if (volData instanceof CSimpleVolumeData) {
			// A simple volume takes its corners from the data and has them sorted; a complex
			// volume copies its vertices through setVolumeData.
			volume = new C3DVolume((CSimpleVolumeData)volData, getContext(), counter++);
			((C3DVolume)volume).updateVolume(((C3DVolume)volume).getLow(), ((C3DVolume)volume).getHigh());

		} else if (volData instanceof CComplexVolumeData) {
			volume = new C3DComplexVolume(counter++, getContext());
			((C3DComplexVolume)volume).setVolumeData((CComplexVolumeData)volData);
		}
		return volume;
	}

	@Override
	public CVolume createVolume(int type) {
		CVolume volume = null;

		// 10: simple box volume, 20: complex volume
		if (type == 10) {
			volume = new C3DVolume(counter++, getContext());

		} else if (type == 20) {
			volume = new C3DComplexVolume(counter++, getContext());
		}

		return volume;
	}

	@Override
	public void resetCounter() {
		counter = 0;
		
	}

}
