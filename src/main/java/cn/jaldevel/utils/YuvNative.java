/*
 * Wraps a native object from the sc_yuv_native library, which is loaded when the class
 * initializes. Rotate allocates that object on construction and keeps its handle in _self. Each
 * setter passes its value to the native side first and then mirrors it in a field for the getters,
 * and process hands both buffers over and returns the native result. After destroy frees the
 * handle, every setter and process throw IllegalStateException; initialize is private, so the
 * object cannot be revived.
 */
package cn.jaldevel.utils;

public final class YuvNative {

    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    public static class Rotate {

        /**
         * Native handle, where 0 means none is held, either before allocation or after destroy.
         */
        private long _self = 0;
        private int width;
        private int height;
        private int degree;
        private int type;

        public Rotate() {
            initialize();
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            rotate_setType(_self, type);
            // Set only after the native call returns, so the getter shows the last value the
            // native side took without throwing.
            this.type = type;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            rotate_setWidth(_self, width);
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            rotate_setHeight(_self, height);
            this.height = height;
        }

        public int getDegree() {
            return degree;
        }

        public void setDegree(int degree) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            rotate_setDegree(_self, degree);
            this.degree = degree;
        }

        public void setInputBuffer(byte[] buffer) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            // Unlike the other setters, keeps no Java copy of the value.
            rotate_setInputBuffer(_self, buffer);
        }

        public void setOutputBuffer(byte[] buffer) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            rotate_setOutputBuffer(_self, buffer);
        }

        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        private synchronized void initialize() {
            if (_self != 0) {
                return;
            }
            _self = new_rotate();
        }

        /**
         * A second call, including the one from finalize, finds 0 and returns.
         */
        public synchronized void destroy() {
            if (_self == 0) {
                return;
            }
            del_rotate(_self);
            _self = 0;
        }

        /**
         * Synchronized like destroy, so destroy cannot free the handle while this call runs.
         */
        public synchronized int process(byte[] input, byte[] output) {
            if (_self == 0)
                throw new IllegalStateException("must call initialize() first.");
            return rotate_process(_self, input, output);
        }
    }

    /**
     * The natives are static and take the handle explicitly, so each Rotate addresses its own
     * native object.
     */
    private static native long new_rotate();

    private static native void del_rotate(long self);

    private static native void rotate_setType(long self, int type);

    private static native void rotate_setWidth(long self, int width);

    private static native void rotate_setHeight(long self, int height);

    private static native void rotate_setDegree(long self, int degree);

    private static native void rotate_setInputBuffer(long self, byte[] buffer);

    private static native void rotate_setOutputBuffer(long self, byte[] buffer);

    private static native int rotate_process(long self, byte[] input,
                                             byte[] output);

    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("sc_yuv_native");
    }

}
