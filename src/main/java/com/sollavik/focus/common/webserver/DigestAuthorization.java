package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.DelimitedTokenizer;

import java.math.BigInteger;
import java.util.Map;

/*
 * The algorithm for the calculation of the "response" value is very simple.
 * Assume that h is the hash function, so we can write:
 * 
 * A1 = username + ":" + realm + ":" + password
 * A2 = GET (or POST or whatever) + ":" + uri
 * 
 * Response = h ( h(A1), nonce, nc, cnonce, qop, h(A2) )
 * 
 * If the user isn't found, no credential is returned and authorization fails.
 */

public class DigestAuthorization {

	// Digest fields are:
	// algorithm
	// cnonce
	// nonce-count is called nc
	// nonce
	// opaque
	// qop
	// realm
	// response
	// uri
	// username

	public String algorithm = null; // MD5 and MD5-sess are at issue here.
	public String cnonce = null; // The cnonce-value is an opaque quoted string
									// value provided by the client
	public String nonceCount = null; // Called nc;
	public String nonce = null; // This is opaque to the user agent and may
								// contain ASCII characters only
	public String opaque = null; // We do NOT rely on this.
	public String qop = null; // Means Quality of Protection
	public String realm = null; // The realm value (case-insensitive) indicates
								// the scope of protection.
	public String response = null; // A string of hex digits proving that the
									// user knows a password
	public String uri = null; // The request-uri as sent by the user agent
	public String username = null;

	/**
	 * This parser is built for the client's specific "authorization" setup; it may not
	 * universally parse, or parse any other Authorization header line
	 * 
	 * @param authValue
	 */
	public DigestAuthorization(String authValue) {
		// The prefix must match exactly, with capital D and one space. Otherwise every field stays
		// null.
		if (authValue != null && authValue.startsWith("Digest ")) {
			DelimitedTokenizer dt = new DelimitedTokenizer(",", authValue.substring(7));
			String temp = null;
			String name = null;
			String value = null;
			int loc = 0;

			while ((temp = dt.nextToken()) != null) {
				// Only the first '=' splits a token, so values may contain '='. For example
				// nonce="ab==" gives the name nonce and the value ab==. Tokens without '=' are
				// ignored, and a repeated name keeps its last value.
				if ((loc = temp.indexOf("=")) != -1) {
					name = temp.substring(0, loc).trim();
					value = temp.substring(loc + 1).trim();
					// Every double quote is removed, including any inside the value.
					value = value.replaceAll("\"", "");

					// algorithm is optional; we assume its "md5"
					if (name.equalsIgnoreCase("algorithm")) {
						algorithm = value;
					}
					// cnonce is only optional if the quality-of-protection
					// value is not specified
					// We assume it is.
					else if (name.equalsIgnoreCase("cnonce")) {
						cnonce = value;
					}
					// the nonceCount will reside in nc
					else if (name.equalsIgnoreCase("nc")) {
						nonceCount = value;
					}
					// just the nonce
					else if (name.equalsIgnoreCase("nonce")) {
						nonce = value;
					}
					// just the opaque, which we don't recommend relying upon
					// anyway
					else if (name.equalsIgnoreCase("opaque")) {
						opaque = value;
					} else if (name.equalsIgnoreCase("qop")) {
						qop = value;
					}
					// The realm can be null, as prescribed by the authorization
					// scheme.
					else if (name.equalsIgnoreCase("realm")) {
						realm = value;
					} else if (name.equalsIgnoreCase("response")) {
						response = value;
					} else if (name.equalsIgnoreCase("uri")) {
						uri = value;
					} else if (name.equalsIgnoreCase("username")) {
						username = value;
					} else {
						// this is a problem!
						Logger.log(Level.FINE, "While parsing Authorization header, encountered unexpected Digest field with name: "
								+ name + " and value: " + value);
					}
				}
			}
		}

	}

