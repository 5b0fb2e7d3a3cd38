/*
 * Checks ProxyAutoConfig.parsePacProxies. PAC results become HTTP proxy host[:port] entries in
 * order, SOCKS entries are dropped and spaces around ';' are trimmed. Empty or null input gives
 * only DIRECT.
 */
package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProxyAutoConfigTest {

	@Test
	public void pacResultBecomesHttpProxyListWithoutSocks() {
		assertEquals(Arrays.asList("p1.example:8080", "p2.example", "DIRECT"),
				ProxyAutoConfig.parsePacProxies("PROXY p1.example:8080; SOCKS s.example:1080;PROXY p2.example ; DIRECT"));
	}

	@Test
	public void emptyPacResultMeansDirect() {
		assertEquals(Arrays.asList("DIRECT"), ProxyAutoConfig.parsePacProxies(""));
		assertEquals(Arrays.asList("DIRECT"), ProxyAutoConfig.parsePacProxies(null));
	}
}
