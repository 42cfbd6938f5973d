/*
 * Stand-in server for the Slitte app (a test/run aid, not part of the app; the app code never uses it).
 * One small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, that answers every call of the
 * app's connectors (SlitteDataConnector, PayBitSystemConnector, AccountConnector, AccountDataConnector,
 * APKDownloader, ClientVersionChecker) and of the network code (AccountNet, TobitLoginNet, login/user/
 * PayPal/info pages, GPSManager geocoding, image URLs). Every answer is computed from the data folder it is
 * started with (see sample/), HockeyApp's update check included; orders, bookings, uploaded pictures, crash reports and card
 * assignments are kept in memory. Sign-in is a plain stand-in issuing tokens whose payload carries the user's
 * data; top-ups by PayPal, credit card and direct debit are billing and answer "not paid".
 * The app reaches it through the system property slitte.server (NetworkConnectorInterface.getServerURL).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StandInServer {
    private static final String SECRET = "slitte-stand-in";
    /** Pages loaded over http get no Bearer header: they ask the app for the token (chayns call 18) and reload with it. */
    private static final String TOKEN_SCRIPT = "<script>function reloadWithToken(info){var token=info&&info.AppUser&&info.AppUser.TobitAccessToken;"
            + "if(token&&location.search.indexOf('TobitAccessToken=')<0)location.href=location.pathname+'?TobitAccessToken='+encodeURIComponent(token);}"
            + "location.href=\"chayns://chaynsCall(18,'reloadWithToken()')\";</script>";

    private final HttpServer m_server;
    private final File m_dataFolder;
    private final String m_strURL;

    private final JsonObject m_location;
    private final JsonArray m_tabs;
    private final JsonArray m_news;
    private final JsonArray m_events;
    private final JsonArray m_albums;
    private final JsonObject m_articles;
    private final JsonArray m_beacons;
    private final JsonArray m_persons;
    private final JsonArray m_addresses;

    private final Map<String, byte[]> m_pictures = new HashMap<>();
    private final Map<String, JsonObject> m_devices = new HashMap<>();
    private final List<JsonObject> m_orders = new ArrayList<>();
    private long m_lNextId = 90000;

    private StandInServer(File _dataFolder, int _iPort) throws IOException {
        m_dataFolder = _dataFolder;
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", _iPort), 0);
        m_strURL = "http://127.0.0.1:" + m_server.getAddress().getPort();

        m_location = load("location.json", new JsonObject()).getAsJsonObject();
        m_tabs = load("tabs.json", new JsonArray()).getAsJsonArray();
        m_news = load("news.json", new JsonArray()).getAsJsonArray();
        m_events = load("events.json", new JsonArray()).getAsJsonArray();
        m_albums = load("albums.json", new JsonArray()).getAsJsonArray();
        m_articles = load("articles.json", new JsonObject()).getAsJsonObject();
        m_beacons = load("beacons.json", new JsonArray()).getAsJsonArray();
        m_persons = load("persons.json", new JsonArray()).getAsJsonArray();
        m_addresses = load("addresses.json", new JsonArray()).getAsJsonArray();

        long lNow = System.currentTimeMillis() / 1000;
        for (JsonElement news : m_news) {
            JsonObject jsonNews = news.getAsJsonObject();
            if (jsonNews.has("AgeHours"))
                jsonNews.addProperty("CreationTimestamp", lNow - jsonNews.get("AgeHours").getAsLong() * 3600);
        }
        for (JsonElement event : m_events) {
            JsonObject jsonEvent = event.getAsJsonObject();
            if (jsonEvent.has("StartInDays")) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, jsonEvent.get("StartInDays").getAsInt());
                calendar.set(Calendar.HOUR_OF_DAY, jsonEvent.has("StartHour") ? jsonEvent.get("StartHour").getAsInt() : 19);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long lStart = calendar.getTimeInMillis() / 1000;
                jsonEvent.addProperty("StartTime", lStart);
                jsonEvent.addProperty("EndTime", lStart + 3600 * (jsonEvent.has("DurationHours") ? jsonEvent.get("DurationHours").getAsLong() : 3));
            }
        }

        m_server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the data of the folder. */
    public static StandInServer start(File _dataFolder, int _iPort) throws IOException {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        StandInServer server = new StandInServer(_dataFolder, _iPort);
        server.m_server.start();
        return server;
    }

    public String getURL() {
        return m_strURL;
    }

    public void stop() {
        m_server.stop(0);
    }

    /** Usage: StandInServer [dataFolder (default stubs/server/sample)] [port (default 8765)] */
    public static void main(String[] _args) throws IOException {
        File folder = new File(_args.length > 0 ? _args[0] : "stubs/server/sample");
        int iPort = _args.length > 1 ? Integer.parseInt(_args[1]) : 8765;
        StandInServer server = start(folder, iPort);
        System.out.println("Slitte stand-in server at " + server.getURL() + " with data from " + folder.getAbsolutePath());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange _ex) throws IOException {
        try {
            String strPath = _ex.getRequestURI().getPath();
            byte[] body = _ex.getRequestBody().readAllBytes();
            String strBody = new String(body, StandardCharsets.UTF_8).trim();
            JsonObject req = strBody.startsWith("{") ? JsonParser.parseString(strBody).getAsJsonObject() : new JsonObject();
            synchronized (this) {
                route(_ex, strPath, req, strBody);
            }
        } catch (Exception e) {
            send(_ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            _ex.close();
        }
    }

    private void route(HttpExchange _ex, String _strPath, JsonObject _req, String _strBody) throws IOException {
        String strLower = _strPath.toLowerCase(Locale.ROOT);
        if (strLower.contains("versioncheck"))
            json(_ex, versionCheck(_req));
        else if (_strPath.startsWith("/SlitteData/Pictures/"))
            picture(_ex, _strPath.substring("/SlitteData/Pictures/".length()));
        else if (_strPath.startsWith("/SlitteData/"))
            json(_ex, dataCall(_strPath.substring("/SlitteData/".length()), _req));
        else if (_strPath.startsWith("/BarForce/"))
            json(_ex, payCall(_strPath.substring("/BarForce/".length()), _req));
        else if (_strPath.startsWith("/BarForceOrder/"))
            json(_ex, orderCall(_strPath.substring("/BarForceOrder/".length()), _req));
        else if (_strPath.startsWith("/AccountSSL/"))
            json(_ex, status(1, "Die Kreditkartenzahlung wurde nicht ausgeführt (Stand-in, keine Abrechnung)."));
        else if (_strPath.startsWith("/api/AccountData/") || _strPath.startsWith("/qa/api/AccountData/"))
            json(_ex, accountData(_strPath.substring(_strPath.lastIndexOf('/') + 1), _req));
        else if (_strPath.startsWith("/Login/"))
            json(_ex, loginRenew(_strPath.substring("/Login/".length()), _req));
        else if (_strPath.startsWith("/logintapp/signin"))
            json(_ex, loginSignIn(_req));
        else if (_strPath.startsWith("/logintapp"))
            html(_ex, loginPage());
        else if (_strPath.startsWith("/Tapps/PayByApp/") || _strPath.startsWith("/ChaynsPBA/"))
            html(_ex, userPage(personFromPage(_ex, _strBody)));
        else if (_strPath.startsWith("/tapps/openorders"))
            openOrders(_ex, personFromPage(_ex, _strBody));
        else if (_strPath.startsWith("/paypal/"))
            html(_ex, page("PayPal", "<p>Die PayPal-Zahlung wurde nicht ausgeführt (Stand-in, keine Abrechnung).</p>" + button("Zurück", 20)));
        else if (_strPath.startsWith("/slitte/InfoTab.aspx"))
            html(_ex, infoPage());
        else if (_strPath.startsWith("/maps/api/geocode/json"))
            json(_ex, geocode(query(_ex).get("latlng")));
        else if (_strPath.startsWith("/pages/"))
            file(_ex, new File(new File(m_dataFolder, "pages"), safeName(_strPath.substring(7))), "text/html; charset=utf-8", true);
        else if (_strPath.startsWith("/images/"))
            image(_ex, safeName(_strPath.substring(8)));
        else if (_strPath.startsWith("/apk/"))
            file(_ex, new File(new File(m_dataFolder, "apk"), safeName(_strPath.substring(5))), "application/vnd.android.package-archive", false);
        else if (_strPath.startsWith("/api/2/apps/") && _strPath.endsWith("/crashes/"))
            json(_ex, hockeyCrash(_strBody));
        else if (_strPath.startsWith("/api/2/apps/"))
            send(_ex, 200, "application/json; charset=utf-8", hockeyVersions(query(_ex).get("app_version")).toString().getBytes(StandardCharsets.UTF_8));
        else
            send(_ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ HockeyApp (HockeyAppManager: update check, crash upload)

    private final List<String> m_crashes = new ArrayList<>();

    /** The versions named in location.json ("HockeyAppVersions", HockeyApp's fields), else only the app's own: no update. */
    private JsonArray hockeyVersions(String _strAppVersion) {
        // HockeyApp's version entries carry more fields, such as title and notes. When
        // location.json names no versions, this stub instead returns a single entry holding only
        // version, timestamp and minimum_os_version, with the version taken from the caller's
        // app_version.
        JsonArray versions = array(m_location, "HockeyAppVersions");
        if (versions.size() == 0) {
            JsonObject own = new JsonObject();
            own.addProperty("version", _strAppVersion == null ? 0 : Integer.parseInt(_strAppVersion));
            own.addProperty("timestamp", 0);
            own.addProperty("minimum_os_version", "4.0");
            versions.add(own);
        }
        return versions;
    }

    private JsonObject hockeyCrash(String _strBody) {
        // Unlike HockeyApp, which processes and groups uploaded crash reports, this stub keeps the
        // raw request body in memory and answers only with a running count as the id.
        m_crashes.add(_strBody);
        JsonObject resp = new JsonObject();
        resp.addProperty("id", m_crashes.size());
        return resp;
    }

    // ------------------------------------------------------------------ data server (SlitteDataConnector)

    private JsonObject dataCall(String _strFunction, JsonObject _req) {
        JsonObject person = personFromReq(_req);
        switch (_strFunction) {
            case "GetData":
                return getData(str(obj(_req, "ReqData"), "DataType"), person);
            case "GetLocationTicker": {
                JsonObject resp = status(0, null);
                resp.add("News", newsFor(person));
                return resp;
            }
            case "PushRegistration":
            case "SaveSettings":
            case "SaveDeviceData": {
                String strDevice = str(obj(_req, "ReqData"), "DeviceID");
                JsonObject device = m_devices.computeIfAbsent(strDevice == null ? "" : strDevice, k -> new JsonObject());
                for (Map.Entry<String, JsonElement> entry : _req.entrySet())
                    if (!entry.getKey().equals("ReqData"))
                        device.add(entry.getKey(), entry.getValue());
                return status(0, null);
            }
            case "UploadPicture": {
                String strName = (m_lNextId++) + (String.valueOf(str(_req, "FileName")).toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg");
                m_pictures.put(strName, Base64.getMimeDecoder().decode(String.valueOf(str(_req, "Image"))));
                JsonObject resp = status(0, null);
                resp.addProperty("URL", m_strURL + "/SlitteData/Pictures/" + strName);
                return resp;
            }
            case "CheckIn":
                if (person == null)
                    return status(1, "Bitte melde dich an, um einzuchecken.");
                return status(8, "Danke für deinen Check-In bei " + str(obj(m_location, "Info"), "Name") + ", " + str(person, "FirstName") + "!");
            case "IsUserStaff": {
                String strID = str(_req, "ID");
                JsonObject staff = find(m_persons, "PersonID", strID);
                if (staff == null)
                    staff = find(m_persons, "FacebookUserID", strID);
                JsonObject resp = status(0, null);
                resp.addProperty("IsStaff", staff != null && staff.has("Staff") && staff.get("Staff").getAsBoolean());
                return resp;
            }
            case "CheckCard": {
                JsonObject owner = find(m_persons, "RFID", str(_req, "RFID"));
                if (owner != null && person != null && owner == person)
                    return status(2, "Diese Karte ist bereits deinem Konto zugeordnet.");
                if (owner != null)
                    return status(7, "Diese Karte gehört zu einem anderen Konto.");
                if (person == null)
                    return status(3, "Bitte melde dich an, um die Karte deinem Konto zuzuordnen.");
                return status(person.has("RFID") ? 5 : 4, person.has("RFID")
                        ? "Deinem Konto ist schon eine Karte zugeordnet. Soll sie durch diese Karte ersetzt werden?"
                        : "Soll die Karte deinem Konto zugeordnet werden?");
            }
            case "SetPersonRFID": {
                JsonObject target = find(m_persons, "PersonID", str(_req, "PersonID"));
                if (target == null)
                    target = person;
                if (target == null)
                    return status(1, "Kein Konto gefunden.");
                JsonObject owner = find(m_persons, "RFID", str(_req, "RFID"));
                if (owner != null && owner != target)
                    return status(7, "Diese Karte gehört zu einem anderen Konto.");
                target.addProperty("RFID", str(_req, "RFID"));
                return status(0, "Die Karte wurde deinem Konto zugeordnet.");
            }
            case "DeleteTickerEntry": {
                long lId = _req.has("NewsID") ? _req.get("NewsID").getAsLong() : -1;
                for (int i = 0; i < m_news.size(); i++) {
                    if (m_news.get(i).getAsJsonObject().get("ID").getAsLong() == lId) {
                        m_news.remove(i);
                        return status(0, null);
                    }
                }
                return status(1, "Eintrag nicht gefunden.");
            }
            default:
                return status(1, "Unbekannte Funktion " + _strFunction);
        }
    }

    private JsonObject getData(String _strType, JsonObject _person) {
        String strType = _strType == null ? "All" : _strType;
        boolean bAll = strType.equals("All");
        JsonObject resp = status(0, null);
        if (bAll || strType.equals("Tabs")) {
            resp.add("Tab", m_tabs.deepCopy());
            for (String strKey : new String[] { "Settings", "LocationData", "Location", "TerminalProfileData" })
                if (m_location.has(strKey))
                    resp.add(strKey, m_location.get(strKey).deepCopy());
        }
        if (bAll || strType.equals("Ticker"))
            resp.add("News", newsFor(_person));
        if (bAll || strType.equals("Events"))
            resp.add("Events", m_events.deepCopy());
        if (bAll || strType.equals("Album"))
            resp.add("Albums", m_albums.deepCopy());
        if (bAll || strType.equals("Articles"))
            for (String strKey : new String[] { "ArticleAreas", "ArticleGroups", "OptionGroups", "Articles", "Images" })
                resp.add(strKey, m_articles.has(strKey) ? m_articles.get(strKey).deepCopy() : new JsonArray());
        if (bAll) {
            resp.add("Beacons", m_beacons.deepCopy());
            resp.addProperty("BeaconTimeStamp", m_location.has("BeaconTimeStamp") ? m_location.get("BeaconTimeStamp").getAsLong() : 1);
        }
        return resp;
    }

    /** Location news plus the personal news (order confirmations) of the person. */
    private JsonArray newsFor(JsonObject _person) {
        JsonArray news = new JsonArray();
        for (JsonElement element : m_news) {
            String strOwner = str(element.getAsJsonObject(), "PersonID");
            if (strOwner == null || (_person != null && strOwner.equals(str(_person, "PersonID"))))
                news.add(element.deepCopy());
        }
        return news;
    }

    private JsonObject versionCheck(JsonObject _req) {
        JsonObject check = obj(m_location, "VersionCheck");
        int iVersion = _req.has("Version") ? _req.get("Version").getAsInt() : 0;
        String strStatus = "OK";
        if (check != null && check.has("StopBelow") && iVersion < check.get("StopBelow").getAsInt())
            strStatus = "STOP";
        else if (check != null && check.has("WarnBelow") && iVersion < check.get("WarnBelow").getAsInt())
            strStatus = "WARNING";
        JsonObject resp = status(0, null);
        resp.addProperty("Status", strStatus);
        resp.addProperty("Message", strStatus.equals("OK") ? "" : str(check, "Message"));
        return resp;
    }

    // ------------------------------------------------------------------ payment server (PayBitSystemConnector)

    private JsonObject payCall(String _strFunction, JsonObject _req) {
        switch (_strFunction) {
            case "GetPersonData": {
                JsonObject person;
                if (str(_req, "RFID") != null)
                    person = find(m_persons, "RFID", str(_req, "RFID"));
                else if (str(_req, "PersonID") != null)
                    person = find(m_persons, "PersonID", str(_req, "PersonID"));
                else
                    person = personFromReq(_req);
                if (person == null)
                    return status(1, "Keine Person zu dieser Karte gefunden.");
                JsonObject resp = status(0, null);
                resp.add("PersonData", personData(person));
                return resp;
            }
            case "GetActiveCards": {
                JsonArray cards = new JsonArray();
                for (JsonElement element : m_persons) {
                    JsonObject person = element.getAsJsonObject();
                    if (person.has("RFID") && openTotal(person) > 0) {
                        JsonObject card = personData(person);
                        card.addProperty("FirstName", str(person, "FirstName"));
                        card.addProperty("LastName", str(person, "LastName"));
                        card.addProperty("Tablenumber", str(person, "Tablenumber"));
                        cards.add(card);
                    }
                }
                JsonObject resp = status(0, null);
                resp.add("Cards", cards);
                return resp;
            }
            case "AccountBooking": {
                JsonObject person = cardPerson(_req);
                if (person == null)
                    return status(1, "Keine Person zu dieser Karte gefunden.");
                int iAmount = _req.get("Amount").getAsInt();
                int iOpen = openTotal(person);
                if (iAmount > 0 && iOpen > 0) {
                    // Barzahlung der offenen Buchungen an der Kasse; was darueber hinaus gezahlt wird, ist Guthaben
                    closeOpenBookings(person);
                    person.addProperty("Balance", balance(person) - iOpen + iAmount);
                    addBooking(person, "Barzahlung", iAmount, false);
                    return status(0, null);
                }
                if (balance(person) + iAmount < 0)
                    return status(1, "Das Guthaben reicht nicht aus.");
                person.addProperty("Balance", balance(person) + iAmount);
                addBooking(person, iAmount >= 0 ? "Aufladung" : "Auszahlung", iAmount, false);
                return status(0, null);
            }
            case "GetBookings": {
                JsonObject person = cardPerson(_req);
                if (person == null)
                    return status(1, "Keine Person zu dieser Karte gefunden.");
                JsonArray bookings = new JsonArray();
                for (JsonElement element : bookings(person))
                    if (element.getAsJsonObject().get("Open").getAsBoolean())
                        bookings.add(element.deepCopy());
                JsonObject resp = status(0, null);
                resp.add("Bookings", bookings);
                return resp;
            }
            case "CouponPayment": {
                JsonObject person = cardPerson(_req);
                if (person == null)
                    return status(1, "Keine Person zu dieser Karte gefunden.");
                int iOpen = openTotal(person);
                if (iOpen > balance(person))
                    return status(1, "Das Guthaben der Gutscheinkarte reicht nicht aus.");
                person.addProperty("Balance", balance(person) - iOpen);
                closeOpenBookings(person);
                addBooking(person, "Zahlung mit Gutscheinkarte", -iOpen, false);
                return status(0, null);
            }
            case "ValidateAccountData": {
                JsonObject person = personByLogin(str(_req, "LoginName"), str(_req, "PasswordHash"));
                JsonObject resp = status(0, null);
                resp.addProperty("IsValid", person != null);
                if (person != null)
                    resp.addProperty("PersonID", str(person, "PersonID"));
                return resp;
            }
            case "LoadAccount":
                return status(1, "Die Lastschrift wurde nicht ausgeführt (Stand-in, keine Abrechnung).");
            default:
                return status(1, "Unbekannte Funktion " + _strFunction);
        }
    }

    private JsonObject personData(JsonObject _person) {
        JsonObject data = new JsonObject();
        data.addProperty("PersonID", str(_person, "PersonID"));
        data.addProperty("RFID", str(_person, "RFID"));
        data.addProperty("CardType", _person.has("CardType") ? str(_person, "CardType") : "DEBIT");
        data.addProperty("AccountBalance", balance(_person) - openTotal(_person));
        data.addProperty("AmountAvailable", balance(_person) - openTotal(_person));
        return data;
    }

    private JsonObject cardPerson(JsonObject _req) {
        JsonObject person = find(m_persons, "PersonID", str(_req, "PersonID"));
        return person != null ? person : find(m_persons, "RFID", str(_req, "RFID"));
    }

    // ------------------------------------------------------------------ ordering (BarForceOrder)

    private JsonObject orderCall(String _strFunction, JsonObject _req) {
        switch (_strFunction) {
            case "UseVoucher": {
                JsonObject person = find(m_persons, "PersonID", str(_req, "PersonID"));
                if (person == null)
                    person = personFromReq(_req);
                JsonObject voucher = null;
                for (JsonElement element : array(m_location, "Vouchers"))
                    if (element.getAsJsonObject().get("Code").getAsString().equalsIgnoreCase(String.valueOf(str(_req, "VoucherCode"))))
                        voucher = element.getAsJsonObject();
                if (person == null)
                    return status(-1, "Bitte melde dich an.");
                if (voucher == null || (voucher.has("Used") && voucher.get("Used").getAsBoolean()))
                    return status(-1, "Dieser Gutscheincode ist ungültig.");
                voucher.addProperty("Used", true);
                int iAmount = voucher.get("Amount").getAsInt();
                person.addProperty("Balance", balance(person) + iAmount);
                addBooking(person, "Gutschein " + str(voucher, "Code"), iAmount, false);
                return status(0, String.format(Locale.GERMANY, "%.2f € wurden deinem Konto gutgeschrieben.", iAmount / 100.0));
            }
            case "ValidateAddress":
                return validateAddress(_req);
            case "GetPickUpTimes": {
                int iDeliverType = _req.has("DeliverServiceType") ? _req.get("DeliverServiceType").getAsInt() : 1;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, iDeliverType == 2 ? 45 : 30);
                calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) / 15 + 1) * 15);
                calendar.set(Calendar.SECOND, 0);
                JsonArray times = new JsonArray();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                for (int i = 0; i < 8; i++) {
                    JsonObject time = new JsonObject();
                    time.addProperty("Text", format.format(calendar.getTime()) + " Uhr");
                    time.addProperty("Timestamp", calendar.getTimeInMillis() / 1000);
                    times.add(time);
                    calendar.add(Calendar.MINUTE, 15);
                }
                JsonObject resp = status(0, null);
                resp.add("Times", times);
                return resp;
            }
            case "SendOrder":
                return sendOrder(_req);
            case "CancelOrder": {
                String strOrderId = str(obj(_req, "TKWYData"), "OrderID");
                m_orders.removeIf(order -> strOrderId != null && strOrderId.equals(str(order, "OrderID")) && "Reserved".equals(str(order, "State")));
                return status(0, null);
            }
            default:
                return status(1, "Unbekannte Funktion " + _strFunction);
        }
    }

    private JsonObject validateAddress(JsonObject _req) {
        JsonObject address = obj(_req, "Address");
        JsonObject found = null;
        Double dLat = address != null ? number(str(address, "Latitude")) : null;
        Double dLng = address != null ? number(str(address, "Longitude")) : null;
        boolean bFromGPS = _req.has("FromGPS") && _req.get("FromGPS").getAsBoolean();
        if (dLat != null && dLng != null && (bFromGPS || str(address, "Address") == null || str(address, "Address").isEmpty()))
            found = nearestAddress(dLat, dLng);

        JsonObject resp = status(0, null);
        String strStreet = found != null ? str(found, "Street") : str(address, "Address");
        String strZip = found != null ? str(found, "ZipCode") : str(address, "ZipCode");
        String strCity = found != null ? str(found, "City") : str(address, "City");
        if ((strZip == null || strZip.isEmpty()) && strCity != null && strCity.matches("\\s*\\d{5}\\s+.*")) {
            strZip = strCity.trim().substring(0, 5);
            strCity = strCity.trim().substring(5).trim();
        }
        if (found != null) {
            JsonObject normalized = new JsonObject();
            normalized.addProperty("Name", str(address, "Name"));
            normalized.addProperty("Address", strStreet);
            normalized.addProperty("ZipCode", strZip);
            normalized.addProperty("City", strCity);
            normalized.addProperty("GPSAddress", strStreet + ", " + strZip + " " + strCity);
            normalized.addProperty("Latitude", String.valueOf(found.get("Latitude").getAsDouble()));
            normalized.addProperty("Longitude", String.valueOf(found.get("Longitude").getAsDouble()));
            resp.add("Address", normalized);
        }

        JsonArray zipCodes = array(m_location, "DeliveryZipCodes");
        boolean bComplete = strStreet != null && !strStreet.trim().isEmpty() && strCity != null && !strCity.trim().isEmpty();
        boolean bValid = bComplete;
        if (bValid && zipCodes.size() > 0)
            bValid = strZip != null && zipCodes.contains(JsonParser.parseString("\"" + strZip.trim() + "\""));
        resp.addProperty("IsValid", bValid);
        // eine noch leere Adresse (z.B. vor der Ortung) wird ohne Grund abgelehnt
        if (bComplete && !bValid)
            resp.add("ResponseStatus", statusObject(0, "Diese Adresse liegt nicht im Liefergebiet."));

        int iBlockTime = m_location.has("TKWYBlockTime") ? m_location.get("TKWYBlockTime").getAsInt() : 0;
        if (bValid && iBlockTime > 0) {
            // Reservierung des Lieferslots, verfaellt nach der Sperrzeit
            JsonObject reservation = new JsonObject();
            reservation.addProperty("OrderID", "R" + (m_lNextId++));
            reservation.addProperty("State", "Reserved");
            m_orders.add(reservation);
            JsonObject tkwyData = new JsonObject();
            tkwyData.addProperty("OrderID", str(reservation, "OrderID"));
            tkwyData.addProperty("PlaceID", 0);
            tkwyData.addProperty("BlockTime", iBlockTime);
            resp.add("TKWYData", tkwyData);
            resp.addProperty("BlockTime", iBlockTime);
        }
        if (address == null || str(address, "Address") == null)
            resp.add("Places", array(m_location, "Places").deepCopy());
        return resp;
    }

    private JsonObject sendOrder(JsonObject _req) {
        JsonArray articles = _req.has("Articles") ? _req.getAsJsonArray("Articles") : new JsonArray();
        if (articles.size() == 0)
            return status(1, "Der Warenkorb ist leer.");

        JsonObject orderPerson = find(m_persons, "PersonID", str(_req, "PersonID"));
        if (orderPerson == null)
            orderPerson = personFromReq(_req);

        String strOrderId = String.valueOf(m_lNextId++);
        JsonObject order = new JsonObject();
        order.addProperty("OrderID", strOrderId);
        order.addProperty("State", "Open");
        order.addProperty("PersonID", orderPerson != null ? str(orderPerson, "PersonID") : null);
        for (String strKey : new String[] { "Name", "Address", "Time", "Comment", "TableNumber", "PlaceID", "OrderType" })
            if (_req.has(strKey))
                order.add(strKey, _req.get(strKey));

        int iTotal = 0;
        JsonArray positions = new JsonArray();
        for (JsonElement element : articles) {
            JsonObject ordered = element.getAsJsonObject();
            JsonObject article = find(array(m_articles, "Articles"), "ID", str(ordered, "ArticleID"));
            if (article == null)
                return status(1, "Artikel " + str(ordered, "ArticleName") + " ist nicht mehr verfügbar.");
            int iPrice = article.get("PriceBrutto").getAsInt();
            StringBuilder sbText = new StringBuilder(str(article, "Name"));
            JsonArray options = ordered.has("ArticleOptions") ? ordered.getAsJsonArray("ArticleOptions") : new JsonArray();
            for (JsonElement optionElement : options) {
                JsonObject option = findOption(str(optionElement.getAsJsonObject(), "ArticleOptionID"));
                if (option != null) {
                    iPrice += option.get("PriceBrutto").getAsInt();
                    sbText.append(sbText.indexOf(" (") < 0 ? " (" : ", ").append(str(option, "ArticleOptionName"));
                }
            }
            if (sbText.indexOf(" (") >= 0)
                sbText.append(')');
            JsonObject bookingPerson = find(m_persons, "PersonID", str(ordered, "PersonID"));
            if (bookingPerson == null)
                bookingPerson = orderPerson;
            if (bookingPerson != null)
                addBooking(bookingPerson, sbText.toString(), iPrice, true).addProperty("OrderID", strOrderId);
            JsonObject position = new JsonObject();
            position.addProperty("Text", sbText.toString());
            position.addProperty("Price", iPrice);
            positions.add(position);
            iTotal += iPrice;
        }
        order.add("Positions", positions);
        order.addProperty("Total", iTotal);
        m_orders.add(order);

        String strReservation = str(obj(_req, "TKWYData"), "OrderID");
        m_orders.removeIf(o -> strReservation != null && strReservation.equals(str(o, "OrderID")) && "Reserved".equals(str(o, "State")));

        if (orderPerson != null) {
            JsonObject news = new JsonObject();
            news.addProperty("ID", m_lNextId++);
            news.addProperty("Type", 1);
            news.addProperty("PersonID", str(orderPerson, "PersonID"));
            news.addProperty("Caption", "Bestellung " + strOrderId);
            news.addProperty("Message", String.format(Locale.GERMANY, "Deine Bestellung (%d Artikel, %.2f €) ist eingegangen.", positions.size(), iTotal / 100.0));
            news.addProperty("CreationTimestamp", System.currentTimeMillis() / 1000);
            news.addProperty("URL", m_strURL + "/tapps/openorders");
            m_news.add(news);
        }
        JsonObject resp = status(0, null);
        resp.addProperty("OrderID", strOrderId);
        return resp;
    }

    private JsonObject findOption(String _strOptionId) {
        for (JsonElement group : array(m_articles, "OptionGroups")) {
            JsonObject option = find(array(group.getAsJsonObject(), "Options"), "ArticleOptionID", _strOptionId);
            if (option != null)
                return option;
        }
        return null;
    }

    private void openOrders(HttpExchange _ex, JsonObject _person) throws IOException {
        JsonArray open = new JsonArray();
        for (JsonObject order : m_orders)
            if ("Open".equals(str(order, "State")) && _person != null && str(_person, "PersonID").equals(str(order, "PersonID")))
                open.add(order);
        String strAccept = _ex.getRequestHeaders().getFirst("Accept");
        if (strAccept != null && strAccept.contains("application/json")) {
            JsonObject resp = status(0, null);
            resp.addProperty("OpenOrders", open.size());
            resp.add("Orders", open);
            json(_ex, resp);
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (_person == null)
            sb.append("<p>Bitte melde dich an, um deine Bestellungen zu sehen.</p>").append(button("Anmelden", 54)).append(TOKEN_SCRIPT);
        else if (open.size() == 0)
            sb.append("<p>Keine offenen Bestellungen.</p>");
        for (JsonElement element : open) {
            JsonObject order = element.getAsJsonObject();
            sb.append("<h3>Bestellung ").append(esc(str(order, "OrderID"))).append("</h3><ul>");
            for (JsonElement position : order.getAsJsonArray("Positions"))
                sb.append("<li>").append(esc(str(position.getAsJsonObject(), "Text"))).append(" – ").append(euro(position.getAsJsonObject().get("Price").getAsInt())).append("</li>");
            sb.append("</ul><p>Summe: ").append(euro(order.get("Total").getAsInt())).append("</p>");
        }
        html(_ex, page("Offene Bestellungen", sb.toString()));
    }

    // ------------------------------------------------------------------ account data (AccountNet)

    private JsonObject accountData(String _strFunction, JsonObject _req) {
        JsonObject person = find(m_persons, "PersonID", str(_req, "LocationPersonID"));
        if (person == null)
            person = personFromToken(str(_req, "WebToken"));
        JsonObject resp = new JsonObject();
        if (person == null) {
            resp.add("Status", codeMessage(1, "Nicht angemeldet."));
            return resp;
        }
        resp.add("Status", codeMessage(0, null));
        if (_strFunction.equals("Bookings")) {
            JsonArray data = new JsonArray();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            for (JsonElement element : bookings(person)) {
                JsonObject booking = element.getAsJsonObject();
                JsonObject accountBooking = new JsonObject();
                accountBooking.addProperty("Date", format.format(new Date(booking.get("Timestamp").getAsLong() * 1000)));
                accountBooking.addProperty("ArticleCount", booking.get("ArticleCount").getAsInt());
                accountBooking.addProperty("Text", str(booking, "Text"));
                accountBooking.addProperty("ZusatzText", booking.get("Open").getAsBoolean() ? "offen" : "");
                accountBooking.addProperty("Price", booking.get("Price").getAsInt());
                data.add(accountBooking);
            }
            resp.add("Data", data);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("PersonID", str(person, "PersonID"));
            data.addProperty("AccountBalance", balance(person) - openTotal(person));
            resp.add("Data", data);
        }
        return resp;
    }

    // ------------------------------------------------------------------ sign-in stand-in (TobitLoginNet, login page)

    private JsonObject loginRenew(String _strFunction, JsonObject _req) {
        JsonObject person = null;
        JsonObject resp = new JsonObject();
        if (_strFunction.equals("RenewFB")) {
            String strAccessToken = str(_req, "FacebookAccessToken");
            person = find(m_persons, "FacebookAccessToken", strAccessToken);
            if (person == null)
                person = find(m_persons, "FacebookUserID", strAccessToken);
        } else if (str(_req, "Alias") != null) {
            person = personByLogin(str(_req, "Alias"), str(_req, "Password"));
            if (person == null) {
                JsonObject status = codeMessage(2, "Benutzername oder Passwort ist falsch.");
                status.addProperty("ForceLogout", true);
                resp.add("Status", status);
                return resp;
            }
        }
        if (person == null)
            person = personFromToken(str(_req, "WebToken"));
        if (person == null) {
            resp.add("Status", codeMessage(1, "Anmeldung nicht möglich."));
            return resp;
        }
        resp.add("Status", codeMessage(0, null));
        resp.addProperty("WebToken", token(person));
        return resp;
    }

    private JsonObject loginSignIn(JsonObject _req) {
        JsonObject person = find(m_persons, "Alias", str(_req, "Alias"));
        JsonObject resp = new JsonObject();
        if (person == null || !String.valueOf(str(person, "Password")).equals(str(_req, "Password")))
            resp.addProperty("Message", "Benutzername oder Passwort ist falsch.");
        else
            resp.addProperty("WebToken", token(person));
        return resp;
    }

    private String token(JsonObject _person) {
        JsonObject payload = new JsonObject();
        payload.addProperty("PersonID", str(_person, "PersonID"));
        payload.addProperty("FirstName", str(_person, "FirstName"));
        payload.addProperty("LastName", str(_person, "LastName"));
        payload.addProperty("Name", str(_person, "FirstName") + " " + str(_person, "LastName"));
        payload.addProperty("TobitUserID", _person.has("TobitUserID") ? _person.get("TobitUserID").getAsInt() : 0);
        payload.addProperty("FacebookUserID", str(_person, "FacebookUserID"));
        payload.addProperty("IsUpperCase", false);
        payload.addProperty("LocationID", str(m_location, "LocationID"));
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + 24 * 3600);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String strUnsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return strUnsigned + "." + encoder.encodeToString(hmac(strUnsigned));
    }

    private JsonObject personFromToken(String _strToken) {
        try {
            String[] parts = _strToken.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]), hmac(parts[0] + "." + parts[1])))
                return null;
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000)
                return null;
            return find(m_persons, "PersonID", str(payload, "PersonID"));
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject personByLogin(String _strLogin, String _strPasswordHash) {
        if (_strLogin == null || _strPasswordHash == null)
            return null;
        for (JsonElement element : m_persons) {
            JsonObject person = element.getAsJsonObject();
            boolean bName = _strLogin.equalsIgnoreCase(String.valueOf(str(person, "Alias"))) || _strLogin.equals(str(person, "PersonID"))
                    || _strLogin.equals(str(person, "RFID"));
            if (bName && _strPasswordHash.equalsIgnoreCase(md5("Hurz" + str(person, "Password") + "!")))
                return person;
        }
        return null;
    }

    /** Person of a connector request: login data, web token or PersonID in ReqData. */
    private JsonObject personFromReq(JsonObject _req) {
        JsonObject reqData = obj(_req, "ReqData");
        JsonObject accounting = obj(reqData, "AccountingData");
        JsonObject person = personByLogin(str(accounting, "LoginName"), str(accounting, "PasswordHash"));
        if (person == null)
            person = personFromToken(str(reqData, "WebToken"));
        return person;
    }

    private JsonObject personFromPage(HttpExchange _ex, String _strBody) {
        String strAuth = _ex.getRequestHeaders().getFirst("Authorization");
        if (strAuth != null && strAuth.startsWith("Bearer "))
            return personFromToken(strAuth.substring(7).trim());
        for (String strPair : _strBody.split("&"))
            if (strPair.startsWith("TobitAccessToken="))
                return personFromToken(URLDecoder.decode(strPair.substring(17), StandardCharsets.UTF_8));
        return personFromToken(query(_ex).get("TobitAccessToken"));
    }

    // ------------------------------------------------------------------ geocoding

    private JsonObject geocode(String _strLatLng) {
        JsonObject resp = new JsonObject();
        JsonArray results = new JsonArray();
        String[] parts = _strLatLng == null ? new String[0] : _strLatLng.split(",");
        // Unlike Google's Geocoding API, which reverse-geocodes the latlng and can return several
        // results with address components and geometry, this stub answers only from
        // addresses.json: at most one result, the nearest entry, carrying just formatted_address,
        // and any key parameter is ignored.
        JsonObject found = parts.length == 2 && number(parts[0]) != null && number(parts[1]) != null ? nearestAddress(number(parts[0]), number(parts[1])) : null;
        if (found != null) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", str(found, "Street") + ", " + str(found, "ZipCode") + " " + str(found, "City") + ", Deutschland");
            results.add(result);
        }
        resp.add("results", results);
        resp.addProperty("status", found != null ? "OK" : "ZERO_RESULTS");
        return resp;
    }

    private JsonObject nearestAddress(double _dLat, double _dLng) {
        JsonObject best = null;
        double dBest = Double.MAX_VALUE;
        for (JsonElement element : m_addresses) {
            JsonObject address = element.getAsJsonObject();
            double dLat = address.get("Latitude").getAsDouble() - _dLat;
            double dLng = (address.get("Longitude").getAsDouble() - _dLng) * Math.cos(Math.toRadians(_dLat));
            if (dLat * dLat + dLng * dLng < dBest) {
                dBest = dLat * dLat + dLng * dLng;
                best = address;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ pages and files

    private String loginPage() {
        return page("Anmelden", "<form onsubmit='signIn();return false;'>"
                + "<p><input id='alias' placeholder='Benutzername' autocapitalize='none'></p>"
                + "<p><input id='password' type='password' placeholder='Passwort'></p>"
                + "<p><button type='submit'>Anmelden</button></p><p id='error' style='color:#c00'></p></form>"
                + button("Mit Facebook anmelden", 53)
                + "<script>function signIn(){var a=document.getElementById('alias').value,p=document.getElementById('password').value;"
                + "var x=new XMLHttpRequest();x.open('POST','/logintapp/signin',false);x.setRequestHeader('Content-Type','application/json');"
                + "x.send(JSON.stringify({Alias:a,Password:p}));var r=JSON.parse(x.responseText);"
                + "if(!r.WebToken){document.getElementById('error').textContent=r.Message;return;}"
                + "var o={TobitAccessToken:r.WebToken,Alias:a,Password:p};"
                + "location.href=\"chayns://chaynsCall(52,'\"+encodeURIComponent(encodeURIComponent(JSON.stringify(o)))+\"')\";}</script>");
    }

    private String userPage(JsonObject _person) {
        if (_person == null)
            return page("Konto", "<p>Bitte melde dich an.</p>" + button("Anmelden", 54) + button("Zurück", 20) + TOKEN_SCRIPT);
        StringBuilder sb = new StringBuilder("<p>" + esc(str(_person, "FirstName") + " " + str(_person, "LastName")) + " (" + esc(str(_person, "PersonID")) + ")</p>");
        sb.append("<p>Guthaben: <b>").append(euro(balance(_person))).append("</b></p><ul>");
        for (JsonElement element : bookings(_person)) {
            JsonObject booking = element.getAsJsonObject();
            sb.append("<li>").append(esc(str(booking, "Text"))).append(": ").append(euro(booking.get("Price").getAsInt()))
                    .append(booking.get("Open").getAsBoolean() ? " (offen)" : "").append("</li>");
        }
        sb.append("</ul>").append(button("Konto aktualisieren", 57)).append(button("Abmelden", 56)).append(button("Zurück", 20));
        return page("Konto", sb.toString());
    }

    private String infoPage() {
        JsonObject info = obj(m_location, "Info");
        return page(String.valueOf(str(info, "Name")), "<p>" + esc(str(info, "Street")) + "<br>" + esc(str(info, "City")) + "</p><p>" + esc(str(info, "Text")) + "</p>");
    }

    private static String page(String _strTitle, String _strBody) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + esc(_strTitle)
                + "</title></head><body style='font-family:sans-serif'><h2>" + esc(_strTitle) + "</h2>" + _strBody + "</body></html>";
    }

    private static String button(String _strText, int _iChaynsCall) {
        return "<p><button onclick=\"location.href='chayns://chaynsCall(" + _iChaynsCall + ")'\">" + esc(_strText) + "</button></p>";
    }

    private void picture(HttpExchange _ex, String _strName) throws IOException {
        byte[] data = m_pictures.get(_strName);
        if (data == null)
            send(_ex, 404, "text/plain", new byte[0]);
        else
            send(_ex, 200, _strName.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    /** Image of the data folder's images/ or, when there is none, a generated coloured square. */
    private void image(HttpExchange _ex, String _strName) throws IOException {
        File file = new File(new File(m_dataFolder, "images"), _strName);
        if (file.isFile()) {
            file(_ex, file, _strName.endsWith(".png") ? "image/png" : "image/jpeg", false);
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int iColor = Color.HSBtoRGB((_strName.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 96; x++)
            for (int y = 0; y < 96; y++)
                image.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? iColor : 0xffffff);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
        send(_ex, 200, "image/png", baos.toByteArray());
    }

    private void file(HttpExchange _ex, File _file, String _strType, boolean _bText) throws IOException {
        if (!_file.isFile()) {
            send(_ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(_file.toPath());
        if (_bText)
            data = new String(data, StandardCharsets.UTF_8).replace("{server}", m_strURL).getBytes(StandardCharsets.UTF_8);
        send(_ex, 200, _strType, data);
    }

    // ------------------------------------------------------------------ helpers

    private JsonElement load(String _strName, JsonElement _default) throws IOException {
        File file = new File(m_dataFolder, _strName);
        if (!file.isFile())
            return _default;
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", m_strURL));
    }

    private static JsonArray bookings(JsonObject _person) {
        if (!_person.has("Bookings"))
            _person.add("Bookings", new JsonArray());
        JsonArray bookings = _person.getAsJsonArray("Bookings");
        for (JsonElement element : bookings) {
            JsonObject booking = element.getAsJsonObject();
            if (!booking.has("Open"))
                booking.addProperty("Open", false);
            if (!booking.has("ArticleCount"))
                booking.addProperty("ArticleCount", 1);
            if (!booking.has("Timestamp"))
                booking.addProperty("Timestamp", System.currentTimeMillis() / 1000);
        }
        return bookings;
    }

    private JsonObject addBooking(JsonObject _person, String _strText, int _iPrice, boolean _bOpen) {
        JsonObject booking = new JsonObject();
        booking.addProperty("BookingID", m_lNextId++);
        booking.addProperty("Text", _strText);
        booking.addProperty("ArticleCount", 1);
        booking.addProperty("Price", _iPrice);
        booking.addProperty("Timestamp", System.currentTimeMillis() / 1000);
        booking.addProperty("Open", _bOpen);
        bookings(_person).add(booking);
        return booking;
    }

    private void closeOpenBookings(JsonObject _person) {
        for (JsonElement element : bookings(_person))
            element.getAsJsonObject().addProperty("Open", false);
        for (JsonObject order : m_orders)
            if ("Open".equals(str(order, "State")) && String.valueOf(str(_person, "PersonID")).equals(str(order, "PersonID")))
                order.addProperty("State", "Paid");
    }

    private static int openTotal(JsonObject _person) {
        int iTotal = 0;
        for (JsonElement element : bookings(_person))
            if (element.getAsJsonObject().get("Open").getAsBoolean())
                iTotal += element.getAsJsonObject().get("Price").getAsInt();
        return iTotal;
    }

    private static int balance(JsonObject _person) {
        return _person.has("Balance") ? _person.get("Balance").getAsInt() : 0;
    }

    private static JsonObject find(JsonArray _array, String _strKey, String _strValue) {
        if (_strValue == null || _strValue.isEmpty())
            return null;
        for (JsonElement element : _array)
            if (_strValue.equals(str(element.getAsJsonObject(), _strKey)))
                return element.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject _json, String _strKey) {
        if (_json == null || !_json.has(_strKey) || _json.get(_strKey) instanceof JsonNull)
            return null;
        JsonElement element = _json.get(_strKey);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static JsonObject obj(JsonObject _json, String _strKey) {
        return _json != null && _json.has(_strKey) && _json.get(_strKey).isJsonObject() ? _json.getAsJsonObject(_strKey) : null;
    }

    private static JsonArray array(JsonObject _json, String _strKey) {
        return _json != null && _json.has(_strKey) && _json.get(_strKey).isJsonArray() ? _json.getAsJsonArray(_strKey) : new JsonArray();
    }

    private static Double number(String _strValue) {
        try {
            return _strValue == null ? null : Double.valueOf(_strValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject statusObject(int _iCode, String _strMessage) {
        JsonObject status = new JsonObject();
        status.addProperty("StatusCode", _iCode);
        status.addProperty("StatusMessage", _strMessage);
        return status;
    }

    private static JsonObject status(int _iCode, String _strMessage) {
        JsonObject resp = new JsonObject();
        resp.add("ResponseStatus", statusObject(_iCode, _strMessage));
        return resp;
    }

    private static JsonObject codeMessage(int _iCode, String _strMessage) {
        JsonObject status = new JsonObject();
        status.addProperty("Code", _iCode);
        status.addProperty("Message", _strMessage);
        return status;
    }

    private static String euro(int _iCents) {
        return String.format(Locale.GERMANY, "%.2f €", _iCents / 100.0);
    }

    private static String esc(String _strText) {
        return String.valueOf(_strText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static String safeName(String _strName) {
        return _strName.replace("..", "").replace('/', '_').replace('\\', '_');
    }

    private static Map<String, String> query(HttpExchange _ex) {
        Map<String, String> params = new HashMap<>();
        String strQuery = _ex.getRequestURI().getRawQuery();
        if (strQuery != null)
            for (String strPair : strQuery.split("&")) {
                int iPos = strPair.indexOf('=');
                if (iPos > 0)
                    params.put(URLDecoder.decode(strPair.substring(0, iPos), StandardCharsets.UTF_8), URLDecoder.decode(strPair.substring(iPos + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static byte[] hmac(String _strData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(_strData.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String _strValue) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(_strValue.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange _ex, JsonObject _json) throws IOException {
        send(_ex, 200, "application/json; charset=utf-8", _json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange _ex, String _strHtml) throws IOException {
        send(_ex, 200, "text/html; charset=utf-8", _strHtml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange _ex, int _iCode, String _strType, byte[] _data) throws IOException {
        _ex.getResponseHeaders().set("Content-Type", _strType);
        _ex.sendResponseHeaders(_iCode, _data.length == 0 ? -1 : _data.length);
        if (_data.length > 0) {
            OutputStream os = _ex.getResponseBody();
            os.write(_data);
            os.close();
        }
    }
}
