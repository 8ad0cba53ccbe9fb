/*
 * Classifies a link URI into a LinkType that tells the caller how to handle it: inside the app, in
 * an external app, by dialing or mailing, or through an in-app capture or location flow.
 * getLinkType tests the URI against fixed schemes, suffixes, paths and host sets in a strict
 * order. For the shop's own hosts it then branches further on the cmd query parameter.
 * hasLatLonInUrl and addLocationToUrl work as a pair: once the location has been appended, the
 * same link classifies as INTERN instead of asking for a location again.
 */
package de.fendania.shop;

import android.location.Location;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.obreto.android.util.MyLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ermittelt die aufzurufende Aktion zu einem Link
 */
public class Dns {

	/**
	 * The COMMAND_ values are compared for equality with the cmd query parameter, and only for
	 * links whose host is in HOST_INTERN.
	 */
	private static final String COMMAND_CAPTURE = "Show/capture_barcode";
	private static final String COMMAND_CAPTURE_MULTI = "Show/capture_multi";
	private static final String COMMAND_CAPTURE_TERMINE = "Show/capture_termine";
	private static final String COMMAND_AGB = "Show/agb";
	private static final String COMMAND_PRIVACY = "Show/datenschutz";
	private static final String COMMAND_CONTACT_VIEW = "ContactView";
	public static final String COMMAND_ORDER_DATA = "OrderData";

	/**
	 * PDF_URL and CSV_URL are matched with endsWith on the whole URI string, so a query or
	 * fragment after the extension, as in report.pdf?x=1, prevents the match.
	 */
	private static final String PDF_URL = ".pdf";
	private static final String CSV_URL = ".csv";
	private static final String EXTERN_URL = "Extern.php";
	private static final String KONFIG_URL = "AppKonfiguratoren.php";

	public static final String HTTP_DEFAULT_CONTENT = "file:///android_asset/default-content.html";
	private static final String PROTOCOL_MAIL = "mailto:";
	private static final String PROTOCOL_TEL = "tel:";

	public enum LinkType {
		CAPTURE, MAIL, TEL, INTERN, MAPS, EXTERN, STORE, EXTERNAL, TLS, CAPTURE_MULTI, CAPTURE_TERMINE, PRIVACY, KONFIG, CSV, PDF, AGB, ORDER_DATA, CONTACT_VIEW
	}

	/* Hosts des Liveshops */
	private static final Set<String> HOST_INTERN = new HashSet<>(Arrays.asList("shop.vendor.example", "soap.vendor.example"));
	private static final Set<String> HOST_MAPS = new HashSet<>(Arrays.asList("maps.google.de", "maps.google.com"));
	/**
	 * Holds a host name rather than a domain: it matches only URIs whose host part is exactly
	 * details.
	 */
	private static final Set<String> HOST_STORE = new HashSet<>(Collections.singletonList("details"));

	private static final Set<String> PATH_BLOG = new HashSet<>(Collections.singletonList("/community/portal.php"));
	private static final Set<String> PATH_ACADEMY = new HashSet<>(Collections.singletonList("/prokademie/"));

	/**
	 * These hosts, and the PATH_BLOG and PATH_ACADEMY paths on any host, are forced to EXTERNAL
	 * before HOST_INTERN is consulted. A shop host with path /community/portal.php therefore opens
	 * outside the app.
	 */
	private static final Set<String> HOST_HOMEPAGE = new HashSet<>(
	    Arrays.asList("www.homepage.example", "game.vendor.example", "www.partner-one.example", "rewards.partner-two.example", "itunes.apple.com", "wwwapps.ups.com",
	        "extranet.dpd.de", "activetracing.dhl.com", "gls-group.eu", "nolp.dhl.de", "mobile.twitter.com", "twitter.com", "youtube.com", "m.youtube.com",
	        "plus.google.com", "de-de.facebook.com"));
	private static final Set<String> TLS_FAIL = new HashSet<>(Collections.singletonList("/android_asset/shoplink"));


