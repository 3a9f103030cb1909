/*
 * Chains two GL filters: an ExternalTextureFilter draws the incoming texture to its own texture,
 * and that texture id is then drawn by the wrapped next filter. Init and resize reach both in that
 * order, destroy runs in reverse, and with no next filter onDraw draws nothing.
 */
package com.gardario.android.anywhere.beauty;

import android.content.res.Resources;

import com.gardario.android.anywhere.callback.GlFilter;
import com.gardario.android.anywhere.filter.ExternalTextureFilter;

public class FilterChain implements GlFilter {
    private ExternalTextureFilter colorFilter;
    private GlFilter next;

    public FilterChain(Resources resources, GlFilter next) {
        this.next = next;
        this.colorFilter = new ExternalTextureFilter(resources);
    }

    @Override
    public void onInit() {
        this.colorFilter.onInit();
        if (next != null) {
            this.next.onInit();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.colorFilter.onSizeChanged(width, height);
        if (next != null) {
            this.next.onSizeChanged(width, height);
        }
    }

    @Override
    public void onDraw(int textureId) {
        if (next != null) {
            this.next.onDraw(colorFilter.drawToTexture(textureId));
        }
    }

    @Override
    public void onDestroy() {
        if (next != null) {
            this.next.onDestroy();
        }
        this.colorFilter.onDestroy();
    }
}
