/*
 * Producers call sendDataToRender, which copies each camera frame into a pooled RawFrame. A
 * background draw thread then hands those copies, in arrival order, to the GL thread once their
 * delay has passed. attachSurface must run before onResume, onPause, onSurfaceChanged or
 * queueFrameUpdate, because all of them use surfaceView; onSurfaceChanged also uses the renderer
 * that attachSurface creates. onResume and onSurfaceChanged rebuild the free pool with fresh
 * frames, while onPause stops the draw thread and drops pending frames. Each frame is recycled by
 * a second event queued on the GL thread after its update event, so the frame goes back into the
 * pool only after the update event ahead of it has run.
 */
package render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;

import com.gardario.android.anywhere.stats.ParseSettings;
import app.util.LogUtil;
import app.util.RawFrame;
import com.gardario.android.anywhere.AppConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that moves camera frames to the GL renderer through two bounded pools. freeQueue holds
 * empty frames to copy into and readyQueue holds filled frames waiting out the render delay. A
 * frame goes back to freeQueue once the GL thread has run its update.
 */
public class FrameRenderManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FrameRenderManager instance = new FrameRenderManager();

    private GLSurfaceView surfaceView;

    private FrameRenderer renderer;

    /**
     * Capacity of both queues and the number of empty frames that fillFreeQueue creates.
     */
    private int queueSize = 15;

    private BlockingQueue<RawFrame> readyQueue = new LinkedBlockingQueue<>(queueSize);

    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<>(queueSize);

    /**
     * Written by the caller's thread and read by the draw thread's loop; volatile so the loop sees
     * a stop request.
     */
    private volatile boolean running = false;

    private RenderDrawThread drawThread;

    private int videoWidth = 1280;

    private int videoHeight = 720;

    /**
     * Set by onResume and cleared by onPause; sendDataToRender drops frames while it is false.
     */
    private boolean rendering = true;

    private boolean surfaceReady = false;

    private static boolean es3Supported = false;

    public static FrameRenderManager getInstance(){
        return instance;
    }

    private void startDrawThread(){
        // Starts a consumer only when none is alive, so a repeated onResume does not create a
        // second thread reading readyQueue.
        if(drawThread == null || !drawThread.isAlive()){
            running = true;
            drawThread = new RenderDrawThread();
            drawThread.start();
        }
    }

    /**
     * Clears the flag first and then joins, so on a normal return the thread has left its loop
     * after at most one 5 ms sleep or one hand-off. If the join is interrupted, drawThread keeps
     * its reference.
     */
    private void stopDrawThread(){
        try {
            running = false;
            if(drawThread != null){
                drawThread.join();
                drawThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * New frames carry no buffer; doSendToRender allocates one on first use. Frames sitting in
     * readyQueue at this moment are neither counted nor removed.
     */
    private void fillFreeQueue(){
        freeQueue.clear();
        for (int i = 0; i < queueSize; i++){
            RawFrame frame = new RawFrame();
            freeQueue.offer(frame);
        }
        LogUtil.logInfo("FrameRenderManager", "Free queue size:" + freeQueue.size());
    }


    private void setupRenderer(){
        int version = getGlEsVersion();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits, so ES 3.1 is 0x30001.
        LogUtil.logInfo("FrameRenderManager", String.format("0x%04x", version & 0xffffffff));
        // 0x00020000 is ES 2.0. ES 3.1 (0x30001) passes both checks and gets a version 3 context,
        // while ES 2.0 gets version 2.
        if (version >= 0x00020000) {
            renderer = new FrameRenderer(surfaceView);
            es3Supported = version >= 0x00030000;
            surfaceView.setEGLContextClientVersion(es3Supported ? 3 : 2);
            surfaceView.setPreserveEGLContextOnPause(true);
            surfaceView.setRenderer(renderer);
            // In this mode onDrawFrame only runs after requestRender, which
            // FrameRenderer.updateFrame calls for each accepted frame.
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            LogUtil.logDebugWithTag("FrameRenderManager","your device does not support ES2.");
        }
    }

    private int getGlEsVersion() {
        ActivityManager am =
                (ActivityManager)surfaceView.getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion;
    }

    public void attachSurface(GLSurfaceView surfaceView){
        this.surfaceView = surfaceView;
        setupRenderer();
        surfaceReady = true;
    }

    public boolean isSurfaceReady(){
        return surfaceReady;
    }

    public void onSurfaceChanged(final int width, final int height){
        videoWidth = width;
        videoHeight = height;
        LogUtil.logInfo("FrameRenderManager", "onSurfaceChanged width * height = " + width + " * " + height);
        // Resizing refills the pool, so later frames are copied into new buffers sized from the
        // first frame that uses each one.
        fillFreeQueue();
        renderer.setVideoSize(width, height);
    }

    public void onResume(){
        LogUtil.logInfo("FrameRenderManager", "onResume");
        surfaceView.onResume();
        fillFreeQueue();
        startDrawThread();
        rendering = true;
    }

    public void onPause(){
        LogUtil.logInfo("FrameRenderManager", "onPause");
        surfaceView.onPause();
        stopDrawThread();
        rendering = false;
        // Pending frames are discarded rather than returned to freeQueue; the next onResume builds
        // a fresh pool.
        if(readyQueue != null)readyQueue.clear();
    }

    private class RenderDrawThread extends Thread{

        public RenderDrawThread(){super("Thread-RenderDraw");}

        @Override
        public void run() {
            // Looks at the oldest ready frame without removing it, releases it when it is due, and
            // otherwise sleeps 5 ms before checking again.
            while (running){
                try {
                    RawFrame rawFrame = readyQueue.peek();
                    if(rawFrame != null){
                        // The wall clock in milliseconds is scaled by 1,000,000. For example, with
                        // renderDelay 10 a frame is released once timestamp + 30,000,000 is at
                        // most currentTimeMillis × 1,000,000.
                        long timeNow = System.currentTimeMillis()*1000*1000;
                        // hand the oldest frame to the renderer once it has waited long enough
                        if(rawFrame.timestamp + ParseSettings.getInstance().newSettings().renderDelay * 3 * 1000 * 1000 <= timeNow){
                            // The frame is taken again with poll rather than reusing the peeked
                            // reference; onPause can clear readyQueue from another thread in
                            // between, hence the null check.
                            rawFrame = readyQueue.poll();
                            if(rawFrame != null) {
                                queueFrameUpdate(rawFrame);
                                final RawFrame done = rawFrame;
                                // Queued after the update event, so updateFrame has already copied
                                // the pixels out by the time this frame is reused.
                                surfaceView.queueEvent(() -> freeQueue.offer(done));
                            }
                            // Skips the sleep so that a backlog of frames that are already due
                            // drains without pausing.
                            continue;
                        }
                    }
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void doSendToRender(RawFrame rawFrame){
        try {
            // Waits at most 10 ms for an empty frame; if none is free, the incoming frame is
            // dropped and logged as too slow.
            RawFrame destFrame =freeQueue.poll(10, TimeUnit.MILLISECONDS);
            if(destFrame != null) {
                if(destFrame.inputBuff == null){
                    LogUtil.logError("FrameRenderManager","doSendToRender: dest input buff is null,New one.");
                    destFrame.inputBuff = new byte[rawFrame.inUseBuff.length];
                }
                // A size change, for example from 1,382,400 bytes (1280×720 NV12) to 3,110,400
                // bytes (1920×1080), replaces the pooled buffer instead of failing the copy.
                if(destFrame.inputBuff.length != rawFrame.inUseBuff.length) {
                    LogUtil.logDebugWithTag("FrameRenderManager","doSendToRender: source buff has wrong size! queue: "+destFrame.inputBuff.length+", data : "+rawFrame.inUseBuff.length);
                    destFrame.inputBuff = new byte[rawFrame.inUseBuff.length];
                }
                System.arraycopy(rawFrame.inUseBuff, 0, destFrame.inputBuff, 0, rawFrame.inUseBuff.length);
                destFrame.frameWidth = rawFrame.frameWidth;
                destFrame.frameHeight = rawFrame.frameHeight;
                destFrame.colorFormat = rawFrame.colorFormat;
                destFrame.timestamp = rawFrame.timestamp;
                // Points the copy at its own buffer so the caller may reuse the source buffer as
                // soon as this method returns.
                destFrame.inUseBuff = destFrame.inputBuff;
                destFrame.cameraId = rawFrame.cameraId;
                destFrame.type = rawFrame.type;
                readyQueue.offer(destFrame);
            }else {
                LogUtil.logDebugWithTag("FrameRenderManager", "doSendToRender: too slow");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Frames pass only while preview is enabled, rendering is on and rendering is not suspended;
     * any other state returns before a pooled frame is taken.
     */
    public void sendDataToRender(RawFrame frame){
        if(!AppConfig.previewEnabled){
            return;
        }
        if(!rendering){
            LogUtil.logDebugWithTag("FrameRenderManager","sendDataToRender: no need to render!");
            return;
        }
        if(AppConfig.renderSuspended) {
            return;
        }
        // The first frame that passes the gates clears this flag.
        if (AppConfig.firstFrame) {
            AppConfig.firstFrame = false;

        }
        doSendToRender(frame);

    }

    /**
     * Runs updateFrame on the GL thread. When preview is off nothing is posted, but the draw
     * thread still recycles the frame.
     */
    public void queueFrameUpdate(RawFrame rawFrame){
        if(!AppConfig.previewEnabled){
            return;
        }
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateFrame(rawFrame);
            }
        });

    }

}