	/**
	 * Prueft ob URL eine extene Seite oder eine wird eine Aktion in der App ausgefuehrt wird
	 *
	 * @param uri uri der aktion
	 */
	public static LinkType getLinkType(@NonNull final Uri uri) {
		final String URL_HOST = uri.getHost();
		final String URL_PATH = uri.getEncodedPath();
		String command;

		try {
			// Opaque URIs such as mailto: or tel: throw UnsupportedOperationException here, and
			// the fallback "none" matches no COMMAND_ value. A missing cmd gives null, which also
			// matches none.
			command = uri.getQueryParameter("cmd");
		} catch (UnsupportedOperationException e) {
			MyLog.i(String.format("UnsupportedOperationException thrown:  %s", e.getLocalizedMessage()));
			command = "none";
		} catch (Exception e) {
			MyLog.i(String.format("%s thrown:  %s", e.getClass().getCanonicalName(), e.getLocalizedMessage()));
			command = "none";
		}

		MyLog.i(String.format("host %s path %s", URL_HOST, URL_PATH));

		// EXTERNAL is the default, so any host not in the sets below, such as an unknown https
		// site, opens outside the app.
		LinkType type = LinkType.EXTERNAL;

		// Order matters. The KONFIG check on the last path segment wins over every other rule, and
		// the scheme and suffix tests come before any host lookup. A PDF on a shop host is
		// therefore PDF, not INTERN.
		if (KONFIG_URL.equals(uri.getLastPathSegment())) {
			type = LinkType.KONFIG;
		} else if (uri.toString().startsWith(PROTOCOL_MAIL)) {
			type = LinkType.MAIL;
		} else if (uri.toString().startsWith(PROTOCOL_TEL)) {
			type = LinkType.TEL;
		} else if (uri.toString().endsWith(PDF_URL)) {
			type = LinkType.PDF;
		} else if (uri.toString().endsWith(CSV_URL)) {
			type = LinkType.CSV;
		} else if (TLS_FAIL.contains(URL_PATH)) {
			type = LinkType.TLS;
		} else if (PATH_BLOG.contains(URL_PATH) || HOST_HOMEPAGE.contains(URL_HOST) || PATH_ACADEMY.contains(URL_PATH)) {
			type = LinkType.EXTERNAL;
		} else if (HOST_INTERN.contains(URL_HOST)) {
			if ((COMMAND_CAPTURE_TERMINE).equals(command)) {
				type = LinkType.CAPTURE_TERMINE;
			} else if ((COMMAND_CAPTURE_MULTI).equals(command)) {
				type = LinkType.CAPTURE_MULTI;
			} else if ((COMMAND_AGB).equals(command)) {
				type = LinkType.AGB;
			} else if ((COMMAND_PRIVACY).equals(command)) {
				type = LinkType.PRIVACY;
			} else if ((COMMAND_CONTACT_VIEW).equals(command)) {
				// If the URI already has lat and lon, the page stays in the app, as for OrderData.
				if (!hasLatLonInUrl(uri)) {
					type = LinkType.CONTACT_VIEW;
				} else {
					type = LinkType.INTERN;
				}
			} else if ((COMMAND_ORDER_DATA).equals(command)) {
				// ORDER_DATA needs both the absence of a lat/lon pair and the text geoBtn anywhere
				// in the URI. For example, ?cmd=OrderData&geoBtn=1 gives ORDER_DATA, while the
				// same link with &lat=1&lon=2 appended gives INTERN.
				if (!hasLatLonInUrl(uri) && (uri.toString().contains("geoBtn"))) {
					type = LinkType.ORDER_DATA;
				} else {
					type = LinkType.INTERN;
				}
			} else if ((COMMAND_CAPTURE).equals(command)) {
				type = LinkType.CAPTURE;
			} else if (EXTERN_URL.equals(uri.getLastPathSegment())) {
				type = LinkType.EXTERNAL;
			} else {
				type = LinkType.INTERN;
			}
		} else if (HOST_MAPS.contains(URL_HOST)) {
			type = LinkType.MAPS;
		} else if (HOST_STORE.contains(URL_HOST)) {
			type = LinkType.STORE;
		}

		return type;
	}

	public static boolean hasLatLonInUrl(@NonNull final Uri previousUri) {
		// Both names must be present; lat alone is not enough. getQueryParameterNames throws on
		// opaque URIs, but getLinkType only calls this for HOST_INTERN links, which have a host
		// and so are hierarchical.
		Set<String> queryNames = previousUri.getQueryParameterNames();
		return queryNames.contains("lat") && queryNames.contains("lon");
	}

	public static String addLocationToUrl(@NonNull final Uri url, @NonNull final Location loc) {
		// Appends lat then lon after any existing query. For example,
		// .../index.php?cmd=ContactView with 52.5 and 13.4 becomes
		// .../index.php?cmd=ContactView&lat=52.5&lon=13.4#ContactNl, which then passes
		// hasLatLonInUrl, so getLinkType returns INTERN for it.
		Uri newloc = url.buildUpon().appendQueryParameter("lat", String.valueOf(loc.getLatitude())).appendQueryParameter("lon", String.valueOf(loc.getLongitude())).build();
		// The ContactView test is a substring check on the whole URI rather than on cmd, and
		// setting the fragment replaces any fragment already present.
		if (url.toString().contains(COMMAND_CONTACT_VIEW)) {
			newloc = newloc.buildUpon().fragment("ContactNl").build();
		}
		return newloc.toString();
	}
}
