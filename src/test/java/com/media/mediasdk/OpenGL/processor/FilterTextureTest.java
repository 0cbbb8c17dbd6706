/*
 * Checks how the lookup textures of color filters are loaded from the app's assets, and how
 * FilterType values map to texture filter type constants. ChangeFilter and SetFilterContext set
 * shared static state, which the @After method resets so that tests do not leak into one another.
 * LoadFilterTexture gives -1 with no context, or for a filter with no texture at that index, and a
 * positive GL texture id otherwise.
 */
package com.media.mediasdk.OpenGL.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.media.mediasdk.OpenGL.filterHelper.FilterType;
import com.media.mediasdk.UI.ITextureFilterWrap;
import com.media.mediasdk.common.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTextureTest {

    @After
    public void reset() {
        // NONE and a null context put the static state back to how a fresh test expects it.
        ITextureFilterWrap.ChangeFilter(FilterType.NONE);
        ITextureFilterWrap.SetFilterContext(null);
    }

    @Test
    public void loadsTheShippedLookupTextures() {
        Application app = RuntimeEnvironment.getApplication();
        // No context yet: nothing is loaded.
        ITextureFilterWrap.ChangeFilter(FilterType.FAIRTYABLE);
        assertEquals(-1, ShaderScript.LoadFilterTexture(FilterType.FAIRTYABLE, 0));

        ITextureFilterWrap.SetFilterContext(app);
        int fairyTale = ShaderScript.LoadFilterTexture(FilterType.FAIRTYABLE, 0);
        assertTrue(fairyTale > 0);
        // GRAY reads the two layers; their ids differ from the first texture's.
        ITextureFilterWrap.ChangeFilter(FilterType.GRAY);
        // Index 1 picks GRAY's second layer, which gets its own texture id.
        assertNotEquals(fairyTale, ShaderScript.LoadFilterTexture(FilterType.GRAY, 1));
        ITextureFilterWrap.ChangeFilter(FilterType.WARM);
        // WARM has no texture at index 0, so the result is -1 even with a context set.
        assertEquals(-1, ShaderScript.LoadFilterTexture(FilterType.WARM, 0));

        // Each path the lookup names is a shipped image the AssetManager decodes.
        FilterType[] types = {FilterType.FAIRTYABLE, FilterType.GRAY, FilterType.GRAY};
        for (int i = 0; i < types.length; i++) {
            ITextureFilterWrap.ChangeFilter(types[i]);
            // Decoding through the AssetManager proves that each named path is present among the
            // assets and is an image.
            Bitmap bitmap = FileUtil.GetImageFromAssetsFile(app.getResources(),
                    ShaderScript.GetTextureFilterRes(types[i], i == 2 ? 1 : 0));
            assertNotNull(types[i] + " " + i, bitmap);
            assertTrue(bitmap.getWidth() > 0);
        }
    }

    @Test
    public void mapsEachFilterTypeToItsTextureFilterType() {
        // NONE maps to Unknown, so no texture filter is chosen.
        assertEquals(ITextureFilterWrap._FilterType_Unknown, ITextureFilterWrap.GetTextureFilterType(FilterType.NONE));
        assertEquals(ITextureFilterWrap._FilterType_FairtyTable, ITextureFilterWrap.GetTextureFilterType(FilterType.FAIRTYABLE));
        assertEquals(ITextureFilterWrap._FilterType_Warm, ITextureFilterWrap.GetTextureFilterType(FilterType.WARM));
        assertEquals(ITextureFilterWrap._FilterType_Sketch, ITextureFilterWrap.GetTextureFilterType(FilterType.SKETCH));
        assertEquals(ITextureFilterWrap._FilterType_Gray, ITextureFilterWrap.GetTextureFilterType(FilterType.GRAY));
    }
}
