package com.connection.connect;

import text.AppLog;
import text.CoreUtils;
import text.Logger;
import threads.NamedThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Класс преназначен для чтения ответов сервера из буффера
 */
public class StreamReader extends NamedThread{
    /**
     * The flag is static: requestStop sets it and each new reader's constructor clears it again.
     * Only isStopped reads it; a reader checks stopRequests instead, so a reader created later
     * does not resume one that was stopped.
     */
    public static volatile boolean stopped;
    // число запросов остановки; читатель останавливается, если оно изменилось после его создания
    private static final AtomicInteger stopRequests = new AtomicInteger();
    private final int stopMark = stopRequests.get();
    // читаем до 16кб за раз
    public final byte []buffer = new byte[16*1024];
    // в момент, когда приложение начинает получать данные, надо вызвать Callback
    public Connection.Callback callback;
    // соединение, в буфер сообщений которого передаются данные
    public final Connection connection;
    public final Logger logger;
    public static boolean isStopped() {
        return stopped;
    }
    public static void requestStop() {
        stopped = true;
        stopRequests.incrementAndGet();
    }
    public final InputStream  input;

    public StreamReader(String myName, Connection connection, InputStream input,
            Connection.Callback callback, Logger logger){
        super(myName);
        this.logger = logger;
        this.connection = connection;
        this.input = input;
        this.callback = callback;
        stopped = false;
    }

    public volatile boolean notified;

    @Override
    public void execute() {
        logger.log("StreamReader.started", true);
        long starttime = System.currentTimeMillis();
        try {
            // получатель данных
            MessageBuffer messageBuffer = connection.getQueue();
            int read;
            // Once requestStop is set, the loop keeps reading but ignores the bytes until isAlive
            // or isRunning turns false or the stream ends.
            while (isAlive() && isRunning()){
                int available = input.available();
                // читаем максимум 16КБ за раз
                int length = 1;
                if(available > 0){
                  length = Math.min(available, buffer.length);
                }else{
                  // данных пока нет: читаем по одному байту
                  Thread.yield();
                }
                long readStart = System.currentTimeMillis();
                // позитивные цифры количество считанных байтов
                read = input.read(buffer, 0, length);
                long readFinish = System.currentTimeMillis();

                // A read that completes after the stop request is thrown away rather than handed
                // to the message buffer.
                if (stopRequests.get() != stopMark) {
                    // поток можно не обрабатывать
                    if (read < 0) {
                        break;
                    }
                    continue;
                } else {
                    if (read > 0) {
                        // The callback fires once, on the first non-empty read, and only while the
                        // thread is still running.
                        if(!notified && isAlive() &&
                           isRunning()){
                            if(logger.extLogEnabled()){
                                logger.log("StreamReader: readed = "+Integer.toString(read)
                                            +"; available = "+Integer.toString(available)+"; notifying callback");
                            }
                            callback.call();
                            notified = true;
                        }
                        // A single-byte read goes through appendByte when more data is already
                        // waiting, and through append with the read count otherwise.
                        if(length == 1 ){
                          // Значит, в буференом потоке еще есть что-то
                          if(input.available() > 0)
                            messageBuffer.appendByte(buffer);
                          else{
                            messageBuffer.append(buffer, read);
                            Thread.yield();
                          }
                        }else{
                          messageBuffer.append(buffer, read);
                          Thread.yield();
                        }
                    } else
                        if (read < 0) {
                            if (isAlive() && isRunning()) {
                                // When a flush is pending, EOF counts as the expected end after
                                // logout, so no second logout is sent.
                                if(connection.isFlushPending()){
                                    logger.log("StreamReader got EOF after logout", true);
                                }else{
                                    // дожидаемся, пока все полученные данные будут разобраны
                                    synchronized (messageBuffer) {
                                        int dataLength = messageBuffer.getLength();
                                        boolean dispatching = messageBuffer.isEnded();
                                        logger.warning("    isDispatching=" + dispatching + "; data.length=" + dataLength);
                                        // Waiting only when data is left or dispatch is still
                                        // running means no notify is needed on an already drained
                                        // buffer.
                                        if(dataLength > 0 || dispatching) {
                                          messageBuffer.setFlagged(true);
                                          logger.warning("     waiting till all data dispatched...");
                                          // This blocks until whoever handles the flagged buffer
                                          // calls notify on it, so sendLogout runs only after the
                                          // received data has been parsed.
                                          messageBuffer.wait();
                                          logger.warning("     waiting till all data dispatched done");
                                        }
                                    }
                                    this.connection.sendLogout("EOF");
                                }
                                break;
                            }
                        }
                    }
            }
        } catch (IOException ioe) {
            // Errors that arrive after the thread was stopped are dropped without logging and
            // without a logout.
            if (isAlive() && isRunning()) {
                final String errorDescr = AppLog.describeError(ioe);
                logger.err("StreamReader.read error: "+ errorDescr);
              long time = System.currentTimeMillis() - starttime;
              logger.log("StreamReader  uptime was: "+Long.toString(time)+"ms = "+ CoreUtils.formatDuration(time), true);
              this.connection.sendLogout(errorDescr);

            }
        } catch (Exception e) {
            if (isAlive() && isRunning()) {
                final String errorDescr = AppLog.describeError(e);
                logger.err("StreamReader.error: "+ errorDescr);
              this.connection.sendLogout(errorDescr);
            }
        } 
        logger.log("StreamReader.finished", true);
    }
     
}
