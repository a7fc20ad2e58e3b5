// Stands in for the device's EGL driver (javax.microedition.khronos.egl.EGLContext and the EGL that
// getEGL() gives), which cannot load on the JVM under Robolectric. Its EGL succeeds with plain
// objects: one display that must be initialized, configs holding the attributes they were chosen
// with, contexts whose getGL() is a GL10 whose calls do nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new Driver();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class Display extends EGLDisplay {
        boolean initialized;
    }

    private static final class Config extends EGLConfig {
        final Map<Integer, Integer> attribs = new HashMap<>();
    }

    private static final class Surface extends EGLSurface {
    }

    private static final class Context extends EGLContext {
        private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "GL10";
                        default:
                            Class<?> type = method.getReturnType();
                            // Every GL10 call returns zero, false or null, so glGetString gives
                            // null where a device driver returns text.
                            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });

        @Override
        public GL getGL() {
            return gl;
        }
    }

    private static final class Driver implements EGL10 {
        private final Display display = new Display();

        private boolean ready(EGLDisplay d) {
            return d == display && display.initialized;
        }

        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
        }

        @Override
        public boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
            if (d != display) {
                return false;
            }
            display.initialized = true;
            if (majorMinor != null) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        @Override
        public boolean eglTerminate(EGLDisplay d) {
            if (d != display) {
                return false;
            }
            display.initialized = false;
            return true;
        }

        @Override
        public boolean eglChooseConfig(EGLDisplay d, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            if (!ready(d)) {
                return false;
            }
            Config config = new Config();
            for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
                config.attribs.put(attribList[i], attribList[i + 1]);
            }
            // Exactly one config is reported, holding just the requested values, whatever
            // configSize is; a real driver may report several matching configs whose sizes can
            // exceed those requested.
            numConfig[0] = 1;
            if (configs != null && configSize > 0) {
                configs[0] = config;
            }
            return true;
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            if (!ready(d) || !(config instanceof Config)) {
                return false;
            }
            // Attributes that were not requested read as 0 here, where a real config reports its
            // actual value.
            value[0] = ((Config) config).attribs.getOrDefault(attribute, 0);
            return true;
        }

        @Override
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext shareContext, int[] attribList) {
            return ready(d) && config instanceof Config ? new Context() : EGL_NO_CONTEXT;
        }

        @Override
        public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
            return ready(d) && context instanceof Context;
        }

        @Override
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object nativeWindow, int[] attribList) {
            return ready(d) && config instanceof Config && nativeWindow != null ? new Surface() : EGL_NO_SURFACE;
        }

        @Override
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
            return ready(d) && surface instanceof Surface;
        }

        @Override
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
            return ready(d) && (context == EGL_NO_CONTEXT || context instanceof Context);
        }

        @Override
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
            return ready(d) && surface instanceof Surface;
        }
    }
}
