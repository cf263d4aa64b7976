// Selected components (C3DModelSelectionRendererES) on mobile, medium precision: the selection colour, shaded.
#ifdef GL_ES
precision mediump float;
#endif

uniform vec3 u_staticColor;
uniform float u_flatmix;
uniform float u_planeFactor;

varying vec3 v_normal;
varying float v_plane;

void main() {
    if (u_planeFactor > 0.5 && v_plane < 0.0) {
        discard;
    }
    vec3 lit = u_staticColor * (0.35 + 0.65 * abs(normalize(v_normal).z));
    gl_FragColor = vec4(mix(lit, u_staticColor, u_flatmix), 1.0);
}
