/*
 * Checks the static link helpers by their expected results. Dns.getLinkType maps a parsed URL to a
 * LinkType, Dns.addLocationToUrl appends a location's coordinates, and
 * NotificationMessage.deepLink resolves a push link against a base Uri. The tests run under
 * Robolectric because Uri and Location are Android classes.
 */
package de.fendania.shop;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.fendania.shop.Dns.LinkType;
import de.fendania.shop.push.NotificationMessage;

@RunWith(RobolectricTestRunner.class)
public class DnsTest {
  private static final String SHOP = "https://shop.vendor.example/index.php?cmd=";

  /**
   * The URL is passed as the assertion message, so a failure names the link that got the wrong
   * type.
   */
  private static void assertType(LinkType type, String url) {
    assertEquals(url, type, Dns.getLinkType(Uri.parse(url)));
  }

  /**
   * A maps host still yields KONFIG through its file name, and the shop's own host yields EXTERNAL
   * for the community portal and the prokademie path, so these cases win over any host rule.
   */
  @Test public void protocolAndFileChecksComeBeforeAnyHost() {
    assertType(LinkType.KONFIG, "https://maps.google.de/AppKonfiguratoren.php");
    assertType(LinkType.MAIL, "mailto:info@shop.vendor.example");
    assertType(LinkType.TEL, "tel:+4930123");
    assertType(LinkType.PDF, "https://shop.vendor.example/downloads/agb.pdf");
    assertType(LinkType.CSV, "https://shop.vendor.example/export.csv");
    assertType(LinkType.TLS, "file:///android_asset/shoplink");
    assertType(LinkType.EXTERNAL, "https://shop.vendor.example/community/portal.php");
    assertType(LinkType.EXTERNAL, "https://shop.vendor.example/prokademie/");
    assertType(LinkType.EXTERNAL, "https://twitter.com/shop");
  }

  @Test public void shopCommandsPickTheirAction() {
    assertType(LinkType.CAPTURE, SHOP + "Show/capture_barcode");
    assertType(LinkType.CAPTURE_MULTI, SHOP + "Show/capture_multi");
    assertType(LinkType.CAPTURE_TERMINE, SHOP + "Show/capture_termine&terminid=3");
    assertType(LinkType.AGB, SHOP + "Show/agb");
    assertType(LinkType.PRIVACY, SHOP + "Show/datenschutz");
    assertType(LinkType.CONTACT_VIEW, SHOP + "ContactView");
    // ContactView becomes INTERN only when both lat and lon are in the query; with lat alone it
    // stays CONTACT_VIEW.
    assertType(LinkType.INTERN, SHOP + "ContactView&lat=1&lon=2");
    assertType(LinkType.CONTACT_VIEW, SHOP + "ContactView&lat=1");
    // OrderData counts as ORDER_DATA only with geoBtn=1 and no coordinates; with lat and lon
    // added, or without geoBtn, it is INTERN.
    assertType(LinkType.ORDER_DATA, SHOP + "OrderData&geoBtn=1");
    assertType(LinkType.INTERN, SHOP + "OrderData&geoBtn=1&lat=1&lon=2");
    assertType(LinkType.INTERN, SHOP + "OrderData");
    assertType(LinkType.EXTERNAL, "https://soap.vendor.example/Extern.php?url=x");
    assertType(LinkType.INTERN, SHOP + "Show/cart");
  }

  @Test public void otherHostsAreMapsStoreOrExternal() {
    assertType(LinkType.MAPS, "https://maps.google.com/?q=Berlin");
    assertType(LinkType.STORE, "market://details?id=de.fendania.shop");
    assertType(LinkType.EXTERNAL, "https://other.example/");
  }

  @Test public void locationIsAppendedWithTheContactAnchorForContactView() {
    Location location = new Location("network");
    location.setLatitude(52.5);
    location.setLongitude(13.4);

    // Both links get the fix as lat=52.5 and lon=13.4, but only ContactView also gets the
    // #ContactNl anchor.
    assertEquals(SHOP + "ContactView&lat=52.5&lon=13.4#ContactNl", Dns.addLocationToUrl(Uri.parse(SHOP + "ContactView"), location));
    assertEquals(SHOP + "OrderData&lat=52.5&lon=13.4", Dns.addLocationToUrl(Uri.parse(SHOP + "OrderData"), location));
  }

  @Test public void deepLinkIsAbsoluteOrAppendedToTheBase() {
    Uri base = Uri.parse("https://shop.vendor.example/index.php");

    // A null deep link yields the base itself, an absolute one replaces the base, and one that
    // starts with a query is appended to the base.
    assertEquals(base, NotificationMessage.from("", "", null).deepLink(base));
    assertEquals("https://other.example/x", NotificationMessage.from("", "", "https://other.example/x").deepLink(base).toString());
    assertEquals("https://shop.vendor.example/index.php?cmd=Show/cart", NotificationMessage.from("", "", "?cmd=Show/cart").deepLink(base).toString());
  }
}
