/*
 * Configures fixed-function OpenGL lighting through GL2: one white directional light on GL_LIGHT0,
 * a material applied to front and back faces, and a two-sided, local-viewer light model.
 * initializeSceneLights does the full setup, updateSceneLights re-sends the light direction, and
 * setLightingMode enables GL_LIGHT0 with smooth shading. Each of these three enables GL_LIGHTING
 * while it works and disables it again before returning, while LIGHT0 and the other settings
 * persist.
 */
package selveria.c3d.graphics.core.light;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.graphics.core.light.I3DLightingManager;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

/**
 * Lighting manager that configures a single directional light, the material
 * properties and the light model of the scene.
 */
public class C3DLightingManager extends CAppObject implements I3DLightingManager {

    @Override
    public void preInit(IContextManager context) throws Exception {
        super.preInit(context);
    }

    @Override
    public void init() throws Exception {
        super.init();
    }

    @Override
    public void start() throws Exception {
        super.start();
    }

    @Override
    public void initializeSceneLights(GLAutoDrawable drawable) {
        GL2 gl2 = drawable.getGL().getGL2();

        // Enable lighting
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glEnable(GL2.GL_LIGHT0);

        // Light properties
        float ambient[] = {0.1f, 0.1f, 0.1f, 1.0f}; // Ambient
        float diffuse[] = {1.0f, 1.0f, 1.0f, 1.0f}; // Diffuse
        float specularLight[] = {1.0f, 1.0f, 1.0f, 1.0f}; // Full specular
        // A w of 0 makes this a direction rather than a point, so the light falls the same way
        // everywhere in the scene.
        float positionPlus[] = {0.5f, 0.0f, -1.0f, 0.0f}; // Directional light

        // Apply light properties
        gl2.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, ambient, 0);
        gl2.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, diffuse, 0);
        // GL_POSITION is transformed by the modelview matrix current at this call, which is why
        // updateSceneLights sends it again.
        gl2.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, positionPlus, 0);
        gl2.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, specularLight, 0);

        // Material properties
        float mat_emission[] = {0.1f, 0.1f, 0.1f, 0.0f};
        float defaultSpecularColor[] = {0.7f, 0.7f, 0.7f, 1.0f}; // Specular highlights
        float defaultAmbientColor[] = {0.01f, 0.01f, 0.01f, 1.0f}; // Ambient material color

        // Front and back faces both get the material, to match the two-sided light model set
        // below.
        gl2.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, mat_emission, 0);
        gl2.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100.0f);
        gl2.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, defaultSpecularColor, 0);
        gl2.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, defaultAmbientColor, 0);
        // Light model settings
        float lightAmbient[] = {0.7f, 0.7f, 0.7f, 1.0f};
        gl2.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, lightAmbient, 0);
        // Two-sided lighting lights back faces with flipped normals; local viewer computes
        // specular from the true eye position rather than from an infinitely distant one.
        gl2.glLightModelf(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);
        gl2.glLightModelf(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 1.0f);

        // Counter-clockwise polygons are front-facing
        gl2.glFrontFace(GL2.GL_CCW);

        gl2.glDisable(GL2.GL_LIGHTING);

    }

    @Override
    public void updateSceneLights(GLAutoDrawable drawable) {
        GL2 gl2 = drawable.getGL().getGL2();

        gl2.glEnable(GL2.GL_LIGHTING);

        // Update light position
        float positionPlus[] = {0.5f, 0.0f, -1.0f, 0.0f}; // Directional light
        // Sent again so that it is transformed by whatever modelview matrix is current now.
        gl2.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, positionPlus, 0);

        gl2.glDisable(GL2.GL_LIGHTING);
    }

    @Override
    public void setLightingMode(GLAutoDrawable drawable, String mode) {
        GL2 gl2 = drawable.getGL().getGL2();

        gl2.glEnable(GL2.GL_LIGHTING);

        gl2.glEnable(GL2.GL_LIGHT0);

        // Set shading model; the mode argument is not used
        gl2.glShadeModel(GL2.GL_SMOOTH);

        gl2.glDisable(GL2.GL_LIGHTING);
    }

}
