package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import static com.dorviza.wcr.tunnel.tcp.wcrhttp.HttpProtocol.*;

import com.dorviza.util.HashUtil;
import com.dorviza.util.actors.HasId;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.impl.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Client side of the HTTP tunnel. The hello and auth exchange sets id and key. Init, data and
 * close are then signed POSTs to the servlet URL carrying that id.
 */
class HttpAdaptor implements HasId , Cloneable {
	private static final Logger log = LogFactory.getLogger(HttpAdaptor.class);

	private static final class HCReader implements ProtoReader {
		final HttpResponse response;
		final InputStream in;
		private HCReader(HttpResponse response) throws IllegalStateException, IOException {
			this.response = response;
			this.in = response.getEntity().getContent();
		}
		@Override
		public String readHeader(String key) {
			// HttpClient's getFirstHeader returns null for an absent header, so a missing header
			// fails here with a NullPointerException.
			return response.getFirstHeader(key).getValue();
		}

		@Override
		public int readBody(byte[] buffer, int offset, int length) throws IOException {
			return in.read(buffer, offset, length);
		}

		@Override
		public void close() {
			try {
				in.close();
			} catch (IOException e) {
				log.log(Level.SEVERE, "issue when consumig entity", e);
			}
		}
		
	}
	
	private static final class HCWriter implements ProtoWriter {
		HttpPost post;
		public HCWriter(HttpPost post){
			this.post=post;
		}
		@Override
		public void writeHeader(String key, String value) {
			post.setHeader(key, value);
		}

		@Override
		public void writeBody(byte[] body) throws IOException {
			// The whole body is buffered in memory and sent when the post executes.
			post.setEntity(new ByteArrayEntity(body));
		}

		@Override
		public void close() {}
	}
	
	private final String username;
	private final String passMD5Base64;
	private volatile ID id = null;
	private volatile Key key = null;
	private volatile int maxContentLength = HttpProtocol.MAX_CONTENT_LENGTH;
	private volatile int maxSendWindow = HttpProtocol.MAX_SEND_WINDOW;
	private final String tunnellingServlet;
	private final HttpClient hc = new DefaultHttpClient();
	/**
	 * Remembered so that closeResources, possibly on another thread, can abort a data request
	 * blocked in execute.
	 */
	private volatile HttpPost dataPost = null;
	
	public HttpAdaptor(String wcrLocation, String username, String password){
		this.username = username;
		this.passMD5Base64 = S2.passwordMD5Base64Str(password);
		// A slash is added only when missing, so "host/wcr" and "host/wcr/" both give
		// "host/wcr/httptunnel.wcr".
		this.tunnellingServlet = wcrLocation+(wcrLocation.endsWith("/") ? "" : "/")+SERVLET;
		log.finest("created "+username);
	}
	
	/**
	 * Used by clone. The copy shares the session id, key and negotiated limits but gets its own
	 * HttpClient.
	 */
	private HttpAdaptor(String tunnellingServlet, String username, String pass, ID id, Key key, int maxContentLength, int maxSendWindow) {
		this.tunnellingServlet = tunnellingServlet;
		this.username = username;
		this.passMD5Base64 = pass;
		this.id = id;
		this.key = key;
		this.maxContentLength = maxContentLength;
		this.maxSendWindow = maxSendWindow;
	}
	
