/*
 * Puts a key and value on the channel the moment the handler joins the pipeline, before any event
 * runs. Placed in a client bootstrap's handler, it sets the value before the connect completes.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

/**
 * Sets an attribute on the channel as soon as it is added to the pipeline, so the value is there
 * before the channel becomes active. With selfRemoval it then removes itself; otherwise it stays
 * as a pass-through.
 */
public class AttributeAppender<T> extends ChannelHandlerAdapter {

    private final AttributeKey<T> key;
    private final T value;
    private final boolean selfRemoval;

    public AttributeAppender(AttributeKey<T> key, T value, boolean selfRemoval) {
        this.key = key;
        this.value = value;
        this.selfRemoval = selfRemoval;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        ctx.attr(key).set(value);
        if (selfRemoval) {
            // Removing itself inside handlerAdded leaves no trace in the pipeline, while the
            // attribute stays set.
            ctx.pipeline().remove(this);
        }
    }
}
