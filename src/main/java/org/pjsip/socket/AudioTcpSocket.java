/*
 * Carries audio RTP over one TCP connection as framed packets: byte 0 is 0x24, byte 1 is 0 on
 * send, and bytes 2–3 hold the big-endian payload length. The constructor connects, may send a
 * call-id frame, then starts a receive thread and a decoder thread. The receive thread reads raw
 * chunks, rebuilds whole frames in handleRecvData2Buffer and queues them in bufferDatas. The
 * decoder thread dequeues a header and then its payload, and passes each payload to
 * SipApp.ep.onReceiveBytes. Both threads share the error flag to resynchronise after a bad header,
 * and sendPacket writes outgoing frames on the caller's thread.
 */
package org.pjsip.socket;

import android.util.Log;

import cn.jaldevel.sc_sip.app.SipApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.pjsip.pjsua2.OnTcpRtpPacketParam;

public class AudioTcpSocket implements ISCSocket{
    private static final String TAG = "AudioTcpSocket";
    /**
     * Static, so it must be set before construction for the call-id frame to be sent; destroySend
     * and destroyRec reset it to null.
     */
    public static String callId;
    InetAddress inetAddress;
    OutputStream outputStream;
    Socket tcpSocket;
    InputStream inputStream = null;
    /**
     * Hand-off queue between the two threads: the receive thread enqueues complete frames with
     * their header, and the decoder thread dequeues the header and then the payload.
     */
    QueueArray bufferDatas = new QueueArray(BUFFER_SIZE, "TcpSocket");
    Thread handlerPackTh;
    Thread handlersendTh;

    /**
     * Set by the constructor even when connecting fails, and cleared by destroy; the latest
     * construction wins.
     */
    private static AudioTcpSocket instance;

    byte [] packetCallId;
    private static int BUFFER_SIZE = 4096;
    byte [] packetRtp = new byte[1600];
    /**
     * Payload length of a header already taken from bufferDatas; non-zero means the decoder thread
     * is waiting for that many payload bytes, so it must survive loop iterations.
     */
    int rtpPacketLength = 0;

    boolean exitSendToDecodeTh = false;
    boolean exitRecvTh = false;
    /**
     * Either thread sets this when framing is lost; the receive thread then discards reads until
     * one starts with 0x24, and clears it.
     */
    boolean error = false;
    String filePath  = "";
    private long lastSendPacketTime = 0;
    /**
     * Bytes from earlier reads that did not yet form a complete frame; they are put in front of
     * the next read, and oldBufLen counts them.
     */
    private byte[] oldBuffer = new byte[5000];
    private int oldBufLen = 0;

