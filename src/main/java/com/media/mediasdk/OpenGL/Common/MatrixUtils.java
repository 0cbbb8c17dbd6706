/*
 * Supplies fresh identity matrices, the full-screen quad's vertex and texture coordinates, and an
 * aspect-fitting scale matrix for the filters to draw with.
 */
package com.media.mediasdk.OpenGL.Common;

/**
 * Matrices and coordinates for the 4-vertex triangle strip the filters draw.
 */
public class MatrixUtils {

    /**
     * A new 4x4 identity on every call: callers keep and change the array they get.
     */
    public static float[] getOriginalMatrix() {
        return new float[] {
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Top-left, bottom-left, top-right, bottom-right, the order TextureProcessorImpl uses.
     */
    public static float[] getOriginalVertexCo() {
        return new float[] {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    }

    /**
     * The texture corners of getOriginalVertexCo's vertices, in the same order.
     */
    public static float[] getOriginalTextureCo() {
        return new float[] {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    }

    /**
     * Writes into m a scale that fits an imgW x imgH image inside a viewW x viewH view, keeping
     * its aspect. type is the fit mode the callers pass; fitting inside is the only one known.
     * Any size of 0 or less leaves m unchanged.
     */
    public static void getMatrix(float[] m, int type, int imgW, int imgH, int viewW, int viewH) {
        if (imgW > 0 && imgH > 0 && viewW > 0 && viewH > 0) {
            float imgRatio = (float) imgW / imgH;
            float viewRatio = (float) viewW / viewH;
            // Resets m to identity first, so exactly one axis ends up scaled and nothing from an
            // earlier call remains.
            System.arraycopy(getOriginalMatrix(), 0, m, 0, 16);
            // A wider image shrinks y and a taller one shrinks x. For example, an image of
            // 1920x1080 (1.778) in a view of 1080x1920 (0.5625) gives m[5] = 0.5625 / 1.778 ≈
            // 0.316.
            if (imgRatio > viewRatio) {
                m[5] = viewRatio / imgRatio;
            } else {
                m[0] = imgRatio / viewRatio;
            }
        }
    }
}
