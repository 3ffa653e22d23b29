/*
 * Receives RTP over UDP, asks the peer to resend missing sequence numbers, answers the peer's own
 * resend requests, and hands packets in order to an ISocketCallback. A receive thread reads
 * datagrams from either the static shared socket (socketNum 0) or a per-instance extra socket,
 * checks the sequence number, and writes accepted packets into the QueueArray with a 4-byte length
 * header. A push thread reads those frames back, fills gaps from packets that arrived late after a
 * request, drops until a start frame when it cannot, and calls onReceivedData or dropCurrentPic.
 * Sent datagrams are kept in a ring so that resend requests can be answered. A thread pool runs
 * replies and loss statistics, and destroy stops both threads and closes the sockets.
 */
package org.pjsip.socket;

import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.VideoManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pjsip.decode.VideoDecodeFactory;

import velvirio.cn.sc_base.log.SCLog;

/**
 * Socket 0 state (udpSocket, udpPacket, recevData) is static and shared by every instance with
 * socketNum 0, while an extra socket, its packet and its buffer belong to one instance.
 */
public class UdpSocket implements ISCSocket {
    private static final String TAG = "UdpSocket";

    private String callId = null;

    // 缓存大小 (Correspond to UDP)
    private static int BUFFER_SIZE = (10000 * 10 * 7) / 25;
    /**
     * A jump of more than this many sequence numbers in markCurrentSeq is treated as a restarted
     * stream rather than as loss.
     */
    private static final int MAX_PACKVALUE = 500;
    /**
     * Sizes both the ring of requested sequence numbers and the ring of late packets that answered
     * those requests.
     */
    private static int REQLOSSRTPCOUNT = 20;
    /**
     * Number of recently sent datagrams kept for answering the peer's resend requests; older ones
     * are overwritten.
     */
    private static int SENTSIZE = 40;
    /**
     * Static, so consecutive extra sockets search upward from the last bound port: 10053, then
     * 10055, and so on.
     */
    public static int lastLocalPort = -1;
    /**
     * Set by bindLocalPort and reused when sendPacket has to create socket 0 itself.
     */
    public static int localPort = -1;

    /**
     * The receive call reuses these buffers, so each datagram's bytes are overwritten by the next
     * receive; the receive thread copies them into its frame buffer, and markCurrentSeq copies
     * them for the loss ring.
     */
    static DatagramPacket udpPacket;
    static DatagramSocket udpSocket;
    /**
     * Used in place of udpSocket when socketNum is not 0; it is bound by buildNumSocket.
     */
    private DatagramSocket udpNumSocket;
    private DatagramPacket udpNumPacket;
    static byte[] recevData = new byte[1500];
    Thread recevThread;
    boolean exitRecvTh = false;

    /**
     * Ring written at currentLossSeq; after REQLOSSRTPCOUNT requests the oldest entry is
     * overwritten.
     */
    private int[] reqLossRtpSeqs = new int[REQLOSSRTPCOUNT];
    /**
     * Ring of late packets whose sequence numbers were requested, guarded by recvLossLock;
     * recvLossPos is the next slot and recvLossCount is the number of filled slots, capped at
     * REQLOSSRTPCOUNT.
     */
    private ArrayList<byte[]> recvLossArray = new ArrayList<byte[]>(REQLOSSRTPCOUNT);
    /**
     * Ring of copies of sent datagrams, guarded by synchronizing on the list itself; tailPos is
     * the next slot to write.
     */
    private final ArrayList<byte[]> sentArray = new ArrayList<byte[]>(SENTSIZE);

    private volatile int currentLossSeq = 0;
    private volatile int recvLossCount = 0;
    private volatile int recvLossPos = 0;
    private volatile int tailPos = 0;
    /**
     * Last sequence number accepted by the receive thread; -1 means no reference yet, so the next
     * packet is accepted as a new start.
     */
    private volatile int lastRecvSeq = -1;
    /**
     * Zero means no stream has been seen yet; the first packet's SSRC is adopted.
     */
    private volatile int currentSSRC = 0;

    private Lock recvLossLock = new ReentrantLock();

    /**
     * Maps a sequence number to its arrival time in milliseconds, for the roughly five-second
     * loss-ratio window in recordLossPacket; guarded by seqLossLock.
     */
    private HashMap<Integer,Long> seqMap = new HashMap<>();
    private Lock seqLossLock = new ReentrantLock();

    private long lastSendPacketTime = 0;
    private int socketNum = 0;//当前socket编号，加倍发的时候区分两路socket

    private byte[] recevNumData = new byte[1500];

