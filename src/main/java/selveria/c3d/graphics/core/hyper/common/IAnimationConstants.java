package selveria.c3d.graphics.core.hyper.common;

/**
 * Animation constants used in the animation framework.
 */
public interface IAnimationConstants {

	/* Definition of the global effects */
	public static final int GLOBAL_EFFECT_SOLID = 0;
	/**
	 * The effect codes are distinct values 0 to 2; since solid is 0, they are not bit flags.
	 */
	public static final int GLOBAL_EFFECT_TRANSPARENT = 1;
	public static final int GLOBAL_EFFECT_HIDDEN = 2;
	public static final int DEFAULT_GLOBAL_INIT_COLOR = 0xFF808080;
	public static final int NULL_COLOR = 0x7FFFFFFF;
}
