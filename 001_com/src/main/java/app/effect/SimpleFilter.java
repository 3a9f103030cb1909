package app.effect;

import android.content.res.Resources;

import app.util.GlUtil;

/**
 * Draws a 2D texture as it is, through the filter's matrix.
 */
public class SimpleFilter extends Filter {
    public SimpleFilter(Resources resources) {
        super(resources, GlUtil.lazyFragPath, false);
    }
}
