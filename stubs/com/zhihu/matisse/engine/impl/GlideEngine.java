// Stand-in for Matisse (com.zhihu.android:matisse), an image picker no registry serves here; its picker hands on to the system picker (ACTION_GET_CONTENT).
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Loads nothing; Matisse's GlideEngine loads through Glide.
 */
public class GlideEngine implements ImageEngine {
}
