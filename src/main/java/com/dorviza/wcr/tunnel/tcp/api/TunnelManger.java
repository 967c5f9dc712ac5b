/*
 * Creates and lists tunnels, either as a client from a transport factory or as a server over an
 * existing transport, each from settings or a bare name. It also exposes the shared executor,
 * policy, address resolution and close waiting.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

public interface TunnelManger extends HasId, Closeable, AwaitableClose {

	String TUNNEL_SMARTNAME = "tunnel";
	String SMARTNAME_SEP    = ":";
	String SMARTNAME_START  = "[";
	String SMARTNAME_END    = "]";
	
	String TUNNEL_GROUP     = "tunnel";
	String BIDING_GROUP     = "binding";

	/**
	 * Matches smart names like [tunnel:t1:web], capturing t1 in group tunnel and web in group
	 * binding. Each part needs one or more printable non-space characters other than ':' and ']'.
	 */
	Pattern TUNNEL_SMARTNAME_PATTERN = Pattern.compile(
	        "\\" + SMARTNAME_START + 
	        TUNNEL_SMARTNAME + SMARTNAME_SEP + 
	        "(?<" + TUNNEL_GROUP + ">" + "[\\p{Graph}&&[^" + SMARTNAME_SEP + "\\" + SMARTNAME_END  + "]]+)" + SMARTNAME_SEP + 
	        "(?<" + BIDING_GROUP + ">" + "[\\p{Graph}&&[^" + SMARTNAME_SEP + "\\" + SMARTNAME_END + "]]+)" +
	        "\\" + SMARTNAME_END);

	Tunnel clientTunnel(TransportFactory client, TunnelSettings settings) throws TunnelException;

	Tunnel serverTunnel(TunnelTransport server, TunnelSettings settings) throws TunnelException;

	Tunnel clientTunnel(TransportFactory client, String name) throws TunnelException;

	Tunnel serverTunnel(TunnelTransport server, String name) throws TunnelException;

	List<Tunnel> tunnels();

	ScheduledExecutorService exec();

	InetSocketAddress resolve(String address);
	
	String resolveSubString(String smartName);
	
	TunnelManagerPolicy policy();
	
}
