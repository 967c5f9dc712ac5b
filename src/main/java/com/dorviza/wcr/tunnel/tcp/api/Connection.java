/*
 * One closeable connection under a binding, reporting up and down bandwidth and packet counts.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;

import java.io.Closeable;

public interface Connection extends HasId, Closeable {

	Binding binding();

	long getBandWidthUp();

	long getBandWidthDown();

	long getPacketsUp();

	long getPacketsDown();

}
