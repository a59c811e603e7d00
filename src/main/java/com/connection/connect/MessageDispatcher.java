package com.connection.connect;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.fix.FixUtils;
import fields.TagField;
import protocol.KeyExchangeMessage;
import protocol.MessageParser;
import protocol.SecureConnectionHandler;
import protocol.SecureConnectionListener;
import text.AppLog;
import text.ByteSource;
import text.CoreUtils;
import text.HttpError;
import text.InflatingSource;
import text.Logger;
import text.StringSplitter;
import text.Timer2;
import threads.BaseChannelThread;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class MessageDispatcher extends BaseChannelThread implements SecureConnectionListener {
    public final MessageBuffer inbound = new MessageBuffer();
    public final Logger logger;
    public final MessageBuffer buffer;
    public ConnectionCallbacks listener;
    public final AtomicBoolean binaryMode = new AtomicBoolean(true);
    public final MessageParser framer = new MessageParser();
    public volatile boolean stopped;
    public final SecureConnectionHandler secureChannel;

    public MessageDispatcher(String name, MessageBuffer buffer, ConnectionParams params, String routeTag, Logger logger) {
        super( name );
        this.logger = logger;
        this.buffer = buffer;
        secureChannel = params.isSecureConnect() ? new SecureConnectionHandler(this, routeTag, params, logger ) : null;
    }

    public SecureConnectionHandler getSecureChannel() {
        return secureChannel;
    }

    public abstract void onAuthMessage(final byte[] authMsg, MobileAuthParams.XYZAuthMessageType type);

    public void processAuthMessage(byte[] buf, int pos, int len) {
        final byte[] headerBytes = new byte[len];
        System.arraycopy( buf, pos, headerBytes, 0, len );
        final String header = new String(headerBytes);
        final int soh = header.indexOf( FixUtils.SOH );

        final StringSplitter st = new StringSplitter(header.substring(0, soh), "=");
        if (st.hasMoreTokens()) {
            // skip the tag
            st.nextToken();
        }
        final String msgType;
        if (st.hasMoreTokens()) {
            msgType = st.nextToken();
        } else {
            msgType = null;
        }

        if (CoreUtils.stringsEqual(msgType, "X")) {
            final byte[] bytes = new byte[len];
            System.arraycopy(buf, pos + "X".length() + 4, bytes, 0, len - "X".length() - 4);
            onAuthMessage(bytes, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
        } else {
            logger.err(String.format("Dispatcher.processAuthMsg failed to parse message with type = \"%s\" body:%s", msgType, header));
        }
    }

    public boolean processCompressed(byte[] input, int pos, boolean binary) {
        try {
            final String str = FixUtils.bytesToString(input, 0, input.length);
            final boolean secure = isSecureSession();
            if (secure) {
                input = FixUtils.parseRawData( str);
            }
            final int inflateBuf = input.length;
            /* Decompress the bytes */
            final ByteArrayOutputStream output = new ByteArrayOutputStream(inflateBuf);
            final ByteSource iis = InflatingSource.create(input);
            if (!secure) {
                iis.skip(pos);
            }
            final int bytes = iis.drainTo(output);
            input = output.toByteArray();

            final MessageBuffer inflaterBuffer = new MessageBuffer(input, bytes, binary);
            while (isAlive() && isRunning()) {
                final boolean processed = processNext(inflaterBuffer);
                if (!processed) break;
            }
        } catch (Exception exc) {
            logger.err("Error processing compressed msg: " + AppLog.describeError(exc));
            logger.err("Unable to recover the stream - disconnecting");
            onDisconnect("decompressing error");
            return false;
        }
        return true;
    }

    public int drainMessages() {
        int nmsgs = 0;
        while (isAlive() && isRunning() && processNext(inbound)) {
            nmsgs++;
            Thread.yield();
        }
        return nmsgs;
    }

    public abstract void onFixMessage(String fixMessage, boolean silent );

    public boolean processNext(MessageBuffer inbound) {
        if (binaryMode.get()) {
            return processBinaryMessage(inbound    );
        }
        final byte[] data = inbound.getData();
        int available = inbound.getLength();
        int dataStart = inbound.findBodyStart();

        if (dataStart == 0) return false;
        String header = new String(data, 0, dataStart);
        final boolean secure = (header.indexOf(SECURE_ON_TAG) >= 0) || header.indexOf(SECURE_OFF_TAG) >= 0;
        if (secure) {
            dataStart = inbound.indexOfSeparator(3);
            if (dataStart <= 0) return false;
            header = new String(data, 0, dataStart);
        }
        if (((header.indexOf("8=") == -1) || (header.indexOf("9=") == -1)) && !secure) {
            // header lacks 8= or 9=
            logger.err(String.format("NOT a FIX header: '%s' dropping connection", header));
            onDisconnect("invalid FIX header");
            return false;
        }
        final StringSplitter st = new StringSplitter(header, "\u0001");
        final TagField version = new TagField(st.nextToken());
        final TagField bodyLengthField = new TagField(st.nextToken());
        final TagField msgTypeField = st.hasMoreTokens() ? new TagField(st.nextToken()) : bodyLengthField;
        final int length = msgTypeField.toInt();
        if (length < 0) {
            logger.err(String.format("Invalid FIX body length %d in header '%s' dropping connection", length, header));
            onDisconnect("invalid FIX body length");
            return false;
        }
        if (available - dataStart < length) return false;
        final int endOfMessage = dataStart + length;
        final String msgType = CoreUtils.sanitize(version.getValue());
        if ("FIXCOMP".equals(msgType)) {
            if (!processCompressed(data, dataStart, inbound.isCompressed())) {
                return false;
            }
            inbound.consume(endOfMessage);
        } else if ("O".equals(msgType)) {
            try {
                processOutOfBand(data, dataStart, length);
            } catch (Exception exc) {
                logger.err("Error processing out-of-band msg", exc);
            }
            inbound.consume(endOfMessage);
        } else if ("1".equals(msgType)) {
            if (available < endOfMessage) {
                if (logger.extLogEnabled()) logger.log("Need more data for auth msg");
                return false;
            }
            try {
                processAuthMessage(data, dataStart, length);
                inbound.consume(endOfMessage);
            } catch (Throwable exc) {
                onDisconnect("auth error");
                logger.err("Error processing auth msg: " + AppLog.describeError(exc));
            }
        } else if ("FIX.4.1".equals(msgType)) {
            // need room for the 7-byte trailer that ends with a separator
            if (available < endOfMessage + 7) return false;
            String msgText = null;
            try {
                if (data[endOfMessage + 6] != 1) {
                    logger.err("Error: last character of fix msg must be separator");
                }
                msgText = new String(data, dataStart, endOfMessage + 7 - dataStart - 7);

                onFixMessage(msgText, inbound.isCompressed());
            } catch (Exception exc) {
                logger.err("Error processing FIX msg :" + AppLog.describeError(exc) + " : '" + msgText + "'", exc);
            } catch (Throwable exc) {
                logger.err("----- Unhandled error during processing FIX msg: " + AppLog.describeError(exc) + " : '" + msgText + "'", exc);
            }
            inbound.consume(endOfMessage + 7);
        } else {
            logger.err("Error: unknown fix type " + msgType);
            inbound.consume(header.indexOf('\u0001') + 1);
        }
        return true;
    }

    public boolean processBinaryMessage(MessageBuffer inbound) {
        if (inbound.getLength() < 8) return false;
        final byte[] data = inbound.getData();
        final int messageLength = framer.readLength( data);
        if (messageLength <= 0) {
            logger.err("Invalid binary message length " + messageLength + " dropping connection");
            onDisconnect("invalid message length");
            return false;
        }
        if (inbound.getLength() >= messageLength) {
            framer.dispatch( data, messageLength, true, getSecureChannel() );
            inbound.consume(messageLength);
            return true;
        }
        return false;
    }

    public abstract void onDisconnect(String reason);


    public void processOutOfBand(byte[] data, int dataStart, int length) {
        onOutOfBandMessage(data, dataStart, length);
    }

    public abstract void handleNotice(HttpError msg);

    public boolean processSecureMessage(String header, String lengthStr) {
        byte[] in;
        if (!CoreUtils.isNotBlank(header) || !CoreUtils.isNotBlank(lengthStr))
            return false;
        if (!CoreUtils.stringsEqual(header.length() + "", lengthStr)) {
            logger.err(String.format("BaseDispatcher.processSecureMsg failed: Data length=\"%s\" doesn't match to check-length=\"%s\"", header.length(), lengthStr));
            return false;
        }
        try {
            if (DECRYPT_LOG.enabled) {
                DECRYPT_LOG.start();
            }
            in = getSecureChannel().getOutboundCipher().decrypt( header);
            if (DECRYPT_LOG.enabled) {
                DECRYPT_LOG.stop();
            }
            if (DECRYPT_LOG.enabled) {
                logger.log(DECRYPT_LOG.summary(), true);
            }
        } catch (Throwable exc) {
            logger.err("BaseDispatcher.processFixMsg: failed to read encrypted data", exc);
            throw new SecurityException("Encryption failed");
        }
        final MessageBuffer inflaterBuffer = new MessageBuffer(in, in.length, true);
        while (isAlive() && isRunning()) {
            final boolean processed = processNext(inflaterBuffer);
            if (!processed) break;
        }
        return true;
    }

    public MessageBuffer getInbound() {
        return inbound;
    }

    public ConnectionCallbacks getListener() {
        return listener;
    }

    public void setListener(ConnectionCallbacks listener) {
        this.listener = listener;
    }

    public void startReader() {
        if (logger.extLogEnabled()) {
            logger.log("Start " + getName());
        }
        start();
    }

    public boolean isSecureSession() {
        final MobileAuthParams params = AuthenticationHandler.getMobileAuthParams();
        return (params != null && params.requiresXyzAuth());
    }

    public void shutdown() {
        synchronized (buffer) {
            stopped = true;
            buffer.notifyAll();
        }
    }

    public abstract void attachPeer(MessageDispatcher peer);

    public KeyExchangeMessage beginSecureSession() {
        binaryMode.set(true);
        return new KeyExchangeMessage(secureChannel.getCipherContext());
    }

    public MessageBuffer getBuffer() {
        return buffer;
    }

    public static final String SECURE_ON_TAG = FixUtils.sohString + "8098=" + "1" + FixUtils.sohString;
    public static final String SECURE_OFF_TAG = FixUtils.sohString + "8098=" + "0" + FixUtils.sohString;
    public static final Timer2 DECRYPT_LOG = new Timer2("BaseDispatcher - decrypt: ", false);

    public boolean isStopped() {
        return stopped;
    }
}
