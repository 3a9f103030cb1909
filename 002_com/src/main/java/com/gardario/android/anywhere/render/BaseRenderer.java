/*
 * Shared OpenGL ES 2.0 base that draws a video frame as one textured quad covering the viewport.
 * The constructor uploads fixed corner and texture coordinates into two vertex buffers;
 * loadShaders reads shader text from assets, links a program and finds its position,
 * texture-coordinate and matrix slots. A subclass drawFrame then uses the program, calls
 * setViewportSize to refresh mvpMatrix when its inputs change, uploads it with setMatrix and calls
 * drawQuad. setupFramebuffer and unbindFramebuffer manage an optional off-screen RGBA texture
 * target. Every GL call here needs a current context on the calling thread.
 */
package com.gardario.android.anywhere.render;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.component.ChatSettingView;

import app.util.GlUtil;
import app.util.LogUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseRenderer {

    /**
     * Corners in the order (-1,-1), (1,-1), (-1,1), (1,1), read by drawQuad as four two-float
     * vertices in this order.
     */
    public static float[] VERTEX_COORDS = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Static, so each new renderer overwrites it; here it serves as the upload source for the
     * first vertex buffer, as textureByteBuffer does for the second.
     */
    public static ByteBuffer vertexByteBuffer;
    /**
     * Matched to VERTEX_COORDS by index: corner (-1,-1) takes (0,1) and (-1,1) takes (0,0), so the
     * first row of uploaded plane data appears at the top of the quad.
     */
    public static float[] TEXTURE_COORDS = {0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F};
    public static ByteBuffer textureByteBuffer;
    /**
     * mode and the four sizes hold the last inputs seen by setViewportSize; all start at zero.
     */
    public int mode;
    public int videoWidth;
    public int videoHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Buffer names from glGenBuffers: index 0 holds positions, index 1 texture coordinates.
     */
    private int[] vboIds = new int[2];
    protected int program;
    protected int positionLocation;
    protected int texCoordLocation;
    protected int matrixLocation;
    /**
     * Starts as identity; setViewportSize recomputes it when its inputs change.
     */
    protected float[] mvpMatrix = GlUtil.identityMatrixCopy();
    protected Resources resources;
    /**
     * Names for the off-screen target built by setupFramebuffer, separate from any plane textures
     * of subclasses.
     */
    protected int[] textureId = new int[1];
    protected int[] framebufferId = new int[1];
    /**
     * Zero in both means no off-screen target has been allocated yet.
     */
    protected int fboWidth;
    protected int fboHeight;
    /**
     * Set by the plane setters; subclasses read them while drawing, so each buffer must hold a
     * full plane until drawFrame runs.
     */
    protected ByteBuffer yPlane;
    protected ByteBuffer uPlane;
    protected ByteBuffer vPlane;
    protected ByteBuffer uvPlane;

    /**
     * Generates vertex buffers at once, so a renderer must be built on a thread with a current GL
     * context.
     */
    public BaseRenderer(Resources resources) {
        this.resources = resources;
        initVertexBuffers(VERTEX_COORDS, TEXTURE_COORDS);
    }

    /**
     * Compiles the vertex shader, then the fragment shader, then links; returns 0 at the first
     * step that fails, with the cause logged.
     */
    public static int createProgram(String vertex, String fragmentSource) {
        LogUtil.logDebugWithTag("BaseDraw", "vertex = " + vertex);
        LogUtil.logDebugWithTag("BaseDraw", "fragmentSource = " + fragmentSource);
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        if (vertexShader == 0) {
            LogUtil.logError("BaseDraw", "vertex == 0");
            return 0;
        }

        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            LogUtil.logError("BaseDraw", "fragment == 0");
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            int[] linkStatus = new int[1];
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A link status other than 1 deletes the program so no half-built program name is
            // returned.
            if (linkStatus[0] != 1) {
                LogUtil.logError("BaseDraw", "Could not link program:" + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        return program;
    }

    /**
     * Returns 0 if the shader cannot be created or does not compile; a failed shader is deleted
     * after its info log is written.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                LogUtil.logError("BaseDraw", "Could not compile shader:" + shaderType + ", GLES20 Error:" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }

    /**
     * Reads the whole asset in 1024-byte chunks and turns CRLF line ends into LF; any exception,
     * such as a missing asset, returns null instead of throwing.
     */
    public static String loadAssetText(Resources resources, String assetName) {
        StringBuilder result = new StringBuilder();
        try (InputStream inputStream = resources.getAssets().open(assetName)) {
            byte[] buf = new byte[1024];
            int bufferSize = 0;
            while (-1 != (bufferSize = inputStream.read(buf))) {
                result.append(new String(buf, 0, bufferSize));
            }
        } catch (Exception e) {
            return null;
        }

        return result.toString().replaceAll("\\r\\n", "\n");
    }

    /**
     * Leaves the framebuffer bound, so later drawing goes into the attached texture until
     * unbindFramebuffer is called.
     */
    private void attachFramebufferTexture() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId[0], 0);
    }

    /**
     * Returns the field itself, so after a resize the caller sees the new texture name through the
     * same array.
     */
    public int[] getTextureIds() {
        return this.textureId;
    }

    /**
     * Both names are asset paths; each file is read in full before initProgram builds the program
     * from the two texts.
     */
    public void loadShaders(String vertShader, String fragShader) {
        LogUtil.logDebugWithTag("BaseDraw", "vertexPath = " + vertShader);
        LogUtil.logDebugWithTag("BaseDraw", "fragmentPath = " + fragShader);
        String vertexSource = loadAssetText(this.resources, vertShader);
        String fragmentSource = loadAssetText(this.resources, fragShader);
        initProgram(vertexSource, fragmentSource);
    }

    /**
     * Final, so subclasses add their own uniform lookups after calling loadShaders. A name the
     * linked program lacks comes back as -1.
     */
    protected final void initProgram(String vertexSource, String fragmentSource) {
        this.program = createProgram(vertexSource, fragmentSource);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "vPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
        this.matrixLocation = GLES20.glGetUniformLocation(this.program, "vMatrix");
        LogUtil.logDebugWithTag("BaseDraw", "createProgram: " + this.program + ", mHPosition:" + this.positionLocation + ", mHCoord: " + this.texCoordLocation + ",mHMatrix: " + this.matrixLocation);
    }

    /**
     * Each float takes 4 bytes, so the 8 floats per array fill 32 bytes. The array buffer binding
     * is reset to 0 after each upload so no buffer stays bound after setup.
     */
    protected void initVertexBuffers(float[] vertexCoords, float[] textureCoords) {
        vertexByteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexByteBuffer.asFloatBuffer().put(vertexCoords);
        vertexByteBuffer.position(0);
        textureByteBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
        textureByteBuffer.order(ByteOrder.nativeOrder());
        textureByteBuffer.asFloatBuffer().put(textureCoords);
        textureByteBuffer.position(0);
        GLES20.glGenBuffers(2, this.vboIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCoords.length * 4, vertexByteBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, textureCoords.length * 4, textureByteBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Points the two attributes at the two buffers, two floats per vertex at offset 0, and draws
     * the four corners; attributes are disabled and the buffer unbound afterward so the next draw
     * starts from a known state. useProgram and setMatrix must run first.
     */
    protected void drawQuad() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[0]);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[1]);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawArrays(5, 0, 4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
    }

    /**
     * Clears to opaque white before each frame is drawn.
     */
    protected void clearScreen() {
        GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
        GLES20.glClear(0x4000 | 0x00000100);
    }

    protected void useProgram() {
        GLES20.glUseProgram(this.program);
    }

    /**
     * Uploads one 4x4 matrix, not transposed, to the program in use, so useProgram must come
     * first.
     */
    protected void setMatrix(float[] mtx) {
        GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, mtx, 0);
    }

    public void initTextures() {
    }

    /**
     * The base version draws nothing; the I420 and NV12 renderers override it.
     */
    public void drawFrame(int videoWidth, int videoHeight, int viewportWidth, int viewportHeight) {
    }

    // Recomputes the display matrix only when a size or the display mode has changed.
    protected void setViewportSize(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // A change in ChatSettingView.currentCameraIndex counts as a mode change, even when all sizes
        // are equal.
        if (this.videoWidth == videoWidth && this.videoHeight == videoHeight && this.viewWidth == viewWidth && this.viewHeight == viewHeight && this.mode == ChatSettingView.currentCameraIndex) {
            // The early return also holds on the very first call if every size is 0 and the index
            // is 0, leaving mvpMatrix as identity.
            return;
        }

        // Cached before the matrix is rebuilt, so the next call with the same inputs takes the
        // early return.
        this.mode = ChatSettingView.currentCameraIndex;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // A rotated frame turns 270 degrees for camera index 0 with clockwise rotation on, else 90.
        int degrees = AppConfig.isRotated ? (AppConfig.isClockwiseRotateEnabled && this.mode == 0 ? 270 : 90) : 0;
        // mvpMatrix is the array passed in; subclasses upload it with setMatrix right after this
        // call.
        GlUtil.setDisplayMatrix(this.mvpMatrix, videoWidth, videoHeight, viewWidth, viewHeight, degrees);
    }

    public void onFrameChanged(int textureId, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {

    }

    protected void setupFramebuffer(int width, int height) {
        // Same size: keep the existing storage and only reattach it. Before any allocation, a 0 by
        // 0 request lands here and binds framebuffer name 0.
        if (this.fboWidth == width && this.fboHeight == height) {
            attachFramebufferTexture();
            return;
        }

        // An earlier target of another size is freed before new names are generated; on the first
        // call both sizes are 0 and nothing is deleted.
        if (this.fboWidth != 0 || this.fboHeight != 0) {
            GLES20.glDeleteFramebuffers(1, this.framebufferId, 0);
            GLES20.glDeleteTextures(1, this.textureId, 0);
        }

        this.fboHeight = height;
        this.fboWidth = width;
        GLES20.glGenFramebuffers(1, this.framebufferId, 0);
        GLES20.glGenTextures(1, this.textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
        // Null data allocates width by height RGBA storage without filling it; drawing into the
        // framebuffer supplies the content.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Leaves both the new texture and the framebuffer bound.
        attachFramebufferTexture();
    }

    protected void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Stores the reference as given; the buffer is read later by drawFrame.
     */
    public void setYPlane(ByteBuffer yDirect) {
        this.yPlane = yDirect;
    }

    public void setUPlane(ByteBuffer uDirect) {
        this.uPlane = uDirect;
    }

    public void setVPlane(ByteBuffer vDirect) {
        this.vPlane = vDirect;
    }

    public void setUVPlane(ByteBuffer uvDirect) {
        this.uvPlane = uvDirect;
    }
}
