/*
 * Implements the component lifecycle as final template methods. init stores the context before
 * calling doInit, so subclasses can use getStreamingContext during setup. shutdown runs doShutdown
 * and then clears the context.
 */
package com.belnovik.streaming.context;

public abstract class AbstractStreamingComponent implements StreamingComponent
{

  private StreamingContext context;

  @Override
  public final void init(StreamingContext context) throws StreamingComponentException
  {
    this.context = context;

    doInit();
  }

  protected abstract void doInit() throws StreamingComponentException;

  @Override
  public final void shutdown() throws StreamingComponentException
  {
    try
    {
      doShutdown();
    }
    finally
    {
      // Cleared even when doShutdown throws, so getStreamingContext returns null after any
      // shutdown attempt.
      this.context = null;
    }
  }

  protected abstract void doShutdown() throws StreamingComponentException;

  @Override
  public StreamingContext getStreamingContext()
  {
    return context;
  }
}
