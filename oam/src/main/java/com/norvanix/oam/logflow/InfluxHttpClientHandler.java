/*
 * Reads InfluxDB responses on the connection's pipeline. Any response, success or error status,
 * re-enables sending of the next batch, and a failed channel is closed so that channelInactive
 * reconnects.
 */
package com.norvanix.oam.logflow;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxHttpClientHandler extends SimpleChannelInboundHandler<HttpObject> {
    private static final Logger log = LoggerFactory.getLogger(InfluxHttpClientHandler.class);
    private InfluxHttpClientConnection connection;

    public InfluxHttpClientHandler(InfluxHttpClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            // Statuses above 299 are only logged; readiness is restored either way.
            if(response.status().code() > 299) {
                log.error("Error response from influx server: " + response.status().toString());
            }
            connection.setReady();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // a dropped connection is made again, unless it was shut down
        connection.connect();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Influx HTTP connection error", cause);
        // Closing fires channelInactive, which calls connect again.
        ctx.close();
    }
}