    private ISocketCallback callback;
    public long lastTimeStamp = -1;
    /**
     * 0 means normal delivery, 1 means drop packets until a start frame arrives, and 2 means a
     * start frame itself was lost, so one more packet is dropped before the state moves to 1.
     */
    public int lossFlag = 0;
    /**
     * Sequence number of the last packet seen by isDropPacket with the RTP marker bit set; used
     * only for a log line.
     */
    private int markSeq = -1;

    Thread handlersendTh;
    boolean exitSendToDecodeTh = false;
    /**
     * Byte queue between the receive thread (producer) and the push thread (consumer); each entry
     * is a 4-byte header followed by one RTP datagram.
     */
    QueueArray bufferDatas = new QueueArray(BUFFER_SIZE, TAG);
    /**
     * Body length of a frame whose header has been read but whose body has not; 0 means the next
     * read is a header. It is kept across loop passes so that the push thread can wait for a whole
     * body.
     */
    int rtpPacketLength = 0;

    /**
     * Next sequence number the decoder expects; -1 means none, so the next packet is accepted and
     * sets it.
     */
    private int decodeNeedRtpSeq = -1;
    /**
     * Orders sequence numbers from highest to lowest.
     */
    private Comparator<Integer> seqComparator = new Comparator<Integer>() {
        public int compare(Integer o1, Integer o2) {
            return o2 - o1;
        }
    };

    String remoteAddr;//对端地址
    int remotePort;//对端udp端口
    /**
     * Resolved once in the constructor; stays null if resolution fails, and sendPacket then sends
     * nothing.
     */
    InetAddress inetAddress;

    /**
     * Runs resend replies and loss accounting so that the receive thread does not block on them.
     */
    private ExecutorService threadPool;

    /**
     * Run when more than 15% of sequence numbers in about five seconds are missing; while it is
     * null, recordLossPacket does no work.
     */
    public Runnable lossTooMatchAction;

    public void setCallback(ISocketCallback callback) {
        this.callback = callback;
    }

    @Override
    public long getLastSendPacketTime() {
        return lastSendPacketTime;
    }