	/**
	 * The "secret" is hashed; the secret is the SWUID of this client.
	 * 
	 * @return String
	 */
	public static String generateClientId() {
		// 130 random bits in base 32 give at most 26 characters, since 130 / 5 = 26. The SWUID is
		// appended and the whole string is encoded.
		return AuthEncoder.encode("SollaVik:"
				+ new BigInteger(130, CipherKeySizes.getInstance().getRandom()).toString(32)
				+ ":" + ServerSettings.getClientSWUID());
	}

	/**
	 * Nonces are built exactly like client ids.
	 */
	public static String generateNonce() { return generateClientId(); }

	/**
	 * The token is hashed
	 * 
	 * @return String
	 */
	public static String generateClientToken() {
		return AuthEncoder.encode("SollaVik:"
				+ new BigInteger(130, CipherKeySizes.getInstance().getRandom()).toString(32)
				+ ":" + ServerSettings.getClientSWUID());
	}

	public static String generateOpaque() { return generateClientToken(); }

	/**
	 * Determine if the request headers carry a valid Digest authorization.
	 * 
	 * @param headersProps request headers, including "HttpMethod"
	 * @return boolean if true if authentication succeeded.
	 */
	public static boolean isAuthorized(Map<String, String> headersProps) {
		String authValue = null;
		String method = null;

		if (headersProps == null) {
			return false;
		}

		authValue = headersProps.get("Authorization");
		if (authValue == null) {
			return false;
		}

		if (!authValue.startsWith("Digest ")) {
			return false;
		}

		method = headersProps.get("HttpMethod");
		if (method == null) {
			return false;
		}

		DigestAuthorization da = new DigestAuthorization(authValue);
		if (da == null || da.response == null || da.response.length() == 0) {
			return false;
		}

		UserCredential uc = new UserList().getUser(da.username);
		if (uc == null) {
			return false;
		}

		// An empty body is always passed, so an auth-int request verifies only if the client also
		// hashed an empty body. The stored password must be available in the form used in A1.
		return da.verifyResponse(method, "", uc.password);
	}

	/**
	 * This function cannot support quality-of-protection "auth-int" as it requires the actual
	 * contents of the message body. This is usually used for POST and PUT messages.
	 * 
	 * @param httpMethod
	 * @param entityBody
	 * @param password
	 * @return boolean
	 */
	public boolean verifyResponse(String httpMethod, String entityBody, String password) {
		String A1 = null;
		String A2 = null;

		if ("auth-int".equalsIgnoreCase(qop)) {
			// There is a request body; we need to factor it into the hash
			A2 = AuthEncoder.encode(httpMethod + ":" + uri + ":"
					+ AuthEncoder.encode(entityBody));
		} else {
			// Do not include entityBody; qop is either "auth" or it doesn't
			// matter (body would be empty)
			// And we will get here if quality-of-protection is specified with
			// multiple values.
			A2 = AuthEncoder.encode(httpMethod + ":" + uri);
		}

		// MD5-sess folds the nonce and cnonce into A1: H(H(user:realm:password):nonce:cnonce).
		if ("MD5-sess".equalsIgnoreCase(algorithm)) {
			A1 = AuthEncoder.encode(AuthEncoder.encode(username + ":" + realm + ":" + password)
					+ ":" + nonce + ":" + cnonce);
		} else {
			// default to md5
			A1 = AuthEncoder.encode(username + ":" + realm + ":" + password);
		}

		// The calculated value
		String temp = null;
		if (("auth".equalsIgnoreCase(qop)) || ("auth-int".equalsIgnoreCase(qop))) {
			// Yes, the order of the following clauses is correct.
			temp = AuthEncoder.encode(A1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":"
					+ qop + ":" + A2);
		} else {
			// Without a recognised qop, the response is H(A1:nonce:A2), with no nc or cnonce.
			temp = AuthEncoder.encode(A1 + ":" + nonce + ":" + A2);
		}

		// Verify the nc and replace the current value if the new one is greater.
		if (temp.equalsIgnoreCase(response)
				&& DigestAuthInfoManager.getInstance().replaceIfNewer(nonce, nonceCount)) {
			// The authorization is good
			return true;
		}

		return false;
	}

	public boolean isAuthorized(String httpMethod, String entityBody, String password) { return verifyResponse(httpMethod, entityBody, password); }
}
