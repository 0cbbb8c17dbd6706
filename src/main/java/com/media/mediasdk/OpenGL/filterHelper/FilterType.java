/*
 * Lists filter kinds. FairtytableFilter passes FAIRTYABLE when it loads its second texture.
 */
package com.media.mediasdk.OpenGL.filterHelper;

public enum FilterType {
	NONE,
	FAIRTYABLE,
	WARM,
	SKETCH,
    GRAY
}
