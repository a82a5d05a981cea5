/*
 * Lifecycle contract for parts a streaming context drives: init with that context, later shutdown.
 */
package com.belnovik.streaming.context;

public interface StreamingComponent
{

  void init(StreamingContext context) throws StreamingComponentException;

  void shutdown() throws StreamingComponentException;

  StreamingContext getStreamingContext();

}
