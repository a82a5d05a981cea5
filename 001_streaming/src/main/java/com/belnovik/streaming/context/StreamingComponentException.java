/*
 * Failure raised by a component's init or shutdown. As a StreamingContextException, it is also
 * caught by code that handles context failures, and it offers the usual message and cause
 * constructors.
 */
package com.belnovik.streaming.context;

public class StreamingComponentException extends StreamingContextException
{

  public StreamingComponentException()
  {
  }

  public StreamingComponentException(String message)
  {
    super(message);
  }

  public StreamingComponentException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public StreamingComponentException(Throwable cause)
  {
    super(cause);
  }
}
