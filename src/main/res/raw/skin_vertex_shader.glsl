#version 300 es
layout(location = 0) in vec4 vertex;
layout(location = 1) in vec2 nextUv;
uniform mat4 matrix;
uniform mat4 model;
uniform mat4 textureMatrix;
uniform mediump int externalTexture;
out vec2 uv;
out vec2 uv2;
out vec2 clipPos;

void main() {
    gl_Position = matrix * model * vec4(vertex.xy, 0.0, 1.0);
    uv = externalTexture == 1 ? (textureMatrix * vec4(vertex.zw, 0.0, 1.0)).xy : vertex.zw;
    uv2 = nextUv;
    clipPos = gl_Position.xy;
}
