/*
 * Defines the message format of an HTTP tunnel over abstract header and body readers and writers.
 * Data frames carry sequence, ack and length headers plus a hex signature from HashUtil.hmac256,
 * taken over those three numbers and the body. writeData and readData are the two halves and need
 * the same key. Challenge messages carry the endpoint ID, protocol version, frame size and window
 * as headers, with the challenge bytes as the body. Each method closes its reader or writer when
 * it finishes, so one call handles one message.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.HashUtil;
import com.dorviza.util.ThreadLocalResources;
import com.dorviza.util.actors.ID;

import java.io.IOException;
import java.io.Serializable;
import java.security.Key;

public class HttpProtocol {
	public static final long VERSION = 1;//HTTP tunnel protocol version.
	/**
	 * Both limits can be set by system properties; the default frame is 512*1024 = 524288 bytes,
	 * and readData rejects any larger declared length.
	 */
	public static final int MAX_CONTENT_LENGTH = Integer.getInteger("esko.wcr.tunnel.http.length",512*1024);//maximum data exchanged in single POST request.
	public static final int MAX_SEND_WINDOW = Integer.getInteger("esko.wcr.tunnel.http.window",6);//maximum send window.
	
	public interface ProtoReader {
		String readHeader(String key);
		int readBody(byte[] buffer, int offset, int length) throws IOException;
		void close();
	}
	
	public interface ProtoWriter {
		void writeHeader(String key, String value);
		void writeBody(byte[] body) throws IOException;
		void close();
	}
	
	public static final String SERVLET= "httptunnel.wcr";
	public static final String P_ID = "id";
	public static final String P_CMD ="cmd";
	public static final String P_USER ="user";
	public static final String P_HTTPV ="httpv";
	public static final String P_HTTPMINV ="httpminv";
	public static final String P_TUNNELV ="tunnelv";
	public static final String P_TUNNELMINV ="tunnelminv";
	public static final String P_MAX_CONTENT_LENGHT ="maxcl";
	public static final String P_MAX_SEND_WINDOW ="maxwin";
	
	public static final String CMD_HELLO="hello";
	public static final String CMD_AUTH="auth";
	public static final String CMD_INIT="init";
	public static final String CMD_DATA="data";
	public static final String CMD_CLOSE="close";
	
	private static final String H_CONTENT_LENGTH="Content-Length";
	private static final String PREFIX="WebCenter-Tunnel-";
	private static final String H_SEQ=PREFIX+"Sequence";
	private static final String H_ACK=PREFIX+"Ack";
	private static final String H_LENGTH=PREFIX+"Length";
	private static final String H_SIGN=PREFIX+"Signature";
	private static final String H_VERSION=PREFIX+"Version";
	private static final String H_MAX_CONTENT_LENGHT=PREFIX+"Frame-Size";
	private static final String H_MAX_SEND_WINDOW =PREFIX+"Frame-Window";
	private static final String H_ID=PREFIX+"ID";
	
	/**
	 * Size of the random filler body sent when a frame has no payload, so even an empty frame
	 * carries body bytes under the signature.
	 */
	private static final int BLOB_LENGTH = 32;
	
	/**
	 * A lenght below zero means no data at all (data is null) and zero means an empty payload;
	 * both are sent with a 32-byte filler body.
	 */
	public static final class Data implements Serializable{
		private static final long serialVersionUID = 295897934096944612L;
		public final long seq,ack;
		public final int lenght;
		public final byte[] data;
		Data(long seq, long ack, int lenght, byte[] data) {
			this.seq = seq;
			this.ack = ack;
			this.lenght = lenght;
			this.data = data;
		}
	}
	
	/**
	 * Parses the headers, bounds the length, reads exactly the body size that length implies, then
	 * verifies. A missing or non-numeric header surfaces as NumberFormatException rather than
	 * IOException. The reader is closed in every case.
	 */
	public static Data readData(Key key, ProtoReader reader) throws IOException{
		try {		
		long seq =  Long.parseLong(reader.readHeader(H_SEQ));
		long ack = Long.parseLong(reader.readHeader(H_ACK));
		int lenght = Integer.parseInt(reader.readHeader(H_LENGTH));
		if(lenght > MAX_CONTENT_LENGTH){
			throw new IOException("data length " + lenght + " above the maximum " + MAX_CONTENT_LENGTH);
		}
		String signature = reader.readHeader(H_SIGN);
		int readcounter = 0;
		byte[] data,blob;
		// Example: length 0 gives data = new byte[0] but still reads 32 filler bytes into blob;
		// length 1000 reads straight into data, which also serves as the signed blob.
		if(lenght < 0){
			data = null;
			blob = new byte[BLOB_LENGTH];
		}else if(lenght == 0){
			data = new byte[0];
			blob = new byte[BLOB_LENGTH];
		}else {
			data = new byte[lenght];
			blob = data;
		}
		// readBody may return fewer bytes than asked for, so this loops until the array is full; a
		// negative return means the body was shorter than announced.
		while(readcounter < blob.length){
			int read = reader.readBody(blob, readcounter, blob.length-readcounter);
			if(read < 0){
				throw new IOException("reader ended to soon");
			}
			readcounter+=read;
		}
		// The signature binds seq, ack and length to the body, so a change to any of them fails
		// here.
		if(!checkSignature(key, seq, ack, lenght, blob, signature)){
			throw new IOException("signature validation failure");
		}else {
			return new Data(seq, ack, lenght, data);
		}
		}finally {
			reader.close();
		}
	}
	
	public static void writeData(Key key, ProtoWriter writer, Data data) throws IOException{
		writer.writeHeader(H_SEQ, ""+data.seq);
		writer.writeHeader(H_ACK, ""+data.ack);
		writer.writeHeader(H_LENGTH, ""+data.lenght);
		byte[] blob;
		// The filler comes from a secure random source, and the reader drops it after
		// verification.
		if(data.lenght <= 0){
			blob = new byte[BLOB_LENGTH];
			ThreadLocalResources.getLocalSecureRandom().nextBytes(blob);
		}else{
			blob = data.data;
		}
		writer.writeHeader(H_SIGN, sign(key, data.seq, data.ack, data.lenght, blob));
		writer.writeBody(blob);
		writer.close();
	}
	
	public static final class Challenge implements Serializable {
		private static final long serialVersionUID = -2662133274775924747L;
		public final long version;
		public final ID id;
		public final int maxContentLength;
		public final int maxSendWindow;
		public final byte[] challenge;
		
		public Challenge(ID id, byte[] challenge, long version, int maxContentLength, int maxSendWindow){
			this.id = id;
			// The array is cloned so later changes to the caller's array do not alter the stored
			// challenge.
			this.challenge = challenge.clone();
			this.version = version;
			this.maxContentLength = maxContentLength;
			this.maxSendWindow = maxSendWindow;
		}
	}
	
	public static Challenge readChallenge(ProtoReader reader) throws IOException{
		try {
		ID id =  ID.fromFrameBytes(HashUtil.hex2Bin(reader.readHeader(H_ID)));
		long version =  Long.parseLong(reader.readHeader(H_VERSION));
		int maxContentLength = Integer.parseInt(reader.readHeader(H_MAX_CONTENT_LENGHT));
		int maxSendWindow = Integer.parseInt(reader.readHeader(H_MAX_SEND_WINDOW));
		// The body size comes from Content-Length, unlike data frames, whose size comes from their
		// own length header.
		int length = Integer.parseInt(reader.readHeader(H_CONTENT_LENGTH));
		byte[] challenge = new byte[length];
		int readcounter = 0;
		while(readcounter < challenge.length){
			int read = reader.readBody(challenge, readcounter, challenge.length-readcounter);
			if(read < 0){
				throw new IOException("reader ended to soon");
			}
			readcounter+=read;
		}
		return new Challenge(id, challenge, version, maxContentLength, maxSendWindow); 
		}finally {
			reader.close();
		}
	}

	public static void writeChallenge(ProtoWriter writer, Challenge challenge) throws IOException{
		writer.writeHeader(H_ID, HashUtil.bin2Hex(challenge.id.toFrameBytes()));
		writer.writeHeader(H_VERSION, ""+challenge.version);
		writer.writeHeader(H_MAX_CONTENT_LENGHT, ""+challenge.maxContentLength);				
		writer.writeHeader(H_MAX_SEND_WINDOW, ""+challenge.maxSendWindow);				
		writer.writeBody(challenge.challenge);
		writer.close();
	}

	/**
	 * The numbers go to the MAC as long bytes, with the int length widened first, so sign and
	 * checkSignature must keep the same field order.
	 */
	static String sign(Key key, long seq, long ack, int lenght, byte[] blob) { 
		return HashUtil.bin2Hex(HashUtil.hmac256(key, HashUtil.long2bytes(seq), HashUtil.long2bytes(ack), HashUtil.long2bytes(lenght), blob));
	}
	
	/**
	 * The hex signature is decoded back to bytes and checked with HashUtil.hmac256verify over the
	 * same fields sign uses.
	 */
	static boolean checkSignature(Key key, long seq, long ack, int lenght, byte[] blob, String signature){ 
		return HashUtil.hmac256verify(HashUtil.hex2Bin(signature), key, HashUtil.long2bytes(seq), HashUtil.long2bytes(ack), HashUtil.long2bytes(lenght), blob);
	}
}
