/*
 * Chains a PassFilter in front of a delegate PlayerListener. Lifecycle calls go to both, and each
 * frame texture is first transformed by the PassFilter; the delegate then receives the resulting
 * texture.
 */
package app.beauty;

import android.content.res.Resources;

import app.effect.PassFilter;
import app.listener.PlayerListener;

/**
 * wrapped filter chain
 */
public class WrappedFilter implements PlayerListener {
    private PassFilter baseFilter;
    private PlayerListener delegate;

    public WrappedFilter(Resources res, PlayerListener delegate) {
        this.delegate = delegate;
        baseFilter = new PassFilter(res);
    }

    @Override
    public void onStart() {
        baseFilter.init();
        if (delegate != null) {
            delegate.onStart();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        baseFilter.setSize(width, height);
        if (delegate != null) {
            delegate.onSizeChanged(width, height);
        }
    }

    @Override
    public void onError(int textureId) {
        // With no delegate, the PassFilter is not run at all.
        if (delegate != null) {
            delegate.onError(baseFilter.transform(textureId));
        }
    }

    @Override
    public void destroy() {
        // The delegate is destroyed first, then the PassFilter, which is destroyed even when there
        // is no delegate.
        if (delegate != null) {
            delegate.destroy();
        }
        baseFilter.destroy();
    }
}
