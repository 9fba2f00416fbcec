/*
 * Sends metric points to an InfluxDB server over one Netty HTTP connection, batched as line
 * protocol. Points accumulate in buffer. Once at least 10000 bytes are waiting and the previous
 * request has been answered, the batch goes out as one POST to /write. readyToSend then stays
 * false until InfluxHttpClientHandler sees the response. connect must be called first; until it
 * succeeds readyToSend is false, so points only pile up and the null channel is not touched.
 */
package com.norvanix.oam.logflow;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxHttpClientConnection extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(InfluxHttpClientConnection.class);

    private Channel channel = null;
    private final EventLoopGroup eventGroup = new NioEventLoopGroup();
    private final ByteBuf buffer = Unpooled.buffer(1000000);
    /**
     * Set by a successful connect and by each response; volatile, so a value set on Netty's event
     * loop is visible to whichever thread calls addToBufferMetric.
     */
    private volatile boolean readyToSend = false;

    private final String host;
    private final int port;
    private final String db;
    private final String user;
    private final String password;
    private final String retention;

    public InfluxHttpClientConnection(String host, int port, String db, String user, String password, String retention) {
        this.retention = retention;
        this.password = password;
        this.user = user;
        this.db = db;
        this.port = port;
        this.host = host;
    }

    public void addToBufferMetric(Point p) {
        // Each point becomes one newline-terminated line: a 100-byte line adds 101 bytes, so about
        // 100 such points reach the 10000-byte send threshold.
        buffer.writeBytes(p.lineProtocol().getBytes(StandardCharsets.UTF_8));
        buffer.writeByte('\n');

        if (buffer.readableBytes() < 10000) {
            return;
        }
        if (!readyToSend)
            return;

        readyToSend = false;
        // Timestamps are sent at nanosecond precision, and the credentials, database and retention
        // policy travel URL-encoded in the query string.
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST,
                "/write?u=" + encode(user) + "&p=" + encode(password) + "&db=" + encode(db) + "&rp=" + encode(retention) + "&precision=n&consistency=one");
        request.headers().set(HttpHeaderNames.HOST, host + ":" + port);
        request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        request.headers().set(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.GZIP);
        request.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
        // Content-Length is taken before writeBytes, which drains the readable bytes of buffer to
        // zero; clear then resets it for the next batch.
        request.headers().set(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(buffer.readableBytes()));
        request.content().writeBytes(buffer);
        buffer.clear();
        channel.writeAndFlush(request);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Does nothing once shutdown has begun. This stops both the one-second retry chain and the
     * reconnects triggered by the handler.
     */
    public void connect() {
        if (eventGroup.isShuttingDown()) {
            return;
        }
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(eventGroup).channel(NioSocketChannel.class).handler(this);
        bootstrap.connect(host, port).addListener((ChannelFutureListener) future -> {
            if (future.isDone()) {
                if (future.isSuccess()) {
                    log.info("Connected to influx server!");
                    channel = future.channel();
                    setReady();
                } else {
                    log.error("Can not connect to influx server", future.cause());
                    eventGroup.schedule(this::connect, 1, TimeUnit.SECONDS);
                }
            }
        });
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline pipeline = socketChannel.pipeline();
        pipeline.addLast(new HttpClientCodec());
        pipeline.addLast(new InfluxHttpClientHandler(this));
    }

    public void setReady() {
        this.readyToSend = true;
    }

    public void shutdown() {
        if (eventGroup != null) {
            this.eventGroup.shutdownGracefully();
        }
    }
}
