/*
 * Accepts node connections on a non-blocking selector loop, reads one length-prefixed header
 * packet from each, and hands authenticated sockets to PullServiceManager as CREATE events.
 * Partial reads are kept per channel in cache until the frame is complete. Once it is, the channel
 * is removed from the selector and from cache. init must run before the thread starts, since run
 * uses the selector it opens; init also starts PullServiceManager. close stops the loop and joins
 * the thread.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.HeaderResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BinFlowServerService extends Thread {
    private static final Logger log = LoggerFactory.getLogger(BinFlowServerService.class);
    @Value("${listening_port:7777}")
    private Integer listening_port;

    @Autowired
    private PullServiceManager pullServiceManager;

    private ServerSocketChannel serverSocket;
    private Selector selector;
    /**
     * Per-client 1000-byte receive buffer, present from accept until the header frame is complete
     * or the client is dropped; a readable key with no entry is ignored.
     */
    private HashMap<SocketChannel, ByteBuffer> cache = new HashMap<>();

    @Autowired
    @Qualifier("security_key")
    private String signSalt;
    /**
     * Shared SHA-256 instance, used only from the selector thread through checkSignature, which
     * resets it first.
     */
    private MessageDigest digest;
    private boolean running = true;

    public void init() throws IOException, NoSuchAlgorithmException {
        serverSocket = ServerSocketChannel.open();
        serverSocket.bind(new InetSocketAddress(listening_port));
        digest = MessageDigest.getInstance("SHA-256");
        selector = Selector.open();

        serverSocket.configureBlocking(false);

        serverSocket.register(selector, SelectionKey.OP_ACCEPT, null);
        pullServiceManager.start();
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The one-second timeout makes the loop recheck running even with no client
                // activity. Selected keys are removed by hand because the selector does not clear
                // that set itself.
                if (selector.select(1000) > 0) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        it.remove();
                        processSelectionEvent(key);
                    }
                }
            } catch (IOException e) {
                log.error("Server socket exception", e);
            }
        }
    }

    private void processSelectionEvent(SelectionKey key) {
        if (key.isAcceptable()) {
            try {
                SocketChannel client = serverSocket.accept();
                if (log.isDebugEnabled()) {
                    log.debug("Accept new connection from " + client.getRemoteAddress().toString());
                }
                cache.put(client, ByteBuffer.allocate(1000));
                client.configureBlocking(false);
                client.register(selector, SelectionKey.OP_READ, null);

            } catch (IOException e) {
                log.info("Exception while accept new connection", e);
            }
        }
        if (key.isReadable()) {
            try {
                SocketChannel client = (SocketChannel) key.channel();
                if (!cache.containsKey(client)) {
                    return;
                }
                ByteBuffer buffer = cache.get(client);
                int read = 0;
                // The length prefix is read first, with the limit held at 2, so no frame bytes are
                // consumed before the size is known.
                if (buffer.position() < 2) {
                    buffer.limit(2);
                    read = client.read(buffer);
                }

                if (buffer.position() < 2 && read >= 0) {
                    return;
                }

                // a client that closed (read -1) is dropped, else its key stays readable for ever
                int size = buffer.getShort(0);
                // Besides closed clients, sizes that are negative when read as a signed big-endian
                // short, or larger than the 1000-byte buffer, are refused.
                if (read < 0 || size < 0 || size > 1000) {
                    key.cancel();
                    cache.remove(client);
                    dropConnection(client);
                    return;
                }
                // The size counts its own two prefix bytes, which processConnection skips again: a
                // value of 50 means 48 more bytes after the prefix.
                buffer.limit(size);
                read = client.read(buffer);

                // A complete frame takes the channel out of the selector and cache before
                // handover; an end of stream before that drops it.
                if (buffer.position() == size) {
                    key.cancel();
                    cache.remove(client);
                    processConnection(client, buffer);
                } else if (read < 0) {
                    key.cancel();
                    cache.remove(client);
                    dropConnection(client);
                }
            } catch (Exception e) {
                log.error("Can not process client socket", e);
                key.cancel();
                cache.remove(key.channel());
                dropConnection((SocketChannel) key.channel());
            }
        }
    }

    /**
     * After the fields skipped below comes one type byte, which must equal the ordinal of
     * HEADER_RESOURCE. The serialized HeaderResource fills the rest of the frame.
     */
    private void processConnection(SocketChannel client, ByteBuffer buff) {
        buff.flip();
        try {
            // skip the size prefix and two long fields preceding the packet type
            buff.getShort();
            buff.getLong();
            buff.getLong();
            int type = buff.get();
            if (type != MetricType.HEADER_RESOURCE.ordinal()) {
                throw new Exception("Invalid header packet: ");
            }

            HeaderResource header = parseHeaderResource(buff);
            checkSignature(header);
            // Once verified, the socket is switched to blocking mode with keep-alive and a 1 MiB
            // receive buffer before PullServiceManager takes it over.
            client.configureBlocking(true);
            client.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
            client.setOption(StandardSocketOptions.SO_RCVBUF, 1048576);
            NodeChangeEvent evt = new NodeChangeEvent(EventType.CREATE);
            evt.setClient(client);
            evt.setHeaderResource(header);
            pullServiceManager.addEvent(evt);
        } catch (Exception e) {
            log.error("Can process client connection", e);
            dropConnection(client);
        }
    }

    /**
     * The expected signature is SHA-256 over the UTF-8 bytes of nodeId, hostname and signSalt,
     * concatenated in that order. Any difference from header.signature throws, and
     * processConnection then closes the socket.
     */
    private void checkSignature(HeaderResource header) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(header.nodeId.getBytes(StandardCharsets.UTF_8));
        os.write(header.hostname.getBytes(StandardCharsets.UTF_8));
        os.write(signSalt.getBytes(StandardCharsets.UTF_8));
        os.close();
        digest.reset();
        byte[] sign = digest.digest(os.toByteArray());
        if (!Arrays.equals(sign, header.signature)) {
            throw new IOException("Sign is mismatch. ");
        }
    }

    private HeaderResource parseHeaderResource(ByteBuffer buff) {
        byte[] bytes = new byte[buff.limit() - buff.position()];
        buff.get(bytes);
        return HeaderResource.deserialize(bytes);
    }

    private void dropConnection(SocketChannel client) {
        try {
            client.close();
        } catch (IOException e) {
            log.error("Can not close socket", e);
        }
    }

    /**
     * Clears running so the loop stops, closes the selector and server socket, then waits for the
     * thread with join.
     */
    public void close() {
        running = false;
        try {
            selector.close();
        } catch (Exception e) {
            log.error("Can not close selector", e);
        }
        try {
            serverSocket.close();
        } catch (Exception e) {
            log.error("Can not close socket", e);
        }
        try {
            join();
        } catch (Exception e) {
            log.error("Can not terminate service", e);
        }
    }
}
