/*
 * Writes one access-log line per released HTTP subscriber as pipe-separated fields, with the
 * accept and release times rendered as dates. Callers can pass their own logger or use the class
 * logger; both paths share the same formatting.
 */
package com.belnovik.streaming.connection;

import com.belnovik.io.endpoint.EndpointUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpSubscriberLog
{
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpSubscriberLog.class);
  // host | accept time | release time | path | bytes out | user-agent | referrer | query | country | city | secure | listener id
  private static final String LOG_FORMAT = "%1$s | [%2$td/%2$tb/%2$tY:%2$tT %2$tz] | [%3$td/%3$tb/%3$tY:%3$tT %3$tz] | '%4$s' | %5$d | '%6$s' | '%7$s' | '%8$s' | '%9$s' | '%10$s' | '%11$s' | '%12$s'";

  private HttpSubscriberLog()
  {
  }

  public static void released(HttpTargetConnection connection)
  {
    released(connection, LOGGER);
  }

  public static void released(HttpTargetConnection connection, Logger logger)
  {
    String remoteAddress = connection.remoteAddress();

    logger.info(String.format(Locale.US, LOG_FORMAT,
      remoteAddress.substring(0, remoteAddress.lastIndexOf(':')),
      connection.acceptTime(),
      System.currentTimeMillis(),
      connection.getUri().getPath(),
      connection.bytesOut(),
      connection.userAgent(),
      connection.referrer(),
      connection.getUri().getQuery(),
      connection.country(),
      connection.city(),
      EndpointUtil.isSecure(connection.getChannel()) ? "secure" : null,
      connection.listenerId()));
  }

}