	private String buildURL(String cmd){
		try {
			String out = tunnellingServlet+"?"+P_CMD+"="+URLEncoder.encode(cmd,"UTF-8");
			// The session id is added only once hello has set it, hex encoded.
			if(id != null)
				out+="&"+P_ID+"="+HashUtil.bin2Hex(id.toFrameBytes());
			return out;
		} catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "Will throw runtime exception because",e);
			throw new IllegalStateException(e);
		}
	}
		
	private void constructPostDataPost(HttpPost post, Data data, Key key) throws IOException {
		HttpProtocol.writeData(key, new HCWriter(post), data);
	}
	
	public boolean auth(){
		try {
			HttpGet helloReq = new HttpGet(
					buildURL(CMD_HELLO)+
					"&"+P_USER+"="+URLEncoder.encode(username, "UTF-8")+
					"&"+P_HTTPV+"="+VERSION+
					"&"+P_HTTPMINV+"="+VERSION+
					"&"+P_TUNNELV+"="+Protocol.myProtocolVersion()+
					"&"+P_TUNNELMINV+"="+Protocol.minSupportedProtocolVersion()+
					"&"+P_MAX_CONTENT_LENGHT+"="+MAX_CONTENT_LENGTH+
					"&"+P_MAX_SEND_WINDOW+"="+MAX_SEND_WINDOW
					);
			HttpResponse helloResp = hc.execute(helloReq);
			if(helloResp.getStatusLine().getStatusCode() != 200){
				log.log(Level.WARNING,helloResp.getStatusLine().toString());
				EntityUtils.consume(helloResp.getEntity());
				return false;
			}else {
				Challenge challenge = readChallenge(new HCReader(helloResp));
				this.id = challenge.id;
				// On a version mismatch, close() drops the id and shuts the client down before
				// returning false.
				if(challenge.version != VERSION) {
					log.log(Level.WARNING,"in compatible version: "+challenge.version);
					close();
					return false;
				}
				// Each limit is the smaller of the local and server values. A local window of 6
				// and a server window of 4 give 4.
				this.maxContentLength = Math.min(MAX_CONTENT_LENGTH, challenge.maxContentLength);
				this.maxSendWindow = Math.min(MAX_SEND_WINDOW, challenge.maxSendWindow);
				// Only the answer is posted. The key is derived locally from the same inputs and
				// is not sent.
				byte[] answer = S2.computeAnswer(username, passMD5Base64, challenge.challenge);
				this.key = S2.computeKey(username, passMD5Base64, challenge.challenge, answer);
				
				HttpPost authReq = new HttpPost(
						buildURL(CMD_AUTH)
						);
				authReq.setEntity(new ByteArrayEntity(answer));
				HttpResponse authResp = hc.execute(authReq);
				boolean result =  authResp.getStatusLine().getStatusCode() == 200;
				if(!result)
					log.log(Level.WARNING,authResp.getStatusLine().toString());
				// Consuming the entity releases the connection for the next request on this
				// client.
				EntityUtils.consume(authResp.getEntity());
				return result;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "issue when authenticating "+username+"."+id,e);
			return false;
		}
	}
	
	public void close(){
		if(this.id != null && this.key != null) {
			HttpPost post = new HttpPost(buildURL(CMD_CLOSE));
			try {
				// Close is a signed frame with length -1 and no payload; writeData signs a random
				// filler instead.
				constructPostDataPost(post, new Data(0, 0, -1, null), key);
				EntityUtils.consume(hc.execute(post).getEntity());
			} catch (IOException e) {
				log.log(Level.WARNING, "issue when closing",e);
			}
		}
		// Local session state is dropped even if the close request failed.
		this.id = null;
		this.key = null;
		closeResources();
	}
	public boolean init(){
		if(this.id != null && this.key != null) {
			HttpPost post = new HttpPost(buildURL(CMD_INIT));
			try {
				// Init is a signed frame with seq and ack -1 and length 0.
				constructPostDataPost(post, new Data(-1, -1, 0, null), key);
				HttpResponse response = hc.execute(post);
				EntityUtils.consume(response.getEntity());
				if(response.getStatusLine().getStatusCode() != 200){
					log.log(Level.WARNING, "failed to init: "+response.getStatusLine());
					return false;
				}else {
					return true;
				}
			} catch (IOException e) {
				log.log(Level.WARNING, "issue when initing",e);
				return false;
			}
		}else {
			return false;
		}
	}
	
	public Data data(Data data) throws IOException {
		if(this.id != null && this.key != null) {
			HttpPost post = new HttpPost(buildURL(CMD_DATA));
			dataPost = post;
			constructPostDataPost(post, data, key);
			HttpResponse response = hc.execute(post);
			if(response.getStatusLine().getStatusCode() == 200){
				// readData closes the reader in its finally block, which closes the response
				// stream.
				HCReader hcr = new HCReader(response);
				return readData(key, hcr);
			}else {
				EntityUtils.consume(response.getEntity());
				throw new IOException(response.getStatusLine().toString());
			}			
		}else {
			throw new IllegalStateException("adapt is not authenticated");
		}
	}

	public void closeResources(){
		log.finest("will close resources "+username+"."+id);
		HttpPost post = dataPost;
		if(post != null)
			post.abort();
		// After shutdown, this instance's client cannot send further requests.
		hc.getConnectionManager().shutdown();
		log.finest("resources closed "+username+"."+id);
	}
	
	@Override
	protected void finalize() throws Throwable {
		closeResources();
		super.finalize();
	}
	@Override
	public ID id() {
		return this.id;
	}
	
	@Override
	public HttpAdaptor clone() {
		return new HttpAdaptor(tunnellingServlet, username, passMD5Base64, id, key, maxContentLength, maxSendWindow);
	}

	public int getMaxContentLength() {
		return maxContentLength;
	}

	public int getMaxSendWindow() {
		return maxSendWindow;
	}
	
	
}
