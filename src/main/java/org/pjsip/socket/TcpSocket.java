/*
 * Opens a TCP connection and exchanges RTP packets, each framed by a 4-byte prefix: the marker
 * 0x24, a zero byte, and a big-endian 16-bit payload length. A receive thread reads socket bytes
 * into a direct cache buffer and splits them into frames. Each frame passes a frame-dropping state
 * machine, and kept frames are re-framed into the shared QueueArray. A second thread drains that
 * queue, prefix first and then payload, and hands each packet to the callback with socketNum.
 * Outgoing packets are framed the same way in sendPacket, and both threads stop through exit flags
 * set by destroy.
 */
package org.pjsip.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.pjsip.decode.VideoDecodeFactory;

import velvirio.cn.sc_base.log.SCLog;

public class TcpSocket implements ISCSocket {
    private static final String TAG = "TcpSocket";


    private static int BUFFER_SIZE = 4096000;
    InetAddress inetAddress;
    InputStream inputStream = null;
    /**
     * Shared by both threads: the receive thread enqueues a prefix plus payload per kept packet,
     * and the decode thread dequeues them in the same order.
     */
    QueueArray bufferDatas = new QueueArray(BUFFER_SIZE,TAG);
    OutputStream outputStream;
    Socket tcpSocket;
    int sPort;
    /**
     * Counts accepted frames, one per new RTP timestamp that is not SPS/PPS, and is compared with
     * FRAME_CONTAINER in isDropPacket; it is reset to 0 whenever the queue is cleared.
     */
    private volatile int frameCount = 0;
    /**
     * Reused by every sendPacket call: four prefix bytes followed by up to 1600 payload bytes.
     */
    private volatile byte[] packetOut = new byte[1604];
    /**
     * Payload length taken from a prefix whose payload has not been dequeued yet; 0 means the next
     * dequeue must read a prefix. It is kept across loop passes so a waiting payload does not
     * cause the prefix to be read again.
     */
    private int rtpPacketLength = 0;
    private ISocketCallback callback;
    private String callId = null;
    Thread handlersendTh;
    Thread handlerPackTh;
    private static final int FRAME_CONTAINER = 40;

    boolean exitSendToDecodeTh = false;
    boolean exitRecvTh = false;
    /**
     * Set by the decode thread on a bad marker or by the receive thread on an exception; while
     * true, the receive loop discards reads until one starts with 0x24.
     */
    boolean error = false;
    private long lastReceivedTimestamp = 0;
    /**
     * State of the drop machine in isDropPacket, from 0 (passing) through 4; see that method for
     * the transitions.
     */
    private int lossFlag = 0;
    private long lastSendPacketTime = 0;

    private static final int VIDEO_RTP_LEN_LIMIT = 2000;
    private static final int TCP_BUFFER_PREFIX_LEN = 4;

    private int socketNum = 0;
    /**
     * Flipped at creation so position and limit are both 0, which lets the first compact treat it
     * as empty. It holds unparsed bytes between reads: at most a 4-byte header plus 1999 payload
     * bytes are carried over, and 2003 + 1500 new bytes still fit in 5000.
     */
    private ByteBuffer cacheBuffer = (ByteBuffer) ((Buffer) ByteBuffer.allocateDirect(5000)).flip();