    public AudioTcpSocket(String remoteHost,int port){
        try{
            instance = this;
            if (bufferDatas!=null) {
                bufferDatas.clearQueue();
            }
            inetAddress = InetAddress.getByName(remoteHost);
            // Blocking connect on the constructor's thread; any failure here is only logged,
            // leaving null streams so sendPacket and sendPreCallId do nothing and no threads
            // start.
            tcpSocket = new Socket(inetAddress, port);
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            tcpSocket.setSendBufferSize(262144);
            tcpSocket.setReceiveBufferSize(262144);
            // Disables Nagle so each small audio frame is sent at once instead of being batched.
            tcpSocket.setTcpNoDelay(true);
            outputStream = tcpSocket.getOutputStream();
            inputStream = tcpSocket.getInputStream();
            // The call-id frame is written before the threads start, ahead of any audio read or
            // decoded here.
            if (callId!=null){
                sendPreCallId();
            }
            // Flags are reset before the threads start, because each loop checks its flag from its
            // first iteration.
            exitSendToDecodeTh = false;
            exitRecvTh = false;
            prepareRecvDatas();
            preparePushTh();
        } catch (Exception e) {
            Log.d(TAG, "error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static AudioTcpSocket getInstance(){
        return instance;
    }

    @Override
    public long getLastSendPacketTime() {
        return lastSendPacketTime;
    }

    private void prepareRecvDatas(){
        handlerPackTh = new Thread(new Runnable() {
            @Override
            public void run() {
                loop2RecvData();
            }
        });
        handlerPackTh.start();
    }
    private void preparePushTh(){
        //发送
        handlersendTh = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pjlib accepts calls only from threads it knows, so this thread is registered
                    // before loopBuffer2Decoder calls into the endpoint; if registration throws,
                    // the loop never runs.
                    SipApp.ep.libRegisterThread(Thread.currentThread().getName() + "AudioTcpSocket");
                    loopBuffer2Decoder();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        handlersendTh.start();
    }

    /**
     * Decoder-thread loop: it reads a 4-byte header when no length is pending, checks it, then
     * waits until the whole payload is queued. Example: header 24 00 01 2C gives 0x012C = 300, so
     * the loop sleeps 2 ms at a time until 300 bytes are available, dequeues them and passes them
     * with length 300 to onReceiveBytes. Exceptions are logged and the loop continues until
     * exitSendToDecodeTh is set.
     */
    private void loopBuffer2Decoder(){
        int rtpLength = 0;
        while (!exitSendToDecodeTh){
            try {
                if (rtpPacketLength ==0 ) {
                    byte[] headerByte = bufferDatas.dequeue(4);
                    // A null result is taken as too few bytes queued for a header, so the loop
                    // polls every 1 ms.
                    if (headerByte == null)  {//没有数据
                        Thread.sleep(1);
                        continue;
                    }
                    // A wrong first byte means framing is lost: the queue is emptied and error is
                    // set, so the receive thread drops data until a read starts with 0x24.
                    if((headerByte[0]&0xff) != 0x24)
                    {
                        error = true;
                        for(int i = 0; i < 4; i ++)
                        {
                            Log.e(TAG, "error " + i + "  ;" + Integer.toHexString(headerByte[i]&0xff));
                        }
                        rtpPacketLength = 0;
                        bufferDatas.clearQueue();
                        Thread.sleep(2);
                        continue;
                    }
                    rtpPacketLength = (headerByte[2]&0xff) << 8;
                    rtpPacketLength += headerByte[3]&0xff;
                    // The 2000 limit is the one that applies, since BUFFER_SIZE - 4 is 4092; an
                    // oversized length is handled like a bad header.
                    if (rtpPacketLength > 2000 || rtpPacketLength > BUFFER_SIZE - 4)
                    {
                        error = true;
                        Log.e(TAG, "error rtpLen:" + rtpPacketLength);
                        rtpPacketLength = 0;
                        bufferDatas.clearQueue();
                        Thread.sleep(2);
                        continue;
                    }
                }

                // rtpPacketLength stays set while waiting, so the header is not read again on the
                // next iteration.
                if ( rtpPacketLength > bufferDatas.getValidSize()) { //队列数据长度不够 ,等一会
                    Thread.sleep(2);
                    continue;
                }
                packetRtp = bufferDatas.dequeue(rtpPacketLength);
                rtpLength = rtpPacketLength;
                rtpPacketLength = 0;
                OnTcpRtpPacketParam param = new OnTcpRtpPacketParam();
                param.setLength(rtpLength);
                param.setBYTE(packetRtp);
                SipApp.ep.onReceiveBytes(param);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, " error push " + ex.getMessage());
            }
        }
    }

    /**
     * Receive-thread loop: it reads up to 1500 bytes per call and feeds them to
     * handleRecvData2Buffer. When the socket or stream is null it polls every 5 ms. End of stream
     * ends the thread, and any exception sets error so the next read resynchronises.
     */
    private void loop2RecvData(){
        byte [] packet = new byte[1500];
        while (!exitRecvTh){
            try {
                if (tcpSocket != null && inputStream != null){
                    int len = -1;
                    // While resynchronising, a read is kept only if its first byte is 0x24; all
                    // earlier reads are thrown away.
                    if (error) {
                        // 出错后丢弃数据，直到读到以头位开始的数据
                        while (error && inputStream != null) {
                            len = inputStream.read(packet);
                            // End of stream leaves this loop with len below zero, which then ends
                            // the outer loop as well.
                            if (len < 0)
                                break;
                            if (len == 0)
                                continue;
                            if (packet[0] == 0x24) {
                                error = false;
                                break;
                            }
                        }
                    } else {
                        len = inputStream.read(packet);
                    }
                    if (len > 0) {
                        handleRecvData2Buffer(packet,len);
                    }
                    if (len < 0) {
                        Log.e(TAG, " recv end of stream");
                        break;
                    }
                }else {
                    Thread.sleep(5);
                }
            }catch (Exception e){
                error = true;
                Log.e(TAG, " error recv " + e.getMessage());
                e.printStackTrace();
            }
        }

    }
    /**
     * 处理数据缓存到Buffer
     * */
    private void handleRecvData2Buffer(byte[] packet, int len) {
        // oldBuffer保存的是上次读取所剩余、尚未处理的数据
        if (oldBufLen + len < 10) {
            // Fewer than 10 bytes in total are only saved for later, so a header is always
            // processed together with the start of its payload.
            System.arraycopy(packet, 0, oldBuffer, oldBufLen, len);
            oldBufLen += len;
            return;
        }
        // Splits stream data into whole frames. buffer collects one frame at a time, at most 2004
        // bytes since lengths over 2000 are dropped; outputLen is the next unread index in packet
        // and totalLen the bytes not yet used. Example, with no leftover and a 14-byte read of 24
        // 00 00 06, six payload bytes and 4 more bytes: packLen is 6 and needLen is 6, a 10-byte
        // frame is enqueued, totalLen falls to 4, and those 4 bytes go to oldBuffer for the next
        // call.
        byte[] buffer = new byte[3000];
        // buffer：当前包容器
        // bufLen：buffer中的有效长度
        // outputLen：packet的读取下标
        // totalLen：剩余待处理的数据总长
        int bufLen, outputLen, totalLen;

        // A leftover longer than a header already holds its frame's header, so it is copied whole
        // and reading from packet starts at 0.
        if (oldBufLen > 4) {
            System.arraycopy(oldBuffer, 0, buffer, 0, oldBufLen);

            bufLen = oldBufLen;
            outputLen = 0;

            // 总长为 旧包残留数据 + 新读数据 的总长
            totalLen = oldBufLen + len;
        } else {
            // With 1 to 4 leftover bytes, the first 4 bytes of packet are appended, so the first 4
            // bytes of buffer form a complete header.
            if (oldBufLen > 0) {
                System.arraycopy(oldBuffer, 0, buffer, 0, oldBufLen);
                System.arraycopy(packet, 0, buffer, oldBufLen, 4);
                bufLen = oldBufLen + 4;
                outputLen = 4;
                totalLen = oldBufLen + len;
            } else {
                System.arraycopy(packet, 0, buffer, 0, 4);
                bufLen = 4;
                outputLen = 4;
                totalLen = len;
            }
        }

        // The leftover is now merged into buffer, so it is cleared before the loop may fill it
        // again.
        oldBufLen = 0;//置空旧包

        // 每次循环处理一个包
        while ((buffer[0] & 0xff) == 0x24)//判断头位
        {
            // Big-endian length from bytes 2 and 3, not counting the 4-byte header.
            int packLen = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);

            // An oversized length drops the rest of this read and any leftover, without setting
            // error.
            if (packLen > 2000)
            {
                Log.e("AudioTcpSocket", "rtpLen:" + packLen);
                oldBufLen = 0;
                return;
            }

            // Incomplete frame: buffer and the unread rest of packet are saved in oldBuffer.
            // Example: a 100-byte read whose header says 300 saves all 100 bytes; the next read
            // starts with oldBufLen 100, and needLen is 304 - 100 = 204 bytes taken from its
            // start.
            if (packLen > totalLen - 4)//包不完整,把剩余数据迁移到oldBuffer,等待下次读取
            {
                System.arraycopy(buffer, 0, oldBuffer, 0, bufLen);
                oldBufLen = bufLen;
                int remainLen = len - outputLen;
                if (remainLen > 0)
                {
                    System.arraycopy(packet, outputLen, oldBuffer, bufLen, remainLen);
                    oldBufLen += remainLen;
                }
                return;
            }

            // needLen is how much of packet completes the frame after the bytes already in buffer.
            int needLen = packLen + 4 - bufLen;//需要剩余长度。等于包实际长度减去检测到的包长度。

            if (needLen >= 0)
            {
                System.arraycopy(packet, outputLen, buffer, bufLen, needLen);//copy剩余长度到buffer
                outputLen += needLen;
                bufLen += needLen;
            }
            else
            {
                Log.e("AudioTcpSocket", "error!!!   needLen: " + needLen + " rtpLen: " + packLen + " outputLen: " + bufLen);
            }
            if (bufLen > 0)
            {
                Log.e("AudioTcpSocket", "error!!!  outputLen:" + bufLen);
                // The whole frame, header included, goes to the decoder thread's queue.
                bufferDatas.enqueue(buffer, bufLen);
            }

            // bufLen now equals packLen + 4, the bytes this frame used.
            totalLen -= bufLen;

            // More than a header remains, so the next header is taken from packet and the loop
            // checks its first byte again.
            if (totalLen > 4)//取下一包的头
            {
                System.arraycopy(packet, outputLen, buffer, 0, 4);
                outputLen += 4;
                bufLen = 4;
            }
            else
            {
                // 1 to 4 bytes are the start of the next frame and are kept for the next call.
                if (totalLen > 0)
                {
                    System.arraycopy(packet, outputLen, oldBuffer, 0, totalLen);
                    oldBufLen = totalLen;
                    return;
                }
                if (totalLen == 0)
                {
                    return;
                }
            }

            if (totalLen < 0)
            {
                Log.e("AudioTcpSocket", "error!!!   totalLen" + totalLen);
                return;
            }
        }
        // Reached only when a header does not start with 0x24; the rest of this read is dropped.
        oldBufLen = 0;
    }

