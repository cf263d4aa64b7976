// Distance measures (C3DMeasureDistanceES): the marker colour.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform vec3 u_staticColor;

void main() {
    gl_FragColor = vec4(u_staticColor, 1.0);
}
