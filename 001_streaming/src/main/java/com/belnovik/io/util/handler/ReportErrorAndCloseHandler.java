/*
 * Ends the exception path of a pipeline. An exception reaching exceptionCaught is logged through
 * the injected logger with the fixed message, and the channel is closed.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;

/**
 * Logs an exception that reached it with its message and closes the channel. Stateless, so one
 * instance may be shared by every pipeline.
 */
@ChannelHandler.Sharable
public class ReportErrorAndCloseHandler extends ChannelHandlerAdapter {

    private final Logger logger;
    private final String message;

    public ReportErrorAndCloseHandler(Logger logger, String message) {
        this.logger = logger;
        this.message = message;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error(message, cause);
        // The exception is not passed on with fireExceptionCaught, so handlers after this one
        // never see it.
        ctx.close();
    }
}
