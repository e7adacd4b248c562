/*
 * Draws a reading scene with OpenGL ES 3.0: one or two static pages and, during a turn, a moving
 * page with a shadow under it. All of them go through one shader program, which can take vertices
 * built on the CPU or bend a flat mesh on the GPU from a deformation lookup texture.
 * onSurfaceCreated links the program, uploads four meshes and the optional lookup texture.
 * onSurfaceChanged picks the single-page or spread layout and warms the page-texture window.
 * onDrawFrame fits the camera and draws whichever plan is in effect. Setters write volatile fields
 * that the render callbacks read; beginTurn only succeeds once the window is warm for the start
 * page, and a fence on the final frame tells the listener when a requested turn has really reached
 * the GPU.
 */
package com.obvilio.muslim.nativereader;

import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class NativeMushafRenderer implements GLSurfaceView.Renderer {
    /**
     * Callbacks run from inside the renderer's own methods. The generation passed to onGpuReady
     * and onGpuTurnInvalidated is the count bumped on every onSurfaceChanged. onTurnPresented
     * receives the token given to requestFinalTurnPresentation, and onGpuFramePending is sent
     * while that final frame's fence is still outstanding.
     */
    interface Listener {
        void onGpuReady(long layoutGeneration);
        void onGpuTurnInvalidated(long layoutGeneration);
        void onTurnPresented(long presentationToken);
        void onGpuFramePending();
        void onGpuError(String reason);
    }

    private static final String TAG = "WaqtunaNativeReader";
    /**
     * Page size in model units, height 1.42 times width. The same values shape every mesh, feed
     * the projection fit and are sent to the shader as uPageSize.
     */
    private static final float PAGE_WIDTH = 1.0f;
    private static final float PAGE_HEIGHT = 1.42f;
    /**
     * Grid of the moving page. The shader also steps by 1/56 across and 1/12 down (uMeshStep) to
     * take its finite-difference normals, and the lookup table is built with SEGMENTS_X columns.
     */
    private static final int SEGMENTS_X = 56;
    private static final int SEGMENTS_Y = 12;
    /**
     * Slots in meshVaos, meshVbos and meshEbos. Each turn direction has its own moving mesh, built
     * with that direction, so the GPU-deformed path never needs to upload vertices again.
     */
    private static final int GPU_MESH_LEFT = 0;
    private static final int GPU_MESH_RIGHT = 1;
    private static final int GPU_MESH_MOVING_LEFT = 2;
    private static final int GPU_MESH_MOVING_RIGHT = 3;
    private static final int GPU_MESH_COUNT = 4;
    /**
     * Number of rows along the progress axis of the deformation table.
     */
    private static final int DEFORMATION_PROGRESS_SEGMENTS = 1024;
    /**
     * Unit 2 keeps the lookup texture apart from units 0 and 1, which carry the front and back
     * page textures.
     */
    private static final int DEFORMATION_TEXTURE_UNIT = 2;

    /**
     * When uDeform is set, the incoming position and normal are ignored and rebuilt from aUv
     * alone. sampleCurve does its own bilinear blend of four texelFetch reads at (u, progress); in
     * a 4-texel-wide table, u=0.5 scales to 1.5, reads texels 1 and 2 and mixes them half and
     * half. Rows away from uGrabY lag behind. At progress 0.5 the envelope is 1, so a row 0.5 from
     * the grab point samples progress 0.5-0.045=0.455. Normals come from central differences one
     * mesh step apart, and the shadow pass flattens z to 0.
     */
    private static final String VERTEX_SHADER = "#version 300 es\n"
            + "layout(location=0) in vec3 aPosition;\n"
            + "layout(location=1) in vec3 aNormal;\n"
            + "layout(location=2) in vec2 aUv;\n"
            + "uniform mat4 uMvp;\n"
            + "uniform mat4 uModel;\n"
            + "uniform float uShadow;\n"
            + "uniform float uDeform;\n"
            + "uniform float uProgress;\n"
            + "uniform float uGrabY;\n"
            + "uniform float uDirection;\n"
            + "uniform sampler2D uDeformationLut;\n"
            + "uniform vec2 uLutSize;\n"
            + "uniform vec2 uMeshStep;\n"
            + "uniform vec2 uPageSize;\n"
            + "out vec3 vNormal;\n"
            + "out vec2 vUv;\n"
            + "out vec3 vWorld;\n"
            + "float unitSmooth(float value){ return value*value*(3.0-2.0*value); }\n"
            + "vec2 sampleCurve(float u,float progress){\n"
            + "  vec2 scaled=clamp(vec2(u,progress),0.0,1.0)*(uLutSize-vec2(1.0));\n"
            + "  ivec2 low=ivec2(floor(scaled));\n"
            + "  ivec2 maximum=ivec2(int(uLutSize.x)-1,int(uLutSize.y)-1);\n"
            + "  ivec2 high=min(low+ivec2(1),maximum);\n"
            + "  vec2 amount=fract(scaled);\n"
            + "  vec2 a=texelFetch(uDeformationLut,ivec2(low.x,low.y),0).rg;\n"
            + "  vec2 b=texelFetch(uDeformationLut,ivec2(high.x,low.y),0).rg;\n"
            + "  vec2 c=texelFetch(uDeformationLut,ivec2(low.x,high.y),0).rg;\n"
            + "  vec2 d=texelFetch(uDeformationLut,ivec2(high.x,high.y),0).rg;\n"
            + "  return mix(mix(a,b,amount.x),mix(c,d,amount.x),amount.y);\n"
            + "}\n"
            + "vec3 deformedPosition(vec2 uv){\n"
            + "  float envelope=sin(3.141592653589793*uProgress);\n"
            + "  float rowDelay=abs(uv.y-uGrabY)*0.09*envelope;\n"
            + "  float rowProgress=clamp(uProgress-rowDelay,0.0,1.0);\n"
            + "  vec2 curve=sampleCurve(uv.x,rowProgress);\n"
            + "  float corner=1.0-min(1.0,abs(uv.y-uGrabY)*1.6);\n"
            + "  float bow=sin(3.141592653589793*uv.x)*envelope*(0.025+0.03*corner);\n"
            + "  float separated=0.004*unitSmooth(uv.x)*uProgress;\n"
            + "  return vec3(uDirection*curve.x,(uv.y-0.5)*uPageSize.y,curve.y+bow+separated);\n"
            + "}\n"
            + "vec3 deformedNormal(vec2 uv){\n"
            + "  vec2 left=vec2(max(0.0,uv.x-uMeshStep.x),uv.y);\n"
            + "  vec2 right=vec2(min(1.0,uv.x+uMeshStep.x),uv.y);\n"
            + "  vec2 down=vec2(uv.x,max(0.0,uv.y-uMeshStep.y));\n"
            + "  vec2 up=vec2(uv.x,min(1.0,uv.y+uMeshStep.y));\n"
            + "  vec3 normal=cross(deformedPosition(right)-deformedPosition(left),\n"
            + "                    deformedPosition(up)-deformedPosition(down))*uDirection;\n"
            + "  float magnitude=length(normal);\n"
            + "  return magnitude>0.000001?normal/magnitude:vec3(0.0,0.0,1.0);\n"
            + "}\n"
            + "void main(){\n"
            + "  vec3 local=aPosition;\n"
            + "  vec3 localNormal=aNormal;\n"
            + "  if(uDeform>0.5){\n"
            + "    local=deformedPosition(aUv);\n"
            + "    localNormal=uShadow>0.5?vec3(0.0,0.0,1.0):deformedNormal(aUv);\n"
            + "  }\n"
            + "  if(uShadow>0.5) local.z=0.0;\n"
            + "  vec4 world=uModel*vec4(local,1.0);\n"
            + "  vWorld=world.xyz;\n"
            + "  vNormal=normalize(mat3(uModel)*localNormal);\n"
            + "  vUv=aUv;\n"
            + "  gl_Position=uMvp*vec4(local,1.0);\n"
            + "}\n";

    /**
     * The u coordinate is mirrored on faces seen from the side opposite the turn direction, and v
     * is always flipped. The shadow pass gives a dark colour whose alpha is (0.10 at the border up
     * to 0.27 from 0.16 inside) times sin(pi*progress), and it discards everything at progress 0
     * or 1. The page pass samples the front texture on front faces and the back texture on back
     * faces, inverting the normal for the latter. Diffuse light ranges from 0.88 to 1.0, a rim
     * darkens to 0.78 within 0.025 of an edge, and sheen is added only when uMoving is 1.
     */
    private static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec3 vNormal;\n"
            + "in vec2 vUv;\n"
            + "in vec3 vWorld;\n"
            + "uniform float uShadow;\n"
            + "uniform float uMoving;\n"
            + "uniform float uProgress;\n"
            + "uniform float uDirection;\n"
            + "uniform sampler2D uFrontTexture;\n"
            + "uniform sampler2D uBackTexture;\n"
            + "out vec4 outColor;\n"
            + "void main(){\n"
            + "  bool mirrorU=(gl_FrontFacing && uDirection<0.0) || (!gl_FrontFacing && uDirection>0.0);\n"
            + "  vec2 pageUv=vec2(mirrorU?1.0-vUv.x:vUv.x,1.0-vUv.y);\n"
            + "  if(uShadow>0.5){\n"
            + "    float envelope=sin(3.14159265*uProgress);\n"
            + "    if(envelope<0.001) discard;\n"
            + "    float edge=1.0-smoothstep(0.0,0.16,min(min(pageUv.x,1.0-pageUv.x),min(pageUv.y,1.0-pageUv.y)));\n"
            + "    outColor=vec4(0.035,0.024,0.015,(0.10+0.17*(1.0-edge))*envelope); return;\n"
            + "  }\n"
            + "  vec3 n=normalize(vNormal);\n"
            + "  if(!gl_FrontFacing) n=-n;\n"
            + "  vec3 light=normalize(vec3(-0.35,0.72,0.88));\n"
            + "  float diffuse=0.88+0.12*max(0.0,dot(n,light));\n"
            + "  vec4 page=gl_FrontFacing?texture(uFrontTexture,pageUv):texture(uBackTexture,pageUv);\n"
            + "  float border=min(min(pageUv.x,1.0-pageUv.x),min(pageUv.y,1.0-pageUv.y));\n"
            + "  float rim=smoothstep(0.0,0.025,border);\n"
            + "  vec3 color=page.rgb*diffuse*mix(0.78,1.0,rim);\n"
            + "  float sheen=pow(max(0.0,dot(reflect(-light,n),normalize(vec3(0.0,0.0,1.0)))),22.0);\n"
            + "  color+=vec3(0.06,0.05,0.03)*sheen*uMoving;\n"
            + "  outColor=vec4(color,page.a);\n"
            + "}\n";

    private final Listener listener;
    /**
     * Supplies a GL texture name for each page number that a plan names, through require().
     */
    private final NativeSyntheticGpuTextureCache textureCache;
    /**
     * The static pages are flat 4x1 meshes facing -1 and 1. movingPage is the fine grid used to
     * seed both moving GPU meshes, and on the CPU path it is rebuilt every frame.
     */
    private final NativePageMesh leftPage;
    private final NativePageMesh rightPage;
    private final NativePageMesh movingPage;
    /**
     * Scratch matrices, rewritten on the GL thread every frame or every draw.
     */
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] viewProjection = new float[16];
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    /**
     * GL object names per GPU_MESH_* slot, filled by createGpuMesh.
     */
    private final int[] meshVaos = new int[GPU_MESH_COUNT];
    private final int[] meshVbos = new int[GPU_MESH_COUNT];
    private final int[] meshEbos = new int[GPU_MESH_COUNT];

    /**
     * Direct staging buffers sized from movingPage's arrays. Every upload through them has to fit
     * within that size.
     */
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    /**
     * These start at 1 so that the aspect ratio is defined before the first onSurfaceChanged.
     */
    private int width = 1;
    private int height = 1;
    private int program;
    /**
     * Volatile so that values written by the setters are seen by onDrawFrame.
     */
    private volatile boolean spread;
    private volatile float progress;
    private volatile float grabY = 0.5f;
    private volatile float zoom = 1f;
    private volatile boolean ready;
    /**
     * Non-null during a turn, and it takes precedence over idlePlan when drawing.
     */
    private volatile NativePageRenderPlan activeTurnPlan;
    private volatile NativePageRenderPlan idlePlan;
    private volatile int canonicalPage;
    /**
     * Always -1 or 1. It picks the moving mesh, the sign of the lift and the side of the camera
     * offset.
     */
    private volatile int turnMeshDirection = 1;
    /**
     * "SPREAD" forces two pages, and "AUTO" chooses by orientation. Any other value gives a single
     * page.
     */
    private volatile String requestedLayout = "AUTO";
    private long layoutGeneration;
    /**
     * A positive value means a final-frame presentation is requested; 0 means none.
     */
    private volatile long requestedPresentationToken;
    /**
     * -1 means no window is warm. Together with residentWindowSpread it records the page and
     * layout last warmed, so that drawing and beginTurn can check that they still match.
     */
    private volatile int residentWindowPage = -1;
    private volatile boolean residentWindowSpread;
    /**
     * Sync handle (0 for none) and the token it was created for.
     */
    private long pendingPresentationFence;
    private long pendingPresentationFenceToken;
    /**
     * Last token reported through onTurnPresented. It stops a second fence from being created for
     * the same token.
     */
    private long deliveredPresentationToken;
    /**
     * Never reset, so onGpuReady fires at most once per renderer, even across new surfaces.
     */
    private boolean initialReadyDelivered;
    /**
     * Uniform locations, looked up again in each onSurfaceCreated.
     */
    private int uMvp;
    private int uModel;
    private int uShadow;
    private int uDeform;
    private int uMoving;
    private int uProgress;
    private int uGrabY;
    private int uDirection;
    private int uDeformationLut;
    private int uLutSize;
    private int uMeshStep;
    private int uPageSize;
    private int uFrontTexture;
    private int uBackTexture;
    private final boolean bindingRtl;
    private final boolean gpuDeformationEnabled;
    private final NativePageDeformationLut deformationLut;
    /**
     * GL name of the lookup texture, or 0 when there is none.
     */
    private int deformationTexture;

    NativeMushafRenderer(
            Listener listener,
            boolean rtlBinding,
            int initialPage) {
        // Defaults to the CPU deformation path, which builds no lookup table.
        this(listener, rtlBinding, initialPage, false);
    }

    NativeMushafRenderer(
            Listener listener,
            boolean rtlBinding,
            int initialPage,
            boolean gpuDeformation) {
        this.listener = listener;
        this.bindingRtl = rtlBinding;
        this.gpuDeformationEnabled = gpuDeformation;
        this.textureCache = new NativeSyntheticGpuTextureCache();
        // The static pages stay flat, so a 4 by 1 grid is enough for them.
        this.leftPage = new NativePageMesh(4, 1, PAGE_WIDTH, PAGE_HEIGHT, -1);
        this.rightPage = new NativePageMesh(4, 1, PAGE_WIDTH, PAGE_HEIGHT, 1);
        this.movingPage = new NativePageMesh(
                SEGMENTS_X, SEGMENTS_Y, PAGE_WIDTH, PAGE_HEIGHT, 1);
        // The page is validated after the meshes are built; on failure the exception leaves the
        // constructor and no renderer is produced.
        if (initialPage < 1
                || initialPage > NativeMushafReaderPolicy.PAGE_COUNT) {
            throw new IllegalArgumentException("initial page out of range");
        }
        // Built only on the GPU path. Every later use is guarded by gpuDeformationEnabled, so null
        // is never dereferenced.
        this.deformationLut = gpuDeformation
                ? new NativePageDeformationLut(
                        SEGMENTS_X,
                        DEFORMATION_PROGRESS_SEGMENTS,
                        PAGE_WIDTH,
                        PAGE_HEIGHT)
                : null;
        this.canonicalPage = initialPage;
        // A right-to-left binding starts with direction -1.
        this.turnMeshDirection = rtlBinding ? -1 : 1;
        // Direct buffers in native byte order are what the GLES upload calls read from.
        this.vertexBuffer = ByteBuffer.allocateDirect(
                        movingPage.vertices().length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.indexBuffer = ByteBuffer.allocateDirect(
                        movingPage.indices().length * Short.BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context starts without the old objects, so the fence state and texture name are
        // cleared without being deleted.
        pendingPresentationFence = 0;
        pendingPresentationFenceToken = 0;
        deliveredPresentationToken = 0;
        deformationTexture = 0;
        try {
            program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            createGpuMesh(
                    GPU_MESH_LEFT, leftPage, GLES30.GL_STATIC_DRAW);
            createGpuMesh(
                    GPU_MESH_RIGHT, rightPage, GLES30.GL_STATIC_DRAW);
            // The moving mesh is built twice, once for each direction, at progress 0 with the grab
            // at 0.5. On the GPU path these rest vertices only supply aUv, so STATIC_DRAW is
            // enough; the CPU path overwrites them every frame and uses DYNAMIC_DRAW.
            movingPage.setDirection(-1);
            movingPage.update(0, 0.5f);
            createGpuMesh(
                    GPU_MESH_MOVING_LEFT,
                    movingPage,
                    gpuDeformationEnabled
                            ? GLES30.GL_STATIC_DRAW
                            : GLES30.GL_DYNAMIC_DRAW);
            movingPage.setDirection(1);
            movingPage.update(0, 0.5f);
            createGpuMesh(
                    GPU_MESH_MOVING_RIGHT,
                    movingPage,
                    gpuDeformationEnabled
                            ? GLES30.GL_STATIC_DRAW
                            : GLES30.GL_DYNAMIC_DRAW);
            if (gpuDeformationEnabled) {
                createDeformationTexture();
            }
            // A location of -1 makes the matching glUniform calls do nothing, so a uniform the
            // compiler dropped is not an error here.
            uMvp = GLES30.glGetUniformLocation(program, "uMvp");
            uModel = GLES30.glGetUniformLocation(program, "uModel");
            uShadow = GLES30.glGetUniformLocation(program, "uShadow");
            uDeform = GLES30.glGetUniformLocation(program, "uDeform");
            uMoving = GLES30.glGetUniformLocation(program, "uMoving");
            uProgress = GLES30.glGetUniformLocation(program, "uProgress");
            uGrabY = GLES30.glGetUniformLocation(program, "uGrabY");
            uDirection = GLES30.glGetUniformLocation(program, "uDirection");
            uDeformationLut = GLES30.glGetUniformLocation(
                    program, "uDeformationLut");
            uLutSize = GLES30.glGetUniformLocation(program, "uLutSize");
            uMeshStep = GLES30.glGetUniformLocation(program, "uMeshStep");
            uPageSize = GLES30.glGetUniformLocation(program, "uPageSize");
            uFrontTexture = GLES30.glGetUniformLocation(program, "uFrontTexture");
            uBackTexture = GLES30.glGetUniformLocation(program, "uBackTexture");
            // Culling is off because the back face of the moving page must be drawn with the back
            // texture. Blending is on for the translucent shadow.
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glDepthFunc(GLES30.GL_LEQUAL);
            GLES30.glDisable(GLES30.GL_CULL_FACE);
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(
                    GLES30.GL_SRC_ALPHA,
                    GLES30.GL_ONE_MINUS_SRC_ALPHA);
            // The texture cache is dropped for the new context. ready becomes true only after
            // every step above has succeeded, and the plans and window are cleared so that
            // onSurfaceChanged must warm them before any draw.
            textureCache.invalidateContext();
            ready = true;
            activeTurnPlan = null;
            idlePlan = null;
            residentWindowPage = -1;
            requestedPresentationToken = 0;
        } catch (RuntimeException error) {
            // Any failure leaves ready false, and later frames then only clear the screen.
            failGpu("GPU_INIT_FAILED", error);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int newWidth, int newHeight) {
        // The generation is bumped first so that both listener calls below carry the new value.
        long generation = layoutGeneration + 1;
        layoutGeneration = generation;
        // Captured before the reset below, so the listener learns that a turn or pending
        // presentation was dropped.
        boolean invalidatedPage = activeTurnPlan != null
                || requestedPresentationToken > 0;
        // Clamped to 1 so that the aspect ratio never divides by zero.
        width = Math.max(1, newWidth);
        height = Math.max(1, newHeight);
        // With AUTO, 1920x1080 gives a spread and 1080x1920 a single page.
        spread = "SPREAD".equals(requestedLayout)
                || ("AUTO".equals(requestedLayout) && width > height);
        GLES30.glViewport(0, 0, width, height);
        // If initialisation failed, only the viewport is updated.
        if (ready) {
            try {
                // The turn and any fence are cancelled and progress reset, then the window is
                // warmed again for the new layout.
                activeTurnPlan = null;
                requestedPresentationToken = 0;
                deletePresentationFence();
                progress = 0;
                warmCanonicalWindow();
                if (invalidatedPage && listener != null) {
                    listener.onGpuTurnInvalidated(generation);
                }
                if (!initialReadyDelivered && listener != null) {
                    initialReadyDelivered = true;
                    listener.onGpuReady(generation);
                }
            } catch (RuntimeException error) {
                failGpu("GPU_TEXTURE_WINDOW_FAILED", error);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear runs even when not ready, so a failed renderer shows a plain background.
        GLES30.glClearColor(0.025f, 0.055f, 0.045f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        if (!ready) {
            return;
        }
        // False only when the fence wait failed and failGpu has already run.
        if (!pollPresentationFence()) {
            return;
        }

        NativePageRenderPlan plan = activeTurnPlan != null ? activeTurnPlan : idlePlan;
        // A missing plan, or a window warmed for another page or layout, is fatal. failGpu sets
        // ready false, so later frames stop here.
        if (plan == null
                || residentWindowPage != canonicalPage
                || residentWindowSpread != spread) {
            failGpu("GPU_TEXTURE_WINDOW_NOT_READY", null);
            return;
        }
        // On the CPU path the moving mesh is rebuilt from the current progress and grab point.
        if (!gpuDeformationEnabled) {
            movingPage.setDirection(turnMeshDirection);
            movingPage.update(progress, grabY);
        }

        float aspect = (float) width / (float) height;
        // In single-page mode with direction 1, the camera target moves from x=0.5 at progress 0
        // through 0 at 0.5 to -0.5 at 1, following the turning page. In spread mode it stays
        // centred.
        float lookX = spread ? 0f : turnMeshDirection * PAGE_WIDTH * 0.5f * (1f - progress * 2f);
        // The distance that fits the scene at this aspect and zoom. The GPU path asks the lookup
        // table because there are no deformed vertices on the CPU; the CPU path fits the actual
        // vertices.
        float requiredDistance = gpuDeformationEnabled
                ? deformationLut.requiredDistanceForMesh(
                        aspect, spread, Math.max(1f, zoom),
                        lookX, progress, grabY,
                        turnMeshDirection, SEGMENTS_Y)
                : NativeProjectionFit.requiredDistanceForMesh(
                        aspect, spread, Math.max(1f, zoom),
                        PAGE_WIDTH, PAGE_HEIGHT, lookX,
                        movingPage.vertices());
        Matrix.perspectiveM(projection, 0, 28f, aspect, 0.08f, 12f);
        Matrix.setLookAtM(
                view, 0,
                lookX, 0f, requiredDistance,
                lookX, 0f, 0f,
                0f, 1f, 0f);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);

        try {
            // Static pages sit behind at z=-0.012. Outside a spread they are drawn only when the
            // plan names a page above 0, and the same page is used for both faces.
            if (spread || plan.staticLeft > 0) {
                drawPage(GPU_MESH_LEFT, leftPage, 0f, 0f, -0.012f, 0f, 0f,
                        plan.staticLeft, plan.staticLeft);
            }
            if (spread || plan.staticRight > 0) {
                drawPage(GPU_MESH_RIGHT, rightPage, 0f, 0f, -0.012f, 0f, 0f,
                        plan.staticRight, plan.staticRight);
            }
            // The moving page is drawn twice: first as a shadow, shifted by lift in x and -0.012
            // in y at z=-0.004, then as the page itself at z=0.002. The lift peaks at progress 0.5
            // at 0.028 times the direction.
            if (plan.turning) {
                float lift = (float) Math.sin(progress * Math.PI) * 0.028f * turnMeshDirection;
                int movingMeshIndex =
                        turnMeshDirection < 0 ? GPU_MESH_MOVING_LEFT : GPU_MESH_MOVING_RIGHT;
                // On the CPU path this frame's vertices go into the chosen mesh's buffer before
                // drawing.
                if (!gpuDeformationEnabled) {
                    uploadMovingVertices(movingMeshIndex);
                }
                drawGpuPage(movingMeshIndex, movingPage, lift, -0.012f, -0.004f, 1f, 1f,
                        turnMeshDirection, true, plan.movingFront, plan.movingBack);
                drawGpuPage(movingMeshIndex, movingPage, 0f, 0f, 0.002f, 0f, 1f,
                        turnMeshDirection, true, plan.movingFront, plan.movingBack);
            }
        } catch (RuntimeException error) {
            failGpu("GPU_TEXTURE_BIND_FAILED", error);
            return;
        }

        // When the final frame (progress 0.9999 or more) is drawn for an undelivered token, one
        // fence is created for that token. glFlush submits it so that a later poll can see it
        // signal. Every such frame reports to the listener that presentation is still pending.
        long presentationToken = requestedPresentationToken;
        if (plan.turning && presentationToken > 0 && progress >= 0.9999f
                && deliveredPresentationToken != presentationToken) {
            if (pendingPresentationFence == 0) {
                pendingPresentationFence = GLES30.glFenceSync(
                        GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (pendingPresentationFence == 0) {
                    failGpu("GPU_PRESENTATION_FENCE_CREATE_FAILED", null);
                    return;
                }
                pendingPresentationFenceToken = presentationToken;
                GLES30.glFlush();
            }
            if (listener != null) {
                listener.onGpuFramePending();
            }
        }
    }

    // Reports the turn as presented once the GPU has finished the final frame's commands.
    private boolean pollPresentationFence() {
        // Without a fence, drawing goes on as usual.
        if (pendingPresentationFence == 0) {
            return true;
        }
        // If the token was cleared or replaced after the fence was made, the fence is discarded
        // and the frame drawn normally.
        long requestedToken = requestedPresentationToken;
        if (requestedToken <= 0 || requestedToken != pendingPresentationFenceToken) {
            deletePresentationFence();
            return true;
        }
        // A timeout of 0 polls without blocking the GL thread.
        int status = GLES30.glClientWaitSync(pendingPresentationFence, 0, 0);
        if (status == GLES30.GL_WAIT_FAILED) {
            deletePresentationFence();
            failGpu("GPU_PRESENTATION_FENCE_WAIT_FAILED", null);
            return false;
        }
        // The fence is deleted before the callback, and the token is recorded so that onDrawFrame
        // does not fence it again.
        if (status == GLES30.GL_ALREADY_SIGNALED
                || status == GLES30.GL_CONDITION_SATISFIED) {
            long token = pendingPresentationFenceToken;
            deletePresentationFence();
            deliveredPresentationToken = token;
            if (listener != null) {
                listener.onTurnPresented(token);
            }
            return true;
        }
        // Timeout expired: the fence is kept for the next frame, and this frame is still drawn.
        if (listener != null) {
            listener.onGpuFramePending();
        }
        return true;
    }

    private void deletePresentationFence() {
        // Safe to call repeatedly; the token is cleared together with the handle.
        if (pendingPresentationFence != 0) {
            GLES30.glDeleteSync(pendingPresentationFence);
            pendingPresentationFence = 0;
            pendingPresentationFenceToken = 0;
        }
    }

    private void drawPage(
            int meshIndex,
            NativePageMesh mesh,
            float x,
            float y,
            float z,
            float shadow,
            float moving,
            int front,
            int back) {
        // Static pages use their mesh's own direction and are never deformed.
        drawGpuPage(meshIndex, mesh, x, y, z, shadow, moving,
                mesh.direction(), false, front, back);
    }

    /**
     * Each vertex is 8 floats, 32 bytes: position xyz at offset 0, normal xyz at 12 and uv at 24,
     * matching shader locations 0, 1 and 2. The element buffer binding is recorded in the VAO
     * because it is bound while the VAO is bound. Unbinding the VAO at the end keeps later buffer
     * binds from changing it.
     */
    private void createGpuMesh(int meshIndex, NativePageMesh mesh, int usage) {
        int[] handles = new int[1];
        GLES30.glGenVertexArrays(1, handles, 0);
        meshVaos[meshIndex] = handles[0];
        GLES30.glGenBuffers(1, handles, 0);
        meshVbos[meshIndex] = handles[0];
        GLES30.glGenBuffers(1, handles, 0);
        meshEbos[meshIndex] = handles[0];
        // flip() sets the limit to the data just written, which is what glBufferData reads.
        vertexBuffer.clear();
        vertexBuffer.put(mesh.vertices()).flip();
        indexBuffer.clear();
        indexBuffer.put(mesh.indices()).flip();
        GLES30.glBindVertexArray(meshVaos[meshIndex]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, meshVbos[meshIndex]);
        GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER,
                mesh.vertices().length * Float.BYTES,
                vertexBuffer,
                usage);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, meshEbos[meshIndex]);
        GLES30.glBufferData(
                GLES30.GL_ELEMENT_ARRAY_BUFFER,
                mesh.indices().length * Short.BYTES,
                indexBuffer,
                GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(
                0, 3, GLES30.GL_FLOAT, false, 8 * Float.BYTES, 0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(
                1, 3, GLES30.GL_FLOAT, false, 8 * Float.BYTES, 3 * Float.BYTES);
        GLES30.glEnableVertexAttribArray(2);
        GLES30.glVertexAttribPointer(
                2, 2, GLES30.GL_FLOAT, false, 8 * Float.BYTES, 6 * Float.BYTES);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Both table sizes are checked against GL_MAX_TEXTURE_SIZE before anything is allocated.
     */
    private void createDeformationTexture() {
        if (deformationLut == null) {
            throw new IllegalStateException("GPU deformation LUT is unavailable");
        }
        int[] limits = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, limits, 0);
        if (deformationLut.uTexelCount() > limits[0]
                || deformationLut.progressTexelCount() > limits[0]) {
            throw new IllegalStateException(
                    "GPU deformation LUT exceeds GL_MAX_TEXTURE_SIZE");
        }
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        deformationTexture = textures[0];
        if (deformationTexture == 0) {
            throw new IllegalStateException(
                    "GPU deformation texture allocation failed");
        }
        GLES30.glActiveTexture(
                GLES30.GL_TEXTURE0 + DEFORMATION_TEXTURE_UNIT);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, deformationTexture);
        // The shader blends the texels itself through texelFetch, and GL ES 3.0 does not filter
        // 32-bit float textures, so nearest filtering is used. Base and max level 0 make the
        // single level complete.
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_NEAREST);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_NEAREST);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_BASE_LEVEL,
                0);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAX_LEVEL,
                0);
        // Alignment 1 lets rows of any width upload without padding.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                GLES30.GL_RG32F,
                deformationLut.uTexelCount(),
                deformationLut.progressTexelCount(),
                0,
                GLES30.GL_RG,
                GLES30.GL_FLOAT,
                deformationLut.rg32fData());
        // The error is read before the unbinds so that it reflects the upload. On failure the
        // texture is deleted and unit 0 is active again before the exception is thrown.
        int error = GLES30.glGetError();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        if (error != GLES30.GL_NO_ERROR) {
            GLES30.glDeleteTextures(1, textures, 0);
            deformationTexture = 0;
            throw new IllegalStateException(
                    "GPU deformation texture upload failed: " + error);
        }
    }

    /**
     * glBufferSubData rewrites the buffer in place. Both moving buffers were allocated from
     * movingPage's arrays in createGpuMesh, so this frame's data fits.
     */
    private void uploadMovingVertices(int meshIndex) {
        vertexBuffer.clear();
        vertexBuffer.put(movingPage.vertices()).flip();
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, meshVbos[meshIndex]);
        GLES30.glBufferSubData(
                GLES30.GL_ARRAY_BUFFER,
                0,
                movingPage.vertices().length * Float.BYTES,
                vertexBuffer);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    private void drawGpuPage(
            int meshIndex,
            NativePageMesh mesh,
            float x,
            float y,
            float z,
            float shadow,
            float moving,
            int direction,
            boolean deformable,
            int front,
            int back) {
        // The model matrix is only a translation, and mvp is viewProjection times model.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, z);
        Matrix.multiplyMM(mvp, 0, viewProjection, 0, model, 0);
        boolean applyDeformation =
                deformable && gpuDeformationEnabled;
        GLES30.glBindVertexArray(meshVaos[meshIndex]);
        GLES30.glUseProgram(program);
        GLES30.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES30.glUniformMatrix4fv(uModel, 1, false, model, 0);
        GLES30.glUniform1f(uShadow, shadow);
        GLES30.glUniform1f(uDeform, applyDeformation ? 1f : 0f);
        GLES30.glUniform1f(uMoving, moving);
        GLES30.glUniform1f(uProgress, progress);
        GLES30.glUniform1f(uGrabY, grabY);
        GLES30.glUniform1f(uDirection, direction);
        // Sent on every draw, even when deformation is off. With uLutSize at 1x1 the table math
        // stays defined, and the sampler always points at unit 2.
        GLES30.glUniform2f(
                uMeshStep,
                1f / SEGMENTS_X,
                1f / SEGMENTS_Y);
        GLES30.glUniform2f(uPageSize, PAGE_WIDTH, PAGE_HEIGHT);
        GLES30.glUniform2f(
                uLutSize,
                gpuDeformationEnabled ? deformationLut.uTexelCount() : 1f,
                gpuDeformationEnabled
                        ? deformationLut.progressTexelCount()
                        : 1f);
        GLES30.glUniform1i(uDeformationLut, DEFORMATION_TEXTURE_UNIT);
        if (applyDeformation) {
            GLES30.glActiveTexture(
                    GLES30.GL_TEXTURE0 + DEFORMATION_TEXTURE_UNIT);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, deformationTexture);
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // The front page goes on unit 0 and the back page on unit 1. require() is asked for both
        // on every draw, and its failures reach onDrawFrame's catch.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureCache.require(front));
        GLES30.glUniform1i(uFrontTexture, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureCache.require(back));
        GLES30.glUniform1i(uBackTexture, 1);
        // The shadow does not write depth, so it cannot hide the page that is drawn after it at a
        // nearby depth.
        if (shadow > 0.5f) {
            GLES30.glDepthMask(false);
        }
        GLES30.glDrawElements(
                GLES30.GL_TRIANGLES,
                mesh.indexCount(),
                GLES30.GL_UNSIGNED_SHORT,
                0);
        if (shadow > 0.5f) {
            GLES30.glDepthMask(true);
        }
        // Every binding is undone after the draw, so no texture or VAO is left bound between
        // draws.
        if (applyDeformation) {
            GLES30.glActiveTexture(
                    GLES30.GL_TEXTURE0 + DEFORMATION_TEXTURE_UNIT);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Both values are clamped to 0..1, and a direction other than -1 or 1 keeps the previous one.
     * setTurn(1.3, -0.2, 0) gives progress 1 and grab 0, with the direction unchanged.
     */
    void setTurn(float newProgress, float grabRatio, int direction) {
        this.progress = Math.max(0f, Math.min(1f, newProgress));
        this.grabY = Math.max(0f, Math.min(1f, grabRatio));
        if (direction == -1 || direction == 1) {
            turnMeshDirection = direction;
        }
    }

    /**
     * True only when the renderer is ready and the warmed window matches this page and the current
     * layout.
     */
    boolean isTextureWindowReady(int page) {
        return ready
                && page == canonicalPage
                && residentWindowPage == page
                && residentWindowSpread == spread
                && idlePlan != null;
    }

    boolean beginTurn(int start, int direction, int pageStep) {
        // Refuses while a turn is already in flight, or before the window is warm for the start
        // page.
        if (!isTextureWindowReady(start) || activeTurnPlan != null) {
            return false;
        }
        NativePageRenderPlan plan;
        // A plan that cannot be built is reported as false instead of being thrown. The mesh
        // direction then comes from the plan, not from the caller.
        try {
            plan = NativePageRenderPlan.turn(
                    start,
                    direction,
                    pageStep,
                    NativeMushafReaderPolicy.PAGE_COUNT,
                    spread,
                    bindingRtl);
        } catch (IllegalArgumentException | IllegalStateException error) {
            return false;
        }
        activeTurnPlan = plan;
        turnMeshDirection = plan.meshDirection;
        progress = 0;
        return true;
    }

    /**
     * An out-of-range page throws before any state changes. The turn, idle plan and window are
     * dropped so that the next warm rebuilds them, and the direction returns to the binding
     * default.
     */
    private void setCanonicalPage(int page) {
        if (page < 1 || page > NativeMushafReaderPolicy.PAGE_COUNT) {
            throw new IllegalArgumentException("canonical page out of range");
        }
        canonicalPage = page;
        activeTurnPlan = null;
        idlePlan = null;
        residentWindowPage = -1;
        turnMeshDirection = bindingRtl ? -1 : 1;
        progress = 0;
    }

    void applyCanonicalPageAndWarm(int page) {
        setCanonicalPage(page);
        warmCanonicalWindowAfterStateChange();
    }

    /**
     * Does nothing before the renderer is ready. Each page texture the window needs is warmed, and
     * the cache is checked to hold all of them. idlePlan and the window fields are written only
     * after that check, with residentWindowPage last.
     */
    void warmCanonicalWindow() {
        if (!ready) {
            return;
        }
        NativePageRenderPlan plan = NativePageRenderPlan.idle(
                canonicalPage,
                NativeMushafReaderPolicy.PAGE_COUNT,
                spread,
                bindingRtl);
        int[] required = NativePageRenderPlan.residentWindow(
                canonicalPage,
                NativeMushafReaderPolicy.PAGE_COUNT,
                spread,
                bindingRtl);
        textureCache.warm(required);
        if (!textureCache.containsAll(required)) {
            throw new IllegalStateException(
                    "GPU texture window failed exact readback");
        }
        idlePlan = plan;
        residentWindowSpread = spread;
        residentWindowPage = canonicalPage;
    }

    /**
     * Turns any warm failure into failGpu instead of letting it reach the caller.
     */
    void warmCanonicalWindowAfterStateChange() {
        try {
            warmCanonicalWindow();
        } catch (RuntimeException error) {
            failGpu("GPU_TEXTURE_WINDOW_FAILED", error);
        }
    }

    /**
     * A token of 0 or below throws. Without a turn, or when not ready, returns false. Otherwise
     * progress jumps to 1, so the next frame is the final one and creates its fence.
     */
    boolean requestFinalTurnPresentation(long token) {
        if (token <= 0) {
            throw new IllegalArgumentException("presentation token must be positive");
        }
        if (activeTurnPlan == null || !ready) {
            return false;
        }
        progress = 1f;
        requestedPresentationToken = token;
        return true;
    }

    /**
     * Withdraws the token; a fence made for it is deleted at the next poll.
     */
    void clearTurnPresentation() {
        requestedPresentationToken = 0;
    }

    /**
     * Ends the turn, so the next frame draws the idle plan with the default direction.
     */
    void clearTurn() {
        activeTurnPlan = null;
        requestedPresentationToken = 0;
        progress = 0;
        turnMeshDirection = bindingRtl ? -1 : 1;
    }

    /**
     * Clamped to 1..2.6, so 3 becomes 2.6 and 0.5 becomes 1.
     */
    void setZoom(float newZoom) {
        zoom = Math.max(1f, Math.min(2.6f, newZoom));
    }

    float getZoom() {
        return zoom;
    }

    boolean isSpread() {
        return spread;
    }

    boolean isReady() {
        return ready;
    }

    /**
     * A null layout becomes "AUTO", and spread is worked out from the current surface size. Until
     * the window is warmed again, onDrawFrame finds residentWindowPage at -1 and reports
     * GPU_TEXTURE_WINDOW_NOT_READY.
     */
    void setRequestedLayout(String layout) {
        requestedLayout = layout == null ? "AUTO" : layout;
        spread = "SPREAD".equals(requestedLayout)
                || ("AUTO".equals(requestedLayout) && width > height);
        residentWindowPage = -1;
        idlePlan = null;
    }

    private void failGpu(String reason, RuntimeException error) {
        // Once not ready, further reports without an exception are dropped, so repeated per-frame
        // checks report only once. A report with an exception always logs and notifies.
        if (!ready && error == null) {
            return;
        }
        ready = false;
        activeTurnPlan = null;
        idlePlan = null;
        residentWindowPage = -1;
        deletePresentationFence();
        if (error == null) {
            Log.e(TAG, reason);
        } else {
            Log.e(TAG, reason, error);
        }
        if (listener != null) {
            listener.onGpuError(reason);
        }
    }

    /**
     * The shaders are deleted after linking either way, since the program keeps what it needs. On
     * link failure the program is deleted and the exception carries the info log.
     */
    private static int linkProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        int handle = GLES30.glCreateProgram();
        GLES30.glAttachShader(handle, vertex);
        GLES30.glAttachShader(handle, fragment);
        GLES30.glLinkProgram(handle);
        int[] status = new int[1];
        GLES30.glGetProgramiv(handle, GLES30.GL_LINK_STATUS, status, 0);
        String log = GLES30.glGetProgramInfoLog(handle);
        GLES30.glDeleteShader(vertex);
        GLES30.glDeleteShader(fragment);
        if (status[0] == 0) {
            GLES30.glDeleteProgram(handle);
            throw new IllegalStateException("program link failed: " + log);
        }
        return handle;
    }

    /**
     * On a compile failure the shader is deleted, and its info log goes into the exception.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new IllegalStateException("shader compile failed: " + log);
        }
        return shader;
    }

}
