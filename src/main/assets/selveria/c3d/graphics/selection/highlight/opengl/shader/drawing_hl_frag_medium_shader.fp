// Highlighted drawing shapes (C3DDrawingHighlightRendererES) on mobile, medium precision: the highlight colour.
#ifdef GL_ES
precision mediump float;
#endif

uniform vec3 u_staticColor;

void main() {
    gl_FragColor = vec4(u_staticColor, 1.0);
}
