// 2D drawing shapes (C3DShellDrawingRendererES) on mobile, medium precision: unlit colours; unlit ids when u_cselection is 1.
#ifdef GL_ES
precision mediump float;
#endif

uniform int u_cselection;
uniform float u_globala;

varying vec4 v_color;

void main() {
    if (u_cselection == 1) {
        // shape id colours go out unchanged, for picking
        gl_FragColor = v_color;
        return;
    }
    gl_FragColor = vec4(v_color.rgb, v_color.a * u_globala);
}
