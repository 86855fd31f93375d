// Stand-in for Matisse (com.zhihu.android:matisse), an image picker no registry serves here; its picker hands on to the system picker (ACTION_GET_CONTENT).
// The picker shows no thumbnails of its own, so the engine is only carried.
package com.zhihu.matisse.engine;

/**
 * Empty, unlike Matisse's, which declares image-loading methods.
 */
public interface ImageEngine {
}