    /**
     * Constructor for a numbered socket: socketNum 0 shares the static socket, while any other
     * value binds its own socket before the call id is sent and the threads start.
     */
    public UdpSocket(String remoteAddr, int port, String callId, int socketNum) {
        SCLog.e(TAG, "UdpSocket create start socketNum="+socketNum);

        // The queue is cleared so that the push thread starts reading on a header boundary.
        if (null != bufferDatas) {
            bufferDatas.clearQueue();
        }
        this.socketNum = socketNum;
        exitSendToDecodeTh = false;
        exitRecvTh = false;
        currentLossSeq = 0;
        this.remoteAddr = remoteAddr;
        this.remotePort = port;
        try {
            inetAddress = InetAddress.getByName(remoteAddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Port search: the first extra socket tries 10053 and later ones start two above the
        // previous port, stepping by 2 until a bind succeeds. Reaching 65535 resets to 10053 and
        // stops, leaving udpNumSocket null, so sendPacket repeats the search on its first send.
        if (socketNum != 0) {
            lastLocalPort = lastLocalPort == -1 ? 10053 : (lastLocalPort + 2);
            while(true) {
                if(buildNumSocket(lastLocalPort)) {
                    break;
                } else {
                    lastLocalPort += 2;
                    if (lastLocalPort >= 65535) {
                        lastLocalPort = 10053;
                        break;
                    }
                }
            }
        }

        this.callId = callId;
        // The call id packet goes out before either thread starts; sendPreCallId skips it if the
        // socket for this socketNum is not yet open.
        if (!TextUtils.isEmpty(this.callId)) {
            sendPreCallId();
        }

        //启动接收线程

        preparePushTh();
        prepareRecevTh();
        threadPool = Executors.newFixedThreadPool(10);

        SCLog.e(TAG, "UdpSocket create end socketNum="+socketNum+", lastLocalPort="+lastLocalPort);
    }

    /**
     * Constructor without a number: socketNum stays 0, so it opens no socket itself and relies on
     * bindLocalPort or on sendPacket creating the shared socket.
     */
    public UdpSocket(String remoteAddr, int port, String callId){
        if (null != bufferDatas) {
            bufferDatas.clearQueue();
        }
        exitSendToDecodeTh = false;
        exitRecvTh = false;
        currentLossSeq = 0;
        this.remoteAddr = remoteAddr;
        this.remotePort = port;
        try {
            inetAddress = InetAddress.getByName(remoteAddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        this.callId = callId;
        if (!TextUtils.isEmpty(this.callId)) {
            sendPreCallId();
        }
        //启动接收线程

        prepareRecevTh();
        preparePushTh();

        threadPool = Executors.newFixedThreadPool(10);
    }

    /**
     * Returns false both when the bind fails and when this instance already has an extra socket,
     * so the caller's search loop cannot tell the two apart.
     */
    private boolean buildNumSocket(int port) {
        if (udpNumSocket == null) {
            try {
                udpNumSocket = new DatagramSocket(port);
                udpNumPacket = new DatagramPacket(recevNumData, recevNumData.length);
                Log.e("UdpSocket", "UdpSocket create socketNum="+socketNum+", buildNumSocket="+port+", 平台port="+this.remotePort);
                return true;
            } catch (Exception e) {
                Log.e("UdpSocket", "UdpSocket create socketNum="+socketNum+", buildNumSocket="+port+", 平台port="+this.remotePort+", error="+e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Receive loop: each datagram is checked for being a resend request, then for its sequence
     * position, and only accepted packets are queued for the push thread.
     */
    private void prepareRecevTh() {
        recevThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SCLog.i(TAG, "prepareRecevTh socketNum="+socketNum);

                // Room for the 4-byte frame header plus a full 1500-byte datagram.
                byte buf[] = new byte[1604];
                while(!recevThread.isInterrupted()){
                    if (exitRecvTh) {
                        return;
                    }
                    try {
                        if (socketNum == 0) {
                            // While the shared socket is missing or closed, the loop polls every 2
                            // ms instead of blocking in receive.
                            if (udpSocket == null || udpSocket.isClosed()) {
                                try {
                                    Thread.sleep(2);
                                    continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            udpSocket.receive(udpPacket);
                        } else {
                            if (udpNumSocket == null || udpNumSocket.isClosed()) {
                                try {
                                    Thread.sleep(2);
                                    continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            udpNumSocket.receive(udpNumPacket);
                        }

                        int len = 0;
                        byte[] data = null;
                        if (socketNum == 0) {
                            len = udpPacket.getLength();
                            data = udpPacket.getData();
                        } else {
                            len = udpNumPacket.getLength();
                            data = udpNumPacket.getData();
                        }

                        // These three values are read only for the debug log line.
                        int seq = RtpPacket.getSeqFromRtpData(0, data);
                        long timestamp = RtpPacket.getTimestampFromRtpData(0, data);
                        int ssrc = RtpPacket.getSSRCFromRtpData(0, data);
                        debugLog("Packet Receive Thread rtp{socketNum=" + socketNum + ", seq:" + seq + " time:" + timestamp + " ssrc:" + ssrc + " len:" + len + "}");

                        //接收片算法 （源码）
                        recordLossPacket(data);
                        // Resend requests from the peer are answered on the thread pool and never
                        // reach the queue.
                        if (isRequestLossPack(data)) {
                            debugLog("isRequestLossPack continue");
                            continue;
                        }
                        //接收片算法 （新）
                        if (VideoManager.DingDingVideo || !markCurrentSeq(data)) {
                            // Frame header is 0x24, 0x00, then the length big-endian: a 1200-byte
                            // datagram gets 24 00 04 B0 and totalLen 1204.
                            int totalLen = 4 + len;

                            buf[0] = 0x24;
                            buf[1] = 0x00;
                            buf[2] = (byte)(len>>8);
                            buf[3] = (byte)len;

                            System.arraycopy(data, 0, buf, 4, len);

                            // While the queue is full, the receive thread retries every 1 ms, so
                            // it stops reading the socket until the push thread makes room.
                            boolean isAdded = bufferDatas.enqueue(buf, totalLen);
                            while (!isAdded) {
                                try {
                                    Thread.sleep(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                isAdded = bufferDatas.enqueue(buf, totalLen);
                            }
                        } else {
                            debugLog("markCurrentSeq continue");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        recevThread.start();
    }

    //判断该seq是否在已请求重发的丢包队列中
    private boolean judgeReqLossSeq(int seq){
        // Scans all REQLOSSRTPCOUNT slots, including ones never written.
        for(int i=0;i<REQLOSSRTPCOUNT;i++){
            if(reqLossRtpSeqs[i] == seq){
                return true;
            }
        }
        return false;
    }

    //在需要重新请求的缓冲区添加当前的seq值
    private void addLossSeq(int seq){
        // Writes at the ring position and wraps: after slot 19 the next write goes to slot 0.
        reqLossRtpSeqs[currentLossSeq] = seq;
        currentLossSeq ++;
        currentLossSeq %= REQLOSSRTPCOUNT;
    }

    //设置为当前的seq值
    private boolean markCurrentSeq(byte[] data){
        int seq = RtpPacket.getSeqFromRtpData(0,data);
        int ssrc = RtpPacket.getSSRCFromRtpData(0,data);

        if(currentSSRC == 0){
            currentSSRC = ssrc;
            Log.e("UdpSocket", "cur ssrc == 0 : " + currentSSRC);
        }

        // The copy is needed because data is the shared receive buffer, which the next receive
        // overwrites while the copy may wait in recvLossArray.
        int dataLen = socketNum == 0 ? udpPacket.getLength() : udpNumPacket.getLength();
        byte[] tmpData = new byte[dataLen];
        System.arraycopy(data, 0, tmpData, 0, dataLen);

        //不可能丢500包 出现这种情况可能是重新来了包
        if (Math.abs(seq - lastRecvSeq) > MAX_PACKVALUE) {
            lastRecvSeq = -1;
        }
        if(lastRecvSeq == -1){
            lastRecvSeq = seq;
            return false;
        } else if(currentSSRC != ssrc){
            Log.e("UdpSocket", "cur ssrc != ssrc : old:["+currentSSRC+"] cur:["+ssrc+"]");

            lastRecvSeq = seq;
            currentSSRC = ssrc;
            if(callback != null){
                if(callback.resetDecoder(socketNum)){
                    bufferDatas.clearQueue();
                }
            }
            return true;
        }else if(lastRecvSeq + 1 != seq){

            //当前包是之前丢失的包
            if(judgeReqLossSeq(seq)){
                debugLog("markCurrentSeq judgeReqLossSeq current["+seq+"] lastRecvSeq["+lastRecvSeq+"]");

                recvLossLock.lock();

                Log.e("UdpSocket", "收到之前丢的包 seq :"+seq);
                // While the list is growing, recvLossPos equals its size, so add appends; once it
                // holds REQLOSSRTPCOUNT entries, slots are replaced in ring order.
                if(recvLossArray.size() < REQLOSSRTPCOUNT){
                    recvLossArray.add(recvLossPos,tmpData);
                }else{
                    recvLossArray.set(recvLossPos,tmpData);
                }
                if(recvLossCount != REQLOSSRTPCOUNT){
                    recvLossCount ++;
                }
                recvLossPos = (++recvLossPos) % REQLOSSRTPCOUNT;

                recvLossLock.unlock();

                return true;
            }

            // Gap example: lastRecvSeq 100 and seq 104 send requests for 101, 102 and 103, record
            // them, and move the reference to 104; falling through returns false, so 104 is
            // queued.
            if (seq>lastRecvSeq && seq-lastRecvSeq<50) {//小于50包 可以容忍丢包 当前包已经到了
                recvLossLock.lock();
                for(int i = 1; i < seq - lastRecvSeq; i++){
                    int requestSeq = lastRecvSeq + i;

                    debugLog("发送请求 request seq:"+requestSeq+" lastRecvSeq:"+lastRecvSeq+" currentSeq:"+seq+", socketNum="+socketNum);

                    sendReqLossRtp(requestSeq);
                    addLossSeq(requestSeq);

                    Log.e("UdpSocket", "发送请求 request seq:"+requestSeq+" lastRecvSeq:"+lastRecvSeq+" currentSeq:"+seq+", socketNum="+socketNum);
                }
                lastRecvSeq = seq;

                recvLossLock.unlock();
            } else {
                //两个差值 大于50 这种情况保留当前的包
                if (Math.abs(seq-lastRecvSeq) >= 50) {
                    debugLog("markCurrentSeq diff >= 50 current["+seq+"] lastRecvSeq["+lastRecvSeq+"], socketNum="+socketNum);
                    lastRecvSeq = seq;
                    return true;
                } else {
                    debugLog("error lastRecvSeq :"+lastRecvSeq + " current seq :"+seq+", socketNum="+socketNum);
                    Log.i("UdpSocket", "error lastRecvSeq :"+lastRecvSeq + " current seq :"+seq+", socketNum="+socketNum);
                }

                return true;
            }
        } else {
            // Exactly the next sequence number: advance the reference and queue the packet.
            lastRecvSeq = seq;
        }

        return false;
    }

    //是否是请求丢包的UDP封包
    private boolean isRequestLossPack(byte[] data){
        if((data[0] & 0xff) == 0xf5 && (data[1] & 0xff) == 0x02 && (data[2] & 0xff) == 0x00 && (data[3] & 0xff) == 2){
            int resLossRtpSeqf = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if(resLossRtpSeqf >= 0){

                        byte[] lossArray = dequeueFromSentBuffer(resLossRtpSeqf);
                        if (lossArray != null) {
                            sendPacket(lossArray, lossArray.length);
                        }
                    }
                }
            });

            return true;
        }

        return false;
    }

    //请求丢包数据
    private void sendReqLossRtp(int seq){
        int totalLen = 6;
        byte buf[] = new byte[totalLen];
        buf[0] = (byte) 0xf5;
        buf[1] = 0x02;
        buf[2] = 0x00;
        buf[3] = 0x02;
        buf[4] = (byte) (seq >> 8);
        buf[5] = (byte) (seq);

        sendPacket(buf, totalLen);
    }

    //绑定本地端口
    public static boolean bindLocalPort(int localPort) {
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket(localPort);
                UdpSocket.localPort = localPort;

                udpPacket = new DatagramPacket(recevData, recevData.length);
                Log.e("UdpSocket", "recevSocket1  "+UdpSocket.localPort);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Searches the filled part of the recovered-packet ring under its lock; a match is returned
     * but left in the ring.
     */
    public byte[] getLossRtpPack(int seq){
        recvLossLock.lock();
        for (int i=0;i<recvLossCount;i++){
            byte[] tmp = recvLossArray.get(i);
            if(tmp!=null){
                if (seq == RtpPacket.getSeqFromRtpData(0, tmp)) {
                    recvLossLock.unlock();
                    //只是标记丢失包，不清空
                    return tmp;
                }
            }
        }
        recvLossLock.unlock();

        return null;
    }

    /**
     * Records the RTP timestamp of the last packet sent on for decoding; isDropPacket compares
     * against it.
     */
    public void updateDecodeLastTimeStamp(byte[] data){
        lastTimeStamp = RtpPacket.getTimestampFromRtpData(0, data);
    }

    //是否是NALU包  注意不改变传入值
    public boolean isDropPacket(byte[] data){
        long t = RtpPacket.getTimestampFromRtpData(0, data);
        if(lossFlag == 0){
            return false;
        }
        // RTP marker bit in the second header byte.
        if((data[1] & 0x80) != 0){
            markSeq = RtpPacket.getSeqFromRtpData(0, data);
        }
        if(lossFlag == 1){
            //这帧的包 直接丢掉
            if(t == lastTimeStamp){
                Log.e("UdpSocket", "t == lastTimeStamp return true");
                return true;
            }

            int currentSeq = RtpPacket.getSeqFromRtpData(0, data);

            boolean flag = true;
            //如果是多包
            if(VideoDecodeFactory.rtpPayloadIsFUs(0, data) && !VideoDecodeFactory.rtpPayloadIsFUsStart(0, data)){
                flag = false;
            }

            if(isStartFrame(0, data) && flag){
                // This check only logs; it does not change whether the packet is dropped.
                if(markSeq+1 != currentSeq && markSeq != currentSeq){
                    Log.e("UdpSocket", "loss markSeq "+markSeq + " currentSeq "+currentSeq +", socketNum="+socketNum);
                }
                lastTimeStamp = -1;
                lossFlag =0;
                Log.e("UdpSocket", "new  ikey frame come2, socketNum="+socketNum);
                return false;
            }

            lastTimeStamp = t;
            Log.e("UdpSocket", "t == lastTimeStamp 222 return true");
            return true;
        }else if(lossFlag == 2){
            //这帧的包 走过 Loss状态 首帧丢了的情况下 才会出现这个
            lastTimeStamp = t;
            lossFlag = 1;
            Log.e("UdpSocket", "lossFlag = 2  i帧的包丢了 return true");
            return true;
        }

        return false;
    }
    //标记为新的帧的包 肯定已经重新进来解码器了  这个必然为首帧  也可能是继续丢
    public boolean isStartFrame(int rtpPayloadPos, byte[] rtpPacket){
        boolean t = false;
        t |= VideoDecodeFactory.rtpPayloadIsIdrFrame(rtpPayloadPos, rtpPacket);
        t |= VideoDecodeFactory.rtpPayloadIsSpsPpsFrame(rtpPayloadPos, rtpPacket);
        return t;
    }
    //是否是SPS/PPS关键帧实现首帧判断
    public boolean isSPSPPSkeyFrame(int rtpPayloadPos, byte[] rtpPacket){
        // Reports only the SPS/PPS case, without the IDR test that isStartFrame adds.
        return VideoDecodeFactory.rtpPayloadIsSpsPpsFrame(rtpPayloadPos, rtpPacket);
    }

    /**
     * Push loop: reads a 4-byte header, waits until the whole body is queued, dequeues it, and
     * then delivers or drops the packet according to handleLossUdpPack.
     */
    private void preparePushTh(){
        handlersendTh = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    if (exitSendToDecodeTh) {
                        break;
                    }
                    try {
                        if (rtpPacketLength == 0) {
                            byte[] headData = bufferDatas.dequeue(4);
                            if (headData == null) {
                                Thread.sleep(1);
                                continue;
                            } else {
                                // A header that does not start with 0x24 means the queue is out of
                                // frame alignment; it is flushed and the callback is told to drop
                                // the current picture.
                                if ((headData[0] & 0xff) != 0x24) {
                                    for(int i=0;i<4;i++){
                                        Log.e("UdpSocket","error "+i + "  ;"+Integer.toHexString((headData[i] & 0xff)) +", socketNum="+socketNum);
                                    }
                                    rtpPacketLength = 0;
                                    bufferDatas.clearQueue();
                                    if (callback != null) {
                                        callback.dropCurrentPic(socketNum);
                                    }
                                    Log.d("UdpSocket", " drop pic 2, socketNum="+socketNum);
                                    Thread.sleep(5);
                                    continue;
                                }

                                rtpPacketLength = (headData[2] & 0xff) << 8;
                                rtpPacketLength += (headData[3] & 0xff);
                            }
                        }

                        // The body is not read until all of it is queued; rtpPacketLength keeps
                        // the length so that the header is not read twice.
                        if (rtpPacketLength > bufferDatas.getValidSize()) {
                            Thread.sleep(5);
                            continue;
                        }

                        byte[] buf = bufferDatas.dequeue(rtpPacketLength);
                        int len = rtpPacketLength;
                        rtpPacketLength = 0;

                        int seq = RtpPacket.getSeqFromRtpData(0, buf);
                        long timestamp = RtpPacket.getTimestampFromRtpData(0, buf);
                        int ssrc = RtpPacket.getSSRCFromRtpData(0, buf);
                        debugLog("Packet Decode Thread rtp{seq:"+seq+" time:"+timestamp+" ssrc:"+ssrc+"}");

                        //处理完UDP缓冲区真正的发送数据
                        if (VideoManager.DingDingVideo || !handleLossUdpPack(buf)) {
                            updateDecodeLastTimeStamp(buf);
                            if (callback != null) {
                                callback.onReceivedData(socketNum, buf, len);
                            }
                        } else {
                            if (callback != null) {
                                callback.dropCurrentPic(socketNum);
                            }
                            Log.i("UdpSocket", " drop pic 1 seq:" + RtpPacket.getSeqFromRtpData(0, buf));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("UdpSocket", " error push "+Log.getStackTraceString(ex));
                    }
                }
            }
        });

        handlersendTh.start();
    }

    //处理丢包情况 并重新请求
    private boolean handleLossUdpPack(byte[] buf){
        int currentSeq = RtpPacket.getSeqFromRtpData(0, buf);

        //当前帧需要按顺序发送包
        if(lossFlag != 0){
            if(isDropPacket(buf)){
                Log.e("UdpSocket", "isDropPacket(buf) return true");
                return true;
            }
            lossFlag = 0;
            decodeNeedRtpSeq = currentSeq + 1;
            return false;
        }

        if(decodeNeedRtpSeq == -1){
            decodeNeedRtpSeq = currentSeq + 1;
            return false;
        }

        // The expected sequence is compared modulo 65536, so at the 65535 to 0 wraparound the
        // next packet (0) matches.
        if(currentSeq == (decodeNeedRtpSeq & 0xFFFF)){
            decodeNeedRtpSeq = currentSeq + 1;
            return false;
        }

        // Gap example: expected 200 and current 203. The push thread sleeps 100 ms to give resends
        // time to arrive, then delivers 200, 201 and 202 from the ring, and returns false so that
        // the caller delivers 203. A current number below the expected one gives a negative
        // difference and reaches the reset branch.
        if(currentSeq - decodeNeedRtpSeq < 500){
            if(currentSeq > decodeNeedRtpSeq){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.e("UdpSocket", "Handle Thread current:["+currentSeq+"] decode_need:["+decodeNeedRtpSeq+"]");
                //需要推送缓存中的包
                for(int i=0;i<currentSeq-decodeNeedRtpSeq;i++){
                    byte[] tmpLostData = getLossRtpPack(decodeNeedRtpSeq+i);

                    // Packets already delivered in this loop stay delivered; the drop state is
                    // chosen from whether the current packet starts a frame.
                    if(tmpLostData == null){

                        //如果当前包是起始包 缓存应该再最后 记录 重请求
                        if(isStartFrame(0, buf)){
                            lossFlag = 2;
                            Log.e("UdpSocket", "重请求缓存中 为NULL 2，当前包为起始包 current:["+currentSeq+"] getLoss:["+(decodeNeedRtpSeq+i)+"]");
                        }else{
                            //肯定之前有其中一个开始包错过了  此处退化为之前的模式 （停止解码 从新包首帧接着）
                            Log.e("UdpSocket", "重请求缓存中 为NULL 1，当前包不是起始包 current:["+currentSeq+"] getLoss:["+(decodeNeedRtpSeq+i)+"]");
                            lossFlag = 1;
                        }
                        Log.e("UdpSocket", "tmpLostData == null return true");
                        return true;
                    }
                    //得到包之后发送
                    if (callback != null) {
                        callback.onReceivedData(socketNum, tmpLostData, tmpLostData.length);
                    }
                }
                decodeNeedRtpSeq = currentSeq + 1;
                return false;
            }else{
                //当前包比需要解码的序号旧，重置
                Log.e("UdpSocket", "seq < decodeNeedRtpSeq  seq:"+currentSeq +", socketNum="+socketNum);
                decodeNeedRtpSeq = -1;
                return true;
            }
        }else{
            //重新更新
            decodeNeedRtpSeq = currentSeq + 1;
            lossFlag =0;
            Log.e("UdpSocket", "seq - decodeNeedRtpSeq > 500, socketNum="+socketNum);

            return false;
        }
    }

    @Override
    public void sendPreCallId() {
        if (socketNum == 0) {
            if (udpSocket == null || inetAddress == null) {
                SCLog
                    .e(TAG, "sendPreCallId, socketNum="+socketNum+", udpSocket=null?"+(udpSocket==null)+", inetAddress=null?"+(inetAddress==null));
                return;
            }

            try {
                SCLog.d(TAG, "sendPreCallId, socketNum="+socketNum);
                byte[] callIdBytes = callId.getBytes(StandardCharsets.UTF_8);

                byte[] sendData = new byte[1 + callIdBytes.length + 4];

                sendData[0] = (byte) 0xf5;
                sendData[1] = (byte) 0;
                sendData[2] = (byte) ( (1 + callIdBytes.length) >> 8 );
                sendData[3] = (byte) (1 + callIdBytes.length);

                System.arraycopy(callIdBytes, 0, sendData, 4, callIdBytes.length);
                sendData[sendData.length - 1] = 0;

                sendPacket(sendData, sendData.length);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (udpNumSocket == null || inetAddress == null) {
                SCLog
                    .e(TAG, "sendPreCallId, socketNum="+socketNum+", udpSocket=null?"+(udpSocket==null)+", inetAddress=null?"+(inetAddress==null));
                return;
            }

            try {
                SCLog.d(TAG, "sendPreCallId, socketNum="+socketNum);
                byte[] callIdBytes = callId.getBytes(StandardCharsets.UTF_8);

                byte[] sendData = new byte[1 + callIdBytes.length + 4];

                sendData[0] = (byte) 0xf5;
                sendData[1] = (byte) 0;
                sendData[2] = (byte) ( (1 + callIdBytes.length) >> 8 );
                sendData[3] = (byte) (1 + callIdBytes.length);

                System.arraycopy(callIdBytes, 0, sendData, 4, callIdBytes.length);
                sendData[sendData.length - 1] = 0;

                sendPacket(sendData, sendData.length);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void sendPacket(byte[] data, int length) {
        try {
            if (inetAddress == null) {
                return;
            }
            DatagramPacket sfPacket = new DatagramPacket(data, length, inetAddress, remotePort);
            // The copy is taken before send, so the ring does not share the caller's array.
            byte[] enSentBuffer = new byte[length];
            System.arraycopy(data, 0, enSentBuffer, 0, length);
            if (socketNum == 0) {
                if(udpSocket == null){
                    Log.e("UdpSocket", "recevSocket2  "+localPort +", socketNum="+socketNum);
                    udpSocket = new DatagramSocket(localPort);
                }
                udpSocket.send(sfPacket);
            } else {
                if(udpNumSocket == null){
                    // Same port search as the numbered constructor.
                    lastLocalPort = lastLocalPort == -1 ? 10053 : (lastLocalPort + 2);
                    while(true) {
                        if(buildNumSocket(lastLocalPort)) {
                            break;
                        } else {
                            lastLocalPort += 2;
                            if (lastLocalPort >= 65535) {
                                lastLocalPort = 10053;
                                break;
                            }
                        }
                    }
                    Log.e("udpNumSocket", "recevSocket2  "+localPort +", socketNum="+socketNum);
                }
                udpNumSocket.send(sfPacket);
            }
            enqueueToSentBuffer(enSentBuffer);

            Log.d("UdpSocket", "UDP socket send packet");
            lastSendPacketTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            SCLog.e(TAG, "UDP socket send packet error! "+localPort);
        }
    }

    private void enqueueToSentBuffer(byte[] data) {
        // Ring write: the list grows by appending until SENTSIZE entries and is then overwritten
        // at tailPos.
        synchronized (sentArray) {
            if(sentArray.size() < SENTSIZE){
                sentArray.add(tailPos, data);
            }else{
                sentArray.set(tailPos, data);
            }

            tailPos = (tailPos + 1) % SENTSIZE;
        }
    }

    /**
     * Despite its name, this does not remove anything; it returns the first stored datagram whose
     * bytes at the RTP sequence position equal seq. Control packets such as resend requests are
     * read the same way.
     */
    private byte[] dequeueFromSentBuffer(int seq) {
        synchronized (sentArray) {
            int len = sentArray.size();
            for(int i = 0; i < len; i++){
                byte[] data = sentArray.get(i);
                if(RtpPacket.getSeqFromRtpData(0, data) == seq) {
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Loss-ratio check on the pool: each arrival is recorded, entries older than 5050 ms are
     * pruned, and the lowest surviving sequence number with its time is found. Once that oldest
     * arrival is over 5000 ms old, expected = currentSeq - startSeq + 1 is compared with the count
     * received. Example: 1000 to 1199 with 160 received gives 40/200 = 0.2, which is over 0.15, so
     * the action runs and the map is cleared.
     */
    private void recordLossPacket(byte[] data) {
        final int currentSeq = RtpPacket.getSeqFromRtpData(0,data);
        final long currentTime = System.currentTimeMillis();
        if(lossTooMatchAction != null){

            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    seqLossLock.lock();
                    if (seqMap != null) {
                        try {
                            seqMap.put(currentSeq, currentTime);

                            long startTime = currentTime;
                            long endTime = currentTime - 5050;
                            int startSeq = currentSeq;
                            int allTime = 0;

                            // Keys are copied so that removing entries inside the loop does not
                            // disturb iteration.
                            List<Integer> kelists = new ArrayList<>(seqMap.keySet());

                            long tmpTime;

                            Collections.sort(kelists, seqComparator);

                            for(Integer integer : kelists){
                                if(seqMap == null){
                                    break;
                                }
                                tmpTime = seqMap.get(integer);
                                if (tmpTime < endTime) {
                                    seqMap.remove(integer);
                                } else {
                                    // The list is in descending order, so this ends on the
                                    // smallest surviving sequence number and its arrival time.
                                    if(startSeq >= integer){
                                        startTime = tmpTime;
                                        startSeq = integer;
                                    }
                                    allTime++;
                                }
                            }

                            if (currentTime - startTime > 5000) {
                                int lossTime = currentSeq - startSeq +1;
                                if ( (double)(lossTime-allTime)/lossTime  > 0.15) {
                                    try {
                                        if (lossTooMatchAction != null) {
                                            lossTooMatchAction.run();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    seqMap.clear();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    seqLossLock.unlock();
                }
            });

        }


    }

    /**
     * destroy UDP Socket
     */
    @Override
    public void destroy() {
        // The callback is cleared first so that neither thread delivers anything once teardown
        // begins.
        callback = null;

        if (recevThread != null) {
            // The receive thread exits on this flag or on the interrupt; blocking in receive ends
            // when its socket is closed below.
            exitRecvTh = true;
            try {
                recevThread.interrupt();
                SCLog.e(TAG, "recevThread.interrupt() socketnum="+socketNum);
            } catch (Exception e) {
                SCLog.e(TAG, "recevThread.interrupt() socketnum="+socketNum+", error="+e.getMessage());
                e.printStackTrace();
            }
            bufferDatas.clearQueue();
        }

        if (handlersendTh != null) {
            // The push thread checks this flag at the top of each pass; the interrupt cuts its
            // sleeps short.
            exitSendToDecodeTh = true;
            try {
                handlersendTh.interrupt();
                SCLog.e(TAG, "handlersendTh.interrupt() socketnum="+socketNum);
            } catch (Exception e) {
                SCLog.e(TAG, "handlersendTh.interrupt() socketnum="+socketNum+", error="+e.getMessage());
                e.printStackTrace();
            }
        }

        // udpSocket is static and shared, so only the socket 0 instance closes it; an extra
        // socket leaves it open for the instance still using it.
        if (socketNum == 0 && udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        if (udpNumSocket != null) {
            udpNumSocket.close();
            udpNumSocket = null;
        }

        bufferDatas.clearQueue();
        seqMap.clear();
        if (threadPool != null) {
            // shutdown accepts no new tasks but lets queued replies and loss checks finish.
            threadPool.shutdown();
        }
    }

    // 测试
    private void debugLog(String s) {
        Log.d(TAG, "[UdpSocket Decoder] " + s);
    }
}
