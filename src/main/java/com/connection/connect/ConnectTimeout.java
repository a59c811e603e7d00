/*
 * Tracks reconnection attempts and when the last socket was opened, and turns them into a wait
 * before the next connect and a socket timeout. increaseAttempts, resetAttempts and
 * markSocketOpened update the shared attempts and lastSocketTime fields. computeNextDelay and
 * scheduleConnect read those fields, build a delay that grows with attempts and is divided by k,
 * then subtract the time already passed since the socket opened. Subclasses decide through
 * isVerbose whether computeNextDelay logs.
 */
package com.connection.connect;

import text.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public abstract class ConnectTimeout {
public static final Random random = new Random();
// базовая задержка (в секундах) по номеру попытки
public static final int[] baseDelays= {0,0, 5,15,30,50,60};
// таймаут сокета (в секундах) по номеру попытки
public static final int []socketTimeouts= new int[]{20, 20, 30};
public final Logger logger;
public int attempts;
/**
 * Stays 0 until markSocketOpened is called, so the elapsed time is then huge and the first wait
 * comes out as 0.
 */
public long lastSocketTime=0;
                
public ConnectTimeout(Logger logger){
    this.logger = logger;
}


public abstract boolean isVerbose();

/**
 * Uses the whole random range, so it is the top of scheduleConnect's spread, in ms. For example,
 * attempts=3 and k=1 give (15+15+2)*1000 = 32000. Attempts of 0 or less give 0, and k=0 throws
 * ArithmeticException.
 */
public static int computeTimeout(int attempts, int k){
   return  attempts > 0 ?
      (randomRange(attempts) + baseDelay(attempts)+2) * 1000/k
      : 0;
}

public static int randomRange(int attempts) {
    return Math.min(attempts * 5, 20);
   }

public static int baseDelay(int attempts) {
    return baseDelays[Math.min(attempts, baseDelays.length-1)];
}

/**
 * Attempts 0 and 1 give 20000 ms; 2 or more give 30000 ms.
 */
public static int socketTimeout(int attempts) {
    return socketTimeouts[Math.min(attempts, socketTimeouts.length-1)] * 1000;
}

public int getAttempts(){
    return this.attempts;
}

public String formatTime(Calendar calendar) {
  StringBuffer buffer = new StringBuffer();
  int value;
  value = calendar.get(Calendar.HOUR_OF_DAY);
  if (value < 10) {
    buffer.append('0');
  }
  buffer.append(value);
  buffer.append(':');
  value = calendar.get(Calendar.MINUTE);
  if (value < 10) {
    buffer.append('0');
  }
  buffer.append(value);
  buffer.append(':');
  value = calendar.get(Calendar.SECOND);
  if (value < 10) {
    buffer.append('0');
  }
  buffer.append(value);
  buffer.append('.');
  value = calendar.get(Calendar.MILLISECOND);
  // Milliseconds are padded to three digits, so 5 ms prints as "005" and 50 ms prints as "050".
  if (value < 100) {
    buffer.append('0');
  }
  if (value < 10) {
    buffer.append('0');
  }
  buffer.append(value);
  return buffer.toString();
}
/**
 * Takes the timeout for the given attempt, not the field, minus the time since lastSocketTime, and
 * never goes below 0. For example, a 32000 ms timeout with the socket opened 12000 ms ago leaves
 * 20000.
 */
public long computeNextDelay(int attempt, int k) {
  long cur = System.currentTimeMillis();
  long timeFromSocket = cur - this.lastSocketTime;
  long timeout= computeTimeout(attempt, k);
  long ret = Math.max(0, timeout - timeFromSocket);
  if(isVerbose())
    logger.log("MaxTimeout:attmpt="+attempt+"("+this.attempts+");curTime="+cur
              +";lastSocket="+lastSocketTime+";timeFormSocket="+timeFromSocket
              +";timeout="+timeout+";k="+k
              +";nextIn="+ret, true);
  return ret;
}

public int getSocketTimeout() {
	return socketTimeout(this.attempts);
}

/**
 * Adds a uniform share of the range to base+2 seconds; for example, attempts=2, k=1 and a draw of
 * 0.5 give 7000+5000 = 12000 ms before the elapsed time is subtracted. Unlike computeNextDelay,
 * this method always logs.
 */
public long scheduleConnect(int k) {
  long cur = System.currentTimeMillis();
  long timeFromSocketOpen = cur - this.lastSocketTime;
  int baseDelay = 0;
  int randomRange = 0;
  long timeout = 0;
  if( this.attempts > 0){
  	baseDelay = baseDelay(this.attempts);
    randomRange = randomRange(this.attempts);
    timeout = (long)((baseDelay + 2)*1000 + (randomRange *1000* random.nextDouble()))/k;
  }

  long nextConnectIn = Math.max(0, timeout - timeFromSocketOpen);
  long socketTimeout = getSocketTimeout();

  Calendar calendar = Calendar.getInstance();
  calendar.setTime(new Date(this.lastSocketTime));
  // A lastSocketTime of 0 means no socket has been opened yet, so it is printed as UNKNOWN rather
  // than as the epoch.
  String lastSocketTimeString = this.lastSocketTime == 0 ? "UNKNOWN" :  formatTime(calendar);
  calendar.setTime(new Date(cur + nextConnectIn));
  String nextConnectAtString = this.formatTime(calendar);

  StringBuffer buffer = new StringBuffer("Timeout: N=");
  buffer.append(this.attempts).append(";lastSocketOpen=").append(lastSocketTimeString);
  buffer.append(";base=").append(baseDelay).append(";range=").append(randomRange);
  buffer.append(";timeout=").append(timeout).append(";k=").append(k);
  buffer.append(";wait=").append(nextConnectIn)
        .append(" ms").append(" nextConnect at:"+nextConnectAtString);
  buffer.append(";socketTimeout=").append(socketTimeout);
  logger.log(buffer.toString(), true);
  return nextConnectIn;

}


public void increaseAttempts() {
    this.attempts++;
    logger.log("Timeout attempt increased:"+this.attempts, true);
}


public void resetAttempts() {
	this.attempts = 0;
    logger.log("Timeout attempt reset:"+this.attempts, true);
}

public void markSocketOpened() {
	this.lastSocketTime = System.currentTimeMillis();
    logger.log("Opening socket:"+this.lastSocketTime, true);
  }

}
