// Volumes (C3DVolumeRendererES): shaded colours, alpha scaled by u_globala.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform float u_globala;

varying vec4 v_color;
varying float v_light;

void main() {
    gl_FragColor = vec4(v_color.rgb * v_light, v_color.a * u_globala);
}
