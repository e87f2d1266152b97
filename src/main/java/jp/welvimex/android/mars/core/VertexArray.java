/*
 * Vertex buffer: select a vertex, set its position, texture coordinate or colour, then finish and
 * bind.
 */
package jp.welvimex.android.mars.core;

public interface VertexArray {

    void selectVertex(int index);
    void setVertexPosition(float x, float y, float z);
    void setTexCoord(float u, float v);
    void setColor(int argb);

    void finish();
    void bind();

    void destroy();
}
