package com.belnovik.streaming.context;

import com.belnovik.streaming.StreamingException;

/**
 * The base class for checked exceptions thrown by a streaming context.
 *
 */
public class StreamingContextException extends StreamingException
{
    public StreamingContextException()
    {
        super();
    }

    public StreamingContextException(String message)
    {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, since activate and deactivate declare only this
     * type.
     */
    public StreamingContextException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StreamingContextException(Throwable cause)
    {
        super(cause);
    }
}
