package selveria.c3d.graphics.core.cad.lhm.common;

/**
 * A relation of a model: a name, its source component and the targets, as CLHRelation holds them.
 */
public class CLHCompositeRelation extends CLHRelation {
}
