/*
 * Contract for building CVolume objects, either from a shape code (SIMPLE_VOLUME 10,
 * COMPLEX_VOLUME 20) or from CVolumeData, plus a counter reset.
 */
package selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.geometry.CVolume;

public interface IVolumeFactory {

    public static final String ID = "VOLUME_FACTORY";
    public static final int SIMPLE_VOLUME = 10;
    public static final int COMPLEX_VOLUME = 20;

    public CVolume createVolume(int shapeType);

    public CVolume createVolume(CVolumeData data);

    public void resetCounter();
}
