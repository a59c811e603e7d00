/*
 * Wraps a ready-made logon payload and frames it as message type X, with tag 8 set to 1 and the
 * body length in tag 9. No checksum field is added. The message is never silent, compressed or
 * encrypted; encrypt returns its input and getBody decodes the payload with the default charset.
 */
package com.connection.connect;

import com.connection.fix.FixUtils;
import text.CoreUtils;

import java.io.ByteArrayOutputStream;

public class LogonMessage implements OutboundMessage,OutboundMessage.BinaryMessage,ConnectionMarker{
    public final byte[]payload;
    
    public LogonMessage(byte[]payload){
        this.payload = payload;
    }

    @Override
    public boolean isSilent(){
        return false;
    }

    @Override
    public long getSendTime(){
        return Long.MAX_VALUE;
    }

    @Override
    public String getBody(){
        return new String(payload);
    }

    @Override
    public boolean isBinary(){
        return false;
    }

    @Override
    public byte[] getBytes(){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8000);

        StringBuffer header = new StringBuffer();
        header.append(8);
        header.append('=');
        header.append("1");
        header.append(FixUtils.sohString);
        header.append(9);
        header.append('=');
        header.append("0000");
        header.append(FixUtils.sohString);

        // offset is 11, the length of "8=1", SOH, "9=0000", SOH, so the placeholder sits at 6..9.
        // The body length is the 5 characters of "35=X" plus SOH, plus the payload; for example,
        // 100 payload bytes give 105, passed to CoreUtils.padLeft with width 4.
        int offset = header.length();

        header.append(35);
        header.append('=');
        header.append("X");
        header.append(FixUtils.sohString);

        // подставляем длину тела на место "0000"
        header.replace(
         6, 10,
         CoreUtils.padLeft(header.length() - offset+payload.length, 4));

        // A write failure is only printed, and whatever was written so far is still returned.
        try{
            buffer.write(header.toString().getBytes());
            buffer.write(payload);
        }catch(Exception e){
            e.printStackTrace();
        }

        return buffer.toByteArray();
    }

    @Override
    public boolean needsEncryption(){
        return false;
    }

    @Override
    public String encrypt(String data){
        return data;
    }

    @Override
    public String getDescription(){
        return null;
    }

    @Override
    public boolean isCompressed(){
        return false;
    }

    @Override
    public void setSecure(boolean secure){
    }
}
