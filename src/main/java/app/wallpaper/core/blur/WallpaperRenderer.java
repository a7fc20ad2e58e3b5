package app.wallpaper.core.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the wallpaper with OpenGL ES 2.0: the clear image, and the blurred image over it at the
 * alpha of the blur fade. Both images are twice the screen wide; the screen shows a window half
 * their width, moved across them by the home screen offset. All methods except setPreview,
 * setOffset and isBlurred run on the GL thread.
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer {

	/**
	 * Asked for a frame whenever the picture changes; the engine renders only when dirty.
	 */
	public interface Callback {
		void requestRender();
	}

	/** Length of a blur fade in ms, as in the Canvas engine. */
	private static final long FADE_DURATION = 1000;

	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform float uOffset;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
			"  vTexCoord = vec2(aTexCoord.x * 0.5 + uOffset, aTexCoord.y);\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform float uAlpha;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  vec4 color = texture2D(uTexture, vTexCoord);\n" +
			"  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n" +
			"}\n";

	/** One full-screen quad as a triangle strip: x, y, s, t per vertex; bitmap row 0 is at t = 0. */
	private static final float[] QUAD = {
			-1f, -1f, 0f, 1f,
			1f, -1f, 1f, 1f,
			-1f, 1f, 0f, 0f,
			1f, 1f, 1f, 0f,
	};

	private final Callback callback;
	private final FloatBuffer quad;

	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int offsetHandle;
	private int alphaHandle;

	/** Images from the loader, kept so textures can be made again for a new EGL context. */
	Bitmap clearBitmap;
	Bitmap blurredBitmap;
	private boolean texturesStale;
	int clearTexture;
	int blurredTexture;

	private volatile boolean preview;
	/** Left edge of the visible window in texture coordinates, 0..0.5; starts centred. */
	volatile float textureOffset = 0.25f;

	/** The state asked for last; a fade may still be moving towards it. */
	private volatile boolean blurred;
	/** Alpha of the blurred layer in the current frame. */
	float blurAlpha;
	private float fadeFrom;
	/** Uptime at which the running fade started, or -1 when none runs. */
	private long fadeStart = -1;

	public WallpaperRenderer(Context context, Callback callback) {
		this.callback = callback;
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
	}

	/**
	 * A preview keeps the window centred whatever the offset.
	 */
	public void setPreview(boolean preview) {
		this.preview = preview;
		if (preview) {
			textureOffset = 0.25f;
		}
	}

	/**
	 * Home screen x offset, 0 (first page) to 1 (last page): moves the window from the left half
	 * of the image to its right half.
	 */
	public void setOffset(float offset) {
		if (!preview) {
			textureOffset = offset * 0.5f;
			callback.requestRender();
		}
	}

	/**
	 * Fades the blurred layer in or out over FADE_DURATION from its current alpha, or switches at
	 * once when immediate.
	 */
	public void setBlurred(boolean blurred, boolean immediate) {
		this.blurred = blurred;
		if (immediate) {
			blurAlpha = blurred ? 1f : 0f;
			fadeStart = -1;
		} else {
			fadeFrom = blurAlpha;
			fadeStart = SystemClock.uptimeMillis();
		}
		callback.requestRender();
	}

	public boolean isBlurred() {
		return blurred;
	}

	/**
	 * Takes new images; their textures are made in the next frame. Replaced images are recycled.
	 */
	public void setImages(Bitmap clear, Bitmap blurred) {
		recycleImages();
		clearBitmap = clear;
		blurredBitmap = blurred;
		texturesStale = true;
	}

	/**
	 * Frees the textures and the images.
	 */
	public void release() {
		deleteTextures();
		recycleImages();
		clearBitmap = null;
		blurredBitmap = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context has none of the old textures or program.
		clearTexture = 0;
		blurredTexture = 0;
		texturesStale = true;
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		offsetHandle = GLES20.glGetUniformLocation(program, "uOffset");
		alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (texturesStale) {
			deleteTextures();
			clearTexture = makeTexture(clearBitmap);
			blurredTexture = makeTexture(blurredBitmap);
			texturesStale = false;
		}
		stepFade();

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (clearTexture == 0) {
			return;
		}
		GLES20.glUseProgram(program);
		quad.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(positionHandle);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glUniform1f(offsetHandle, textureOffset);

		GLES20.glDisable(GLES20.GL_BLEND);
		drawLayer(clearTexture, 1f);
		if (blurredTexture != 0 && blurAlpha > 0f) {
			GLES20.glEnable(GLES20.GL_BLEND);
			drawLayer(blurredTexture, blurAlpha);
		}
	}

	/**
	 * Moves blurAlpha along the running fade, asking for the next frame until the fade ends.
	 */
	private void stepFade() {
		if (fadeStart < 0) {
			return;
		}
		float target = blurred ? 1f : 0f;
		float t = (SystemClock.uptimeMillis() - fadeStart) / (float) FADE_DURATION;
		if (t >= 1f) {
			blurAlpha = target;
			fadeStart = -1;
		} else {
			blurAlpha = fadeFrom + (target - fadeFrom) * t;
			callback.requestRender();
		}
	}

	private void drawLayer(int texture, float alpha) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1f(alphaHandle, alpha);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int makeTexture(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return 0;
		}
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return ids[0];
	}

	private void deleteTextures() {
		int[] ids = {clearTexture, blurredTexture};
		GLES20.glDeleteTextures(2, ids, 0);
		clearTexture = 0;
		blurredTexture = 0;
	}

	private void recycleImages() {
		if (clearBitmap != null) {
			clearBitmap.recycle();
		}
		if (blurredBitmap != null) {
			blurredBitmap.recycle();
		}
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
