/*
 * Callbacks a player reports to: start, size changes, errors and teardown.
 */
package app.listener;

public interface PlayerListener {
    void onStart();

    //当视频尺寸动态发生改变时，需要向前端报回onSizeChanged回调函数
    void onSizeChanged(int v_w, int v_h);

    void onError(int errorCode);

    void destroy();
}
