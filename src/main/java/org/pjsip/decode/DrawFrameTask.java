/*
 * Renders raw video frames onto a TextureView from an AsyncTask worker thread. Producers call put,
 * which copies each frame into a FrameNode taken from a pool of spare nodes, or into a new one,
 * and queues it on a bounded queue; frames are dropped when that queue is full. The worker in
 * doInBackground takes nodes in order, keeps draws at least 25 ms apart, converts NV21 data to a
 * Bitmap through JPEG, draws it flipped and scaled, then returns the node to the pool. start
 * launches the worker; stop queues an end marker, and destroy also clears both queues.
 */
package org.pjsip.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DrawFrameTask extends AsyncTask<Void, Integer, Integer> {
    private final static String TAG = DrawFrameTask.class.getCanonicalName();

    /**
     * Frames waiting to be drawn, with capacity queueSize, so put drops frames rather than letting
     * the backlog grow.
     */
    private LinkedBlockingQueue<FrameNode> frameQueue;
    /**
     * Pool of already drawn nodes whose byte arrays put reuses; it has one slot more than
     * frameQueue.
     */
    private LinkedBlockingQueue<FrameNode> freeFrameQueue;

    /**
     * Wall-clock time of the last draw in milliseconds; 0 means nothing has been drawn yet, so the
     * first frame is not paced.
     */
    private AtomicLong lastDrawTime = new AtomicLong(0L);

    /**
     * Held softly: once the garbage collector clears it, get returns null and the worker skips
     * drawing but still recycles nodes.
     */
    private SoftReference<TextureView> textureViewSoftReference;

    /**
     * Written on the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean quit = false;

    public DrawFrameTask(TextureView textureView, int queueSize) {
        this.frameQueue = new LinkedBlockingQueue<FrameNode>(queueSize);
        this.freeFrameQueue = new LinkedBlockingQueue<FrameNode>(queueSize + 1);
        this.textureViewSoftReference = new SoftReference<TextureView>(textureView);
    }

    public void setTextureView(TextureView textureView) {
        this.textureViewSoftReference = new SoftReference<TextureView>(textureView);
    }

    /**
     * Copies the frame, so the caller may reuse frameData as soon as this returns. Returns false
     * when the queue has no room or the 5 ms offer times out, and that frame is not drawn.
     */
    public boolean put(byte[] frameData, int frameWidth, int frameHeight) {
        if (frameQueue.remainingCapacity() > 0) {
            FrameNode frameNode = getFreeFrameNode();
            if (frameNode == null) {
                frameNode = new FrameNode(frameData, frameWidth, frameHeight);
            } else {
                // A recycled node keeps its array when the length matches and has its flag reset
                // to data.
                frameNode.put(frameData, frameWidth, frameHeight);
            }
            try {
                return frameQueue.offer(frameNode, 5, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
            return false;
        }
        return false;
    }

    /**
     * Non-blocking; null when the pool is empty, in which case put allocates a new node.
     */
    private FrameNode getFreeFrameNode() {
        return freeFrameQueue.poll();
    }

    /**
     * Waits at most 10 ms; if the pool is still full, the node is not kept.
     */
    private void addFreeFrameNode(FrameNode frameNode) {
        try {
            freeFrameQueue.offer(frameNode, 10, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    public int getQueueSize() {
        return this.frameQueue.size();
    }

    /**
     * AsyncTask.execute may run only once per instance, so a task that has already started cannot
     * be started again; a new DrawFrameTask is needed.
     */
    public void start() {
        this.quit = false;
        this.execute();
    }

    /**
     * The end marker wakes the worker if it is blocked in take(); when the queue is full, queued
     * frames are dropped to make room, since frames are not drawn once quit is set.
     */
    public void stop() {
        this.quit = true;
        FrameNode frameNode = new FrameNode(FrameNode.FLAG_END);
        try {
            while (!this.frameQueue.offer(frameNode, 10, TimeUnit.MILLISECONDS)) {
                this.frameQueue.poll();
            }
        } catch (InterruptedException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Also true before start is called, since quit starts out false.
     */
    public boolean isRunning() {
        return !this.quit;
    }

    /**
     * Blocks the caller for about 100 ms after stop, giving the worker time to take the end marker
     * before both queues are emptied and the view reference is dropped.
     */
    public void destroy() {
        stop();
        try {
            Thread.sleep(100);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        this.frameQueue.clear();
        this.freeFrameQueue.clear();
        this.textureViewSoftReference = null;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            TextureView textureView;
            FrameNode frameNode;
            Bitmap bitmap;
            long currentTime;
            long tmpLastDrawTime;
            while (true) {
                try {
                    // Blocks until a node arrives; the end marker queued by stop ends the task.
                    frameNode = frameQueue.take();
                    if (frameNode.getFlag() == FrameNode.FLAG_END) return null;
                } catch (InterruptedException e) {
                    // An interrupt ends the task only after stop; otherwise the worker goes back
                    // to waiting.
                    if (quit) return null;
                    continue;
                }
                // A data frame taken after stop is discarded rather than drawn.
                if (quit) return null;

                // Keep at least 25 ms between two drawn frames
                currentTime = System.currentTimeMillis();
                tmpLastDrawTime = lastDrawTime.get();
                // Example: last draw at 1000 ms and now 1010 ms gives an interval of 10, so the
                // worker sleeps 15 ms; an interval of 25 or more draws at once.
                if (tmpLastDrawTime != 0) {
                    long intervalTime = currentTime - tmpLastDrawTime;
                    if (intervalTime < 25) {
                        try {
                            Thread.sleep(25 - intervalTime);
                        } catch (InterruptedException ex) {
                            Log.e(TAG, Log.getStackTraceString(ex));
                        }
                    }
                }
                lastDrawTime.set(currentTime);

                try {
                    textureView = textureViewSoftReference.get();
                    if (textureView != null) {
                        // The data is always decoded as NV21 here, so put must be given YUV frames
                        // matching the stated width and height.
                        bitmap = decodeFrame2Bitmap(frameNode.getBuffer(), frameNode.getWidth(), frameNode.getHeight(), true);
                        drawBitmap2Texture(textureView, bitmap);
                        // A new Bitmap is decoded for every frame, so each one is recycled right
                        // after it is posted.
                        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                } finally {
                    // Runs after a draw, a failure, or a cleared view, so each node taken here
                    // goes back to the pool.
                    addFreeFrameNode(frameNode);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Use Canvas draw a bitmap on the TextureView, flipped vertically and scaled to the view size.
     */
    private void drawBitmap2Texture(TextureView textureView, Bitmap bitmap) {
        // Does nothing until the view's surface is available; frames taken in the meantime are
        // lost.
        if (textureView == null || !textureView.isAvailable() || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Example: a 1280x720 view and a 640x360 bitmap give xScale 2 and yScale 2; unequal ratios
        // stretch the image.
        float xScale = (float) textureView.getWidth() / bitmap.getWidth();
        float yScale = (float) textureView.getHeight() / bitmap.getHeight();
        Matrix matrix;
        Canvas canvas = null;
        try {
            canvas = textureView.lockCanvas();
            matrix = new Matrix();
            // Flip first and move the flipped image back below the origin, then scale to the view.
            matrix.postScale(1, -1);
            // With height 360, source row y maps to -y and then to 360 - y, so row 0 lands at 360
            // and row 360 at 0; yScale 2 then puts them at 720 and 0.
            matrix.postTranslate(0, bitmap.getHeight());
            matrix.postScale(xScale, yScale);
            canvas.drawBitmap(bitmap, matrix, null);
        } finally {
            // Unlocks only when lockCanvas returned a canvas; posting the canvas is what shows the
            // frame.
            if (canvas != null) {
                try {
                    textureView.unlockCanvasAndPost(canvas);
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            }
        }
    }

    /**
     * Decode YUV to BItmap.
     * @param yuv true: YUV data
     *            false: ARGB_8888 data
     */
    private Bitmap decodeFrame2Bitmap(byte[] frameData, int frameWidth, int frameHeight, boolean yuv) {
        Bitmap bmp;
        if (yuv) {
            // NV21 needs width*height*3/2 bytes, e.g. 460800 for 640x480; with null strides
            // YuvImage derives them from the width.
            YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, frameWidth, frameHeight, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // BitmapFactory decodes compressed images, not NV21, so the frame goes through JPEG at
            // quality 50, which loses detail.
            yuvImage.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 50, bos);

            byte[] jpegData = bos.toByteArray();

            // bos.size() equals jpegData.length here; if decodeByteArray returns null,
            // drawBitmap2Texture draws nothing.
            bmp = BitmapFactory.decodeByteArray(jpegData, 0, bos.size());
        } else {
            // Expects 4 bytes per pixel, e.g. 1228800 for 640x480; copyPixelsFromBuffer throws if
            // the array is shorter.
            bmp = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer byteBuffer = ByteBuffer.wrap(frameData);
            bmp.copyPixelsFromBuffer(byteBuffer);
        }
        return bmp;
    }

    /**
     * Holds one copied frame with its size, or is an end marker when flag is FLAG_END; flag 0
     * marks data.
     */
    public static class FrameNode {
        /**
         * Private, yet the outer class reads it, which Java allows within one top-level class.
         */
        private static final int FLAG_END = -1;

        private byte[] buffer;
        private int flag = 0;
        private int width, height;

        FrameNode(int flag) {
            this.flag = flag;
        }

        FrameNode(byte[] buffer, int offset, int length, int width, int height) {
            // Always a fresh copy of the given range, so later writes to the caller's array do not
            // reach the queued frame.
            this.buffer = new byte[length];
            System.arraycopy(buffer, offset, this.buffer, 0, length);

            this.width = width;
            this.height = height;
        }

        FrameNode(byte[] buffer, int width, int height) {
            this(buffer, 0, buffer.length, width, height);
        }

        public void put(byte[] buffer, int offset, int length, int width, int height) {
            // Reallocates only when the length changes, so frames of a steady size reuse one
            // array.
            if (this.buffer == null || this.buffer.length != length) this.buffer = new byte[length];
            System.arraycopy(buffer, offset, this.buffer, 0, length);

            this.width = width;
            this.height = height;

            // Clears any earlier flag so that a reused node counts as a data frame.
            this.flag = 0;
        }

        public void put(byte[] buffer, int width, int height) {
            put(buffer, 0, buffer.length, width, height);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }
}