    /**
     * Connects, sizes the socket buffers, optionally sends the call id, then starts the receive
     * and decode threads; any exception is only logged, so the object is returned either way.
     */
    public TcpSocket(String host, int port, String srcId) {
        super();
        try {
            if (bufferDatas != null) {
                bufferDatas.clearQueue();
            }
            this.sPort = port;
            inetAddress = InetAddress.getByName(host);
            tcpSocket = new Socket(inetAddress, port);
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tcpSocket.setSendBufferSize(256 * 1024);
            tcpSocket.setReceiveBufferSize(256 * 1024);
            tcpSocket.setTcpNoDelay(true);
            outputStream = tcpSocket.getOutputStream();
            inputStream = tcpSocket.getInputStream();

            if(srcId!=null){
                callId = srcId;
                sendPreCallId();
            }

            // The flags are reset before the threads start because both loops test them on their
            // first pass.
            exitSendToDecodeTh = false;
            exitRecvTh = false;
            frameCount = 0;
            prepareRecvDatas();
            preparePushTh();
        } catch (Exception e) {
            Log.d(TAG, "error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Latched true by the first SPS/PPS packet and reset in destroyRec; until it is set, each
     * received packet clears the queue instead of filling it.
     */
    boolean pushToQueue = false;

    /**
     * Same setup as the other constructor, but stores socketNum, which is passed back in every
     * callback.
     */
    public TcpSocket(String host, int port, String srcId, int socketNum) {
        super();
        try {
            if (bufferDatas != null) {
                bufferDatas.clearQueue();
            }
            this.socketNum = socketNum;
            this.sPort = port;
            inetAddress = InetAddress.getByName(host);
            tcpSocket = new Socket(inetAddress, port);
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tcpSocket.setSendBufferSize(256 * 1024);
            tcpSocket.setReceiveBufferSize(256 * 1024);
            tcpSocket.setTcpNoDelay(true);
            outputStream = tcpSocket.getOutputStream();
            inputStream = tcpSocket.getInputStream();

            if(srcId!=null){
                callId = srcId;
                sendPreCallId();
            }

            exitSendToDecodeTh = false;
            exitRecvTh = false;
            frameCount = 0;
            prepareRecvDatas();
            preparePushTh();
        } catch (Exception e) {
            SCLog.e(TAG, "TcpSocket init error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setCallback(ISocketCallback callback) {
        this.callback = callback;
    }

    @Override
    public long getLastSendPacketTime() {
        return lastSendPacketTime;
    }

    /**
     * Two-phase loop: it dequeues a 4-byte prefix and parses the length, then waits until that
     * many bytes are queued before dequeuing and delivering the payload.
     */
    private void loopBuffer2Decoder() {
        while (!exitSendToDecodeTh) {
            try {
                if (rtpPacketLength == 0) {
                    byte[] data = bufferDatas.dequeue(TCP_BUFFER_PREFIX_LEN);
                    if (data == null) {
                        Thread.sleep(1);
                        continue;
                    }
                    // A wrong marker means the queue is out of step, so everything is cleared,
                    // error asks the receive loop to resync, and the callback drops the current
                    // picture.
                    if ((data[0]&0xFF)!=0x24) {
                        error=true;
                        for (int i = 0; i < TCP_BUFFER_PREFIX_LEN; i++) {
                            Log.e(TAG, "error " + i + "  ;"+ Integer.toHexString(data[i]&0xFF));
                        }
                        rtpPacketLength = 0;
                        bufferDatas.clearQueue();
                        frameCount = 0;
                        if (callback != null) {
                            callback.dropCurrentPic(socketNum);
                        }
                        Log.e(TAG," drop pic 2");
                        Thread.sleep(2);
                        continue;
                    }
                    // Bytes 2 and 3 form a big-endian length, e.g. 0x05 0xDC gives 5*256 + 220 =
                    // 1500.
                    rtpPacketLength = (data[2]&0xFF) << 8;
                    rtpPacketLength += data[3]&0xFF;
                }
                if (rtpPacketLength > bufferDatas.getValidSize()) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] rdata = bufferDatas.dequeue(rtpPacketLength);
                int currentSendLength = rtpPacketLength;
                // Cleared before delivery so the next pass reads a prefix even if the callback
                // throws.
                rtpPacketLength = 0;
                debugLog("Packet Decode Thread rtp{" +
                        "seq:" + RtpPacket.getSeqFromRtpData(0, rdata) +
                        " time:" + RtpPacket.getTimestampFromRtpData(0, rdata) +
                        " ssrc:" + RtpPacket.getSSRCFromRtpData(0, rdata) +
                        "}"
                );
                if (callback != null) {
                    callback.onReceivedData(socketNum,rdata,currentSendLength);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG," error push "+e.getMessage());
            }
        }
    }

    private void preparePushTh() {
        handlersendTh = new Thread(new Runnable() {
            @Override
            public void run() {
                loopBuffer2Decoder();
            }
        });
        handlersendTh.start();
    }

    /**
     * Tccp rtp 的payload 的头，检查当前seq是不是 sps-pps
     */
    public static boolean isSPSPPSFrame(int offset, byte[] data) {
        return VideoDecodeFactory.rtpPayloadIsSpsPpsFrame(offset, data);
    }

    /**
     * True for an IDR or an SPS/PPS payload; the non-short-circuit | evaluates both checks.
     */
    public boolean isStartFrame(int offset, byte[] data) {
        return VideoDecodeFactory.rtpPayloadIsIdrFrame(offset, data) |   VideoDecodeFactory.rtpPayloadIsSpsPpsFrame(offset, data);
    }

    /**
     * Reads up to 1500 bytes at a time; a null socket or stream, as left by a failed send, makes
     * it idle rather than exit.
     */
    private  void loop2RecvData() {
        byte[] buff = new byte[1500];
        while (!exitRecvTh) {
            try {
                if (tcpSocket == null || inputStream == null) {
                    Thread.sleep(5);
                    continue;
                }
                int rnum = -1;
                // The chunk that starts with 0x24 leaves error false and falls through to be
                // buffered like a normal read.
                if (error) {
                    // 出错后一直读，直到读到以0x24开头的数据
                    while (error && inputStream != null) {
                        rnum = inputStream.read(buff);
                        if (rnum > 0 && buff[0] == 0x24) {
                            error = false;
                            break;
                        }
                        if (rnum < 0) {
                            break;
                        }
                    }
                } else {
                    rnum = inputStream.read(buff);
                }
                // End of stream ends this thread; nothing in this class starts it again.
                if (rnum < 0) {
                    break;
                }
                if (rnum > 0) {
                    handleRecvData2Buffer(buff,rnum);
                }
            } catch (Exception e) {
                error = true;
                Log.e(TAG, " error recv "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void prepareRecvDatas() {
        handlerPackTh = new Thread(new Runnable() {
            @Override
            public void run() {
                loop2RecvData();
            }
        });
        handlerPackTh.start();
    }

    /**
     * 处理在buff中的数据包，push到队列中
     */
    private void handleRecvData2Buffer(byte[] buff,int rnum) {
        // compact moves carried-over bytes to the front, flip switches back to reading, and mark
        // records the start of the next unparsed frame so a partial frame can be rewound.
        cacheBuffer.compact();
        cacheBuffer.put(buff, 0, rnum);
        ((Buffer) cacheBuffer).flip();
        ((Buffer) cacheBuffer).mark();

        byte[] tcpHeader = new byte[TCP_BUFFER_PREFIX_LEN];
        // Sized above VIDEO_RTP_LEN_LIMIT, so any accepted payload fits.
        byte[] rdata = new byte[3000];

        // At least one byte past the header is needed to parse; four or fewer bytes stay cached
        // for the next read.
        while (cacheBuffer.remaining() > TCP_BUFFER_PREFIX_LEN) {
            cacheBuffer.get(tcpHeader, 0, TCP_BUFFER_PREFIX_LEN);
            if (!isTcpPayloadStart(tcpHeader, 0)) {
                // 如果不是以0x24开头的，那么就需要放弃缓存中的数据
                ((Buffer) cacheBuffer).position(cacheBuffer.limit());
                return;
            }
            int rtpLen = getRealPayloadLen(tcpHeader, 2);
            if (rtpLen > VIDEO_RTP_LEN_LIMIT) {
                // 如果报文很长，那么需要弃用缓存。
                Log.e(TAG, "rtpLen:" + rtpLen);
                ((Buffer) cacheBuffer).position(cacheBuffer.limit());
                return;
            }
            if (rtpLen > cacheBuffer.remaining()) {
                //  收到的数据不全，下次继续读
                ((Buffer) cacheBuffer).reset();
                return;
            }
            cacheBuffer.get(rdata, 0, rtpLen);

            debugLog("Packet Receive Thread rtp{" +
                    "seq:" + RtpPacket.getSeqFromRtpData(0, rdata) +
                    " time:" + RtpPacket.getTimestampFromRtpData(0, rdata) +
                    " ssrc:" + RtpPacket.getSSRCFromRtpData(0, rdata) +
                    " len:" + rtpLen +
                    "}"
            );
            if(!isDropPacket(rdata)){
                if (!pushToQueue && isSPSPPSFrame(0, rdata)) {
                    pushToQueue = true;
                    Log.e(TAG, "pushToQueue");
                }
                if (!pushToQueue) {
                    frameCount = 0;
                    bufferDatas.clearQueue();
                } else {
                    // The prefix is rebuilt rather than copied, so byte 1 is always written as 0
                    // in the queue.
                    tcpHeader[0] = 0x24;
                    tcpHeader[1] = 0;
                    tcpHeader[2] = (byte) (rtpLen >> 8);
                    tcpHeader[3] = (byte) (rtpLen);
                    bufferDatas.enqueue(tcpHeader, TCP_BUFFER_PREFIX_LEN);
                    bufferDatas.enqueue(rdata, rtpLen);
                }
            }
            ((Buffer) cacheBuffer).mark();
        }
    }

    /**
     * Lowers frameCount by one but never below zero; a lower count lets isDropPacket leave state 4
     * and stop dropping.
     */
    public void minusFrameCount() {
        if (frameCount <= 0) {
            return;
        }
        frameCount -= 1;
    }

    /**
     * State machine. In state 0, packets pass until frameCount reaches 40, which moves it to 1.
     * The next timestamp moves 1 to 2, where packets pass until a start-frame packet moves it to
     * 3. In state 3, packets are dropped until a new timestamp moves it to 4. State 4 drops
     * non-start packets; a start packet goes back to 3 if frameCount exceeds 40, otherwise to 0
     * and is kept.
     */
    private boolean isDropPacket(byte[] frame) {
        long timestamp = RtpPacket.getTimestampFromRtpData(0, frame);
        boolean maybeFrame = false;
        if (timestamp != lastReceivedTimestamp) {
            lastReceivedTimestamp = timestamp;
            // Only the first packet of a new timestamp can count, so frameCount counts frames
            // rather than packets, and SPS/PPS packets never count.
            maybeFrame = !isSPSPPSFrame(0, frame);
            if (lossFlag == 1) {
                lossFlag = 2;
            }
            if (lossFlag == 3) {
                lossFlag = 4;
            }
        }
        if (frameCount >= FRAME_CONTAINER && lossFlag == 0) {
            lossFlag = 1;
        }
        if (lossFlag == 1 || lossFlag == 0) {
            if (maybeFrame) {
                frameCount++;
            }
            debugLog("isDropPacket false lossFlag:" + lossFlag+" frameCount:"+frameCount);
            return false;
        } else if (lossFlag == 2) {
            // 丢但未丢完 1->2
            if (isStartFrame(0, frame)) {
                lossFlag = 3;
                debugLog("isDropPacket true 2->3 lossFlag:" + lossFlag+" frameCount:"+frameCount);
                return true;
            }
            if (maybeFrame) {
                frameCount++;
            }
            debugLog("isDropPacket false notStartFrame lossFlag:" + lossFlag+" frameCount:"+frameCount);
            return false;
        } else if (lossFlag == 3) {
            // 丢未丢完
            debugLog("isDropPacket true lossFlag:" + lossFlag+" frameCount:"+frameCount);
            return true;
        } else if (lossFlag == 4) {
            // 刚丢完 3->4
            if (!isStartFrame(0, frame)) {
                // 不是关键帧
                debugLog("isDropPacket true notStartFrame lossFlag:" + lossFlag+" frameCount:"+frameCount);
                return true;
            }
            // frameCount does not grow while dropping, so leaving state 3 depends on
            // minusFrameCount or a reset lowering it to 40 or below.
            if (frameCount > FRAME_CONTAINER) {
                // 要丢的 > FRAME_CONTAINER->3
                lossFlag = 3;
                debugLog("isDropPacket true 4->3 lossFlag:" + lossFlag+" frameCount:"+frameCount);
                return true;
            }else {
                // 要丢的 < FRAME_CONTAINER->0
                lossFlag = 0;
            }
        }
        if (maybeFrame) {
            frameCount++;
        }
        debugLog("isDropPacket false end lossFlag:" + lossFlag+" frameCount:"+frameCount);
        return false;
    }

    @Override
    public void sendPreCallId() {
        if (tcpSocket != null && outputStream != null) {
            // 发送 callid 的报文
            try {
                byte[] src = callId.getBytes(StandardCharsets.UTF_8);
                byte[] callBytes = new byte[src.length + 1 + TCP_BUFFER_PREFIX_LEN];
                callBytes[0] = -11;
                callBytes[1] = 0 & 0xFF;
                callBytes[2] = (byte) ((src.length + 1) >> 8);
                callBytes[3] = (byte) (src.length + 1);
                System.arraycopy(src, 0, callBytes, TCP_BUFFER_PREFIX_LEN, src.length);
                callBytes[callBytes.length - 1] = 0;
                outputStream.write(callBytes, 0, callBytes.length);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendPacket(byte[] rdata, int currentSendLength) {
        boolean isSuccess = true;
        if (tcpSocket != null && outputStream != null) {
            try {
                packetOut[0] = 0x24;
                packetOut[1] = 0;
                packetOut[2] = (byte) (currentSendLength >> 8);
                packetOut[3] = (byte) (currentSendLength);
                System.arraycopy(rdata, 0, packetOut, TCP_BUFFER_PREFIX_LEN, currentSendLength);
                outputStream.write(packetOut, 0, currentSendLength + TCP_BUFFER_PREFIX_LEN);
                // Updated only after a write that did not throw.
                lastSendPacketTime = System.currentTimeMillis();
                Log.d(TAG, "TCP socket send packet length=" + currentSendLength);
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
                SCLog.e(TAG, "TCP socket send packet error!");
            }
            if (!isSuccess) {
                try {
                    outputStream.close();
                    inputStream.close();
                    tcpSocket.close();
                    outputStream = null;
                    tcpSocket = null;
                    inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void destroy() {
        callback = null;
        destroyRec();
        destroySend();
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signals the decode thread and waits at most 50 ms for it, then flushes and closes the output
     * stream.
     */
    public void destroySend() {
        try {
            callId = null;
            if(handlersendTh!=null){
                exitSendToDecodeTh = true;
                try {
                    handlersendTh.join(50);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (tcpSocket != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The input stream is closed before the exit flag is set, so a blocked read in the receive
     * thread can return or throw before the 50 ms join.
     */
    public void destroyRec(){
        try {
            callId = null;
            pushToQueue = false;
            if (tcpSocket != null) {
                inputStream.close();
                inputStream = null;
            }
            if(handlerPackTh!=null){
                exitRecvTh = true;
                try {
                    handlerPackTh.join(50);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // 接受端还未退出前清空缓存，使解码可以退出
                bufferDatas.clearQueue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isTcpPayloadStart(byte[] data, int offset) {
        // Masking with 0xFF compares the unsigned byte value with 0x24.
        return (data[offset]&0xFF) == 0x24;
    }

    /**
     * Reads a big-endian unsigned 16-bit length, 0 to 65535, from data[offset] and data[offset +
     * 1].
     */
    public static int getRealPayloadLen(byte[] data, int offset) {
        int rtpLen = (data[offset]&0xFF) << 8;
        rtpLen |= (data[offset + 1]&0xFF);
        return rtpLen;
    }

    /**
     * Debug-level output prefixed with a fixed tag; both threads call it once per packet.
     */
    private void debugLog( String string){
        Log.d(TAG,"[TcpSocket Decoder] "+string);
    }
}