    /**
     * Sends the call id as one frame: 0xf5 in byte 0, 0 in byte 1, the big-endian length of the id
     * plus one, then the id bytes in the platform default charset and a zero byte. Example: id
     * "abc" gives f5 00 00 04 'a' 'b' 'c' 00. Only IOException is caught, so callId must be
     * non-null.
     */
    @Override
    public void sendPreCallId(){
        if (tcpSocket!=null&&outputStream!=null){
            try{
                byte[] callIdBytes = callId.getBytes();
                packetCallId = new byte[callIdBytes.length + 1 + 4];
                packetCallId[0] = (byte)0xf5;
                packetCallId[1] = 0;
                packetCallId[2] = (byte)((callIdBytes.length + 1) >> 8);
                packetCallId[3] = (byte)(callIdBytes.length + 1);

                System.arraycopy(callIdBytes, 0, packetCallId, 4, callIdBytes.length);
                packetCallId[packetCallId.length - 1] = 0;
                outputStream.write(packetCallId,0, packetCallId.length);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every instance and reused for each send; its size limits payloads to 1600 bytes.
     */
    static byte [] packetOut = new byte[1604];

    /**
     * Writes one frame: 0x24, 0, the big-endian len, then len bytes of data. For len 300 the
     * header is 24 00 01 2C and 304 bytes are written. Runs on the caller's thread and records the
     * time of each successful write.
     */
    @Override
    public void sendPacket(byte[] data, int len){
        if (tcpSocket!=null&&outputStream!=null) {
            boolean bSendRel = true;
            try {
                packetOut[0] = 0x24;
                packetOut[1] = 0;
                packetOut[2] = (byte)(len >> 8);
                packetOut[3] = (byte)len;

                System.arraycopy(data, 0, packetOut, 4, len);
                outputStream.write(packetOut, 0, len + 4);

                lastSendPacketTime = System.currentTimeMillis();
            } catch (IOException e) {
                bSendRel = false;
                e.printStackTrace();
            }
            // A failed write closes and nulls both streams and the socket, so later sends do
            // nothing and the receive thread falls back to polling.
            if (!bSendRel) {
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

    /**
     * Stops receiving before sending, then closes the socket and clears the static instance, so
     * getInstance returns null afterwards.
     */
    @Override
    public void destroy() {
        destroyRec();
        destroySend();
        try {
            if (tcpSocket != null){
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void destroySend(){
        try {
            callId = null;
            // The join waits at most 50 ms, so the decoder thread may still be running when the
            // output stream is closed.
            if (handlersendTh != null) {
                exitSendToDecodeTh = true;
                try {
                    handlersendTh.join(50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (tcpSocket != null){
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void destroyRec(){
        try{
            callId = null;
            // Closing the socket's input stream closes the socket, which makes a read blocked in
            // loop2RecvData fail so that thread can reach its exitRecvTh check.
            if (tcpSocket != null) {
                inputStream.close();
                inputStream = null;
            }
            if (handlerPackTh != null){
                exitRecvTh = true;
                try{
                    handlerPackTh.join(50);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Frames still in the queue are discarded.
                bufferDatas.clearQueue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
