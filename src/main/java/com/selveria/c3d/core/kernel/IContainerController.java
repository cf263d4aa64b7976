package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CContainer;

/**
 * An IContainerController computes and returns the bounding box of a given container instance.
 */
public interface IContainerController {
	/**
	 * Only the container is passed in. The result depends on nothing else given here.
	 */
	public CBoundingBox getBoundingBox(CContainer container);
}
