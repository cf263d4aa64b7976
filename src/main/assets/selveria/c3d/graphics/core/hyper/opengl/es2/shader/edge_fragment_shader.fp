// Edge pass (C3DShellRendererES): a dark outline colour, clipped like the faces.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform float u_planeFactor;

varying vec3 v_normal;
varying float v_plane;

void main() {
    if (u_planeFactor > 0.5 && v_plane < 0.0) {
        discard;
    }
    gl_FragColor = vec4(0.15, 0.15, 0.15, 1.0);
}
