// Selection window (C3DScreenWindowRendererES): a see-through blue rectangle.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

void main() {
    gl_FragColor = vec4(0.2, 0.4, 0.9, 0.3);
}
