// Depth pre-pass of drawings on mobile (C3DShellDrawingRendererES): only the depth counts.
#ifdef GL_ES
precision mediump float;
#endif

void main() {
    gl_FragColor = vec4(0.0);
}
