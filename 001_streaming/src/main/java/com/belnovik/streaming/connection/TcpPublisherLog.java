/*
 * Writes one access-log line per released publisher socket: host and port, accept and release
 * times, the URI, bytes received, and the resolved country and city.
 */
package com.belnovik.streaming.connection;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TcpPublisherLog
{
  private static final Logger LOGGER = LoggerFactory.getLogger(TcpPublisherLog.class);
  // address | accept time | release time | uri | bytes in | country | city
  private static final String LOG_FORMAT = "%1$s | [%2$td/%2$tb/%2$tY:%2$tT %2$tz] | [%3$td/%3$tb/%3$tY:%3$tT %3$tz] | '%4$s' | %5$d | '%6$s' | '%7$s'";

  private TcpPublisherLog()
  {
  }

  public static void released(SocketStreamingConnection connection)
  {
    // Unlike the subscriber log, the address keeps its port and the full URI is logged, query
    // included.
    LOGGER.info(String.format(Locale.US, LOG_FORMAT,
      connection.remoteAddress(),
      connection.acceptTime(),
      System.currentTimeMillis(),
      connection.getUri(),
      connection.bytesIn(),
      connection.country(),
      connection.city()));
  }

}
