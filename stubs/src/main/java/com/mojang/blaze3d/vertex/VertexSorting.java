// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: the order translucent quads are drawn in; nothing is
// drawn, so a sorting is only a name.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
        @Override
        public String toString() {
            return "ORTHOGRAPHIC_Z";
        }
    };
}
