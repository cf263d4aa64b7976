// Shaded model pass on mobile (C3DShellRendererES), medium precision.
#ifdef GL_ES
precision mediump float;
#endif

uniform int u_cselection;
uniform float u_globala;
uniform float u_flatmix;
uniform float u_planeFactor;

varying vec4 v_color;
varying vec3 v_normal;
varying float v_plane;

void main() {
    if (u_planeFactor > 0.5 && v_plane < 0.0) {
        discard;
    }
    if (u_cselection == 1) {
        // object id colours go out unchanged, for picking
        gl_FragColor = v_color;
        return;
    }
    vec3 lit = v_color.rgb * (0.35 + 0.65 * abs(normalize(v_normal).z));
    gl_FragColor = vec4(mix(lit, v_color.rgb, u_flatmix), v_color.a * u_globala);
}
