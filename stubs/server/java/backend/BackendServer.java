// Stands in for the app's backend: a small in-memory replacement of its REST server, served under /v1/.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps accounts, tokens, bookings, reviews, messages, availability, settings, devices and photos in
 * memory for its lifetime. Success and application errors are HTTP 200 with one JSON object;
 * account requests without a valid "Authorization: Bearer" token get HTTP 401.
 */
public class BackendServer {

    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    static final String CLIENT = "Client";
    static final String PROFESSIONAL = "Professional";
    static final Pattern POSTCODE = Pattern.compile("\\s*([0-9]{4})\\s*([a-zA-Z]{2})\\s*");

    /** Frequencies by id: 1 one-time, 2 weekly, 3 two-weekly; client price in cents per hour. */
    static final String[] FREQUENCY_EN = {null, "One-time", "Weekly", "Every two weeks"};
    static final String[] FREQUENCY_NL = {null, "Eenmalig", "Wekelijks", "Tweewekelijks"};
    static final int[] FREQUENCY_PRICE = {0, 1995, 1695, 1795};
    static final int[] FREQUENCY_WEEKS = {0, 0, 1, 2};
    /** Weeks covered by a booking series and by a recurring unavailability. */
    static final int SERIES_WEEKS = 12;
    static final int UNAVAILABLE_WEEKS = 52;
    /** What the professional earns, in cents per hour. */
    static final int PROFESSIONAL_PRICE = 1250;
    /** Discount codes and their percentage off. */
    static final Map<String, Integer> DISCOUNT_CODES = Map.of("WELKOM10", 10);
    static final String[][] BANKS = {
            {"ABNANL2A", "ABN AMRO"}, {"INGBNL2A", "ING"}, {"RABONL2U", "Rabobank"}, {"SNSBNL2A", "SNS Bank"}};
    static final String[] SETTING_KEYS = {"emailGeneral", "emailReminders", "emailUpdates", "emailAccountChange",
            "notificationMessages", "notificationUpdates", "notificationReminders", "notificationProposal",
            "notificationBookingStart", "notificationBookingEnd", "notificationPaymentReceived"};
    static final Set<String> OPEN_PATHS = Set.of("login", "members/social-login", "account/createClient",
            "account/createProfessional", "account/address", "account/password/resetRequest", "payment/bankInfo",
            "booking/searchProfessionals", "booking/frequencies");

    /** Device registrations by deviceId: the params that arrived (userId, registrationId, deviceId, deviceType). */
    public final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** The params of the last accepted booking/order. */
    public volatile Map<String, String> lastBookingOrder;
    /** E-mail addresses for which a password reset was asked. */
    public final List<String> passwordResetRequests = new ArrayList<>();
    /** The params of every payment/verificationPayment. */
    public final List<Map<String, String>> paymentRequests = new ArrayList<>();

    private final HttpServer server;
    private final Map<String, String[]> addresses = new HashMap<>();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> facebookAccounts = new HashMap<>();
    private final Map<Long, Booking> bookings = new LinkedHashMap<>();
    private final List<Review> reviews = new ArrayList<>();
    private final Map<Long, long[]> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Unavailable> unavailable = new ArrayList<>();
    private final Map<Long, String> paymentReturnUrls = new HashMap<>();
    private long nextId = 1;

    static class Account {
        long id;
        String type, email = "", password, name = "", surName = "", birthday, street = "", number = "",
                addition = "", postcode, city = "", phone = "", remarks = "", photoType;
        boolean pets, acceptRecurring, vog, paid;
        byte[] photo, vogFile;
        final Map<String, Object> settings = new LinkedHashMap<>();
    }

    static class Booking {
        long id, seriesId, clientId, professionalId, start;
        int frequencyId, minutes, priceClient, priceProfessional;
        String status = "pending", remarks, postcode, address, city, nameReceiver;
        boolean pets, replacement;
        final Set<Long> excluded = new HashSet<>();
    }

    static class Review {
        long id, bookingId, clientId, professionalId;
        int rating, minutes;
        String text;
    }

    static class Message {
        long id, conversationId, senderId, receiverId, sent;
        String text;
        boolean read;
    }

    static class Unavailable {
        long id, seriesId, userId, start, end;
        String title;
    }

    static class AppError extends RuntimeException {
        final String nl;

        AppError(String en, String nl) {
            super(en);
            this.nl = nl;
        }
    }

    public BackendServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/v1/", this::handle);
            loadAddresses();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        backend.start();
        System.out.println("http://127.0.0.1:" + backend.getPort() + "/v1/");
    }

    /**
     * Reads addresses.csv from the class path (stubs/server as a test resource folder), else from
     * stubs/server/addresses.csv under the working directory.
     */
    private void loadAddresses() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/addresses.csv");
        if (in == null) {
            in = Files.newInputStream(Paths.get("stubs", "server", "addresses.csv"));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] row = line.split(",");
                if (!line.startsWith("#") && row.length == 4) {
                    addresses.put(row[0].trim().toUpperCase() + "|" + row[1].trim(), new String[]{row[2].trim(), row[3].trim()});
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(4).replaceAll("/+", "/").replaceAll("^/|/$", "");
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/v1/";
            int code = 200;
            Object reply;
            synchronized (this) {
                try {
                    Form form = Form.read(exchange);
                    if (path.startsWith("account/image/") || path.startsWith("payment/page/")) {
                        serveOpenPage(exchange, path);
                        return;
                    }
                    Account me = null;
                    if (!OPEN_PATHS.contains(path)) {
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        Long id = header == null ? null : tokens.get(header.replaceFirst("(?i)^Bearer\\s+", "").trim());
                        if (id == null) {
                            send(exchange, 401, Json.obj("error", 401));
                            return;
                        }
                        me = accounts.get(id);
                        if (form.get("userId") != null && longParam(form, "userId") != me.id) {
                            throw new AppError("You cannot act for another account.", "U kunt niet handelen voor een ander account.");
                        }
                    }
                    reply = route(path, "POST".equalsIgnoreCase(exchange.getRequestMethod()), form, me, base);
                    if (reply == null) {
                        code = 404;
                        reply = Json.obj("error", 404);
                    }
                } catch (AppError e) {
                    reply = Json.obj("error", 1, "message", message(e.getMessage(), e.nl));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    code = 500;
                    reply = Json.obj("error", 500);
                }
            }
            send(exchange, code, reply);
        } finally {
            exchange.close();
        }
    }

    private Object route(String path, boolean post, Form form, Account me, String base) {
        return switch (path) {
            case "login" -> login(form, base);
            case "members/social-login" -> socialLogin(form, base);
            case "account/createClient" -> register(form, CLIENT, base);
            case "account/createProfessional" -> register(form, PROFESSIONAL, base);
            case "account/address" -> address(form);
            case "account/password/resetRequest" -> resetRequest(form);
            case "account/password/change" -> changePassword(form, me);
            case "account/profile" -> profile(form, post, me, base);
            case "account/profile/image" -> uploadPhoto(form, me, base);
            case "account/VOG" -> uploadVog(form, me);
            case "account/professional" -> professional(form, base);
            case "account/settings" -> settings(form, post, me);
            case "account/availability" -> availability(me);
            case "account/availability/add" -> addAvailability(form, me);
            case "account/availability/update" -> updateAvailability(form, me);
            case "account/availability/delete" -> deleteAvailability(form, me);
            case "booking/frequencies" -> frequencies();
            case "booking/calculate" -> Json.obj("price", Json.obj("priceClient", price(form, "frequency")));
            case "booking/calculateCode" -> calculateCode(form);
            case "booking/searchProfessionals" -> searchProfessionals(form, base);
            case "booking/order" -> order(form, me);
            case "booking/overview" -> overview(form, me);
            case "booking/details" -> Json.obj("booking", bookingJson(myBooking(form, me), me));
            case "booking/accept" -> accept(form, me);
            case "booking/decline" -> decline(form, me);
            case "booking/cancel" -> cancel(form, me);
            case "booking/requestOtherProfessional" -> requestOtherProfessional(form, me);
            case "review" -> reviews(me);
            case "review/add" -> addReview(form, me);
            case "review/average" -> Json.obj("rating", (int) Math.round(averageRating(me.id)));
            case "review/pending" -> pendingReviews(me);
            case "message/sendMessage" -> sendMessage(form, me);
            case "message/conversations" -> conversationList(me, base);
            case "message/conversationMessages" -> conversationMessages(form, me);
            case "message/setMessageStatus" -> setMessageStatus(form, me);
            case "payment/bankInfo" -> banks();
            case "payment/verificationPayment" -> verificationPayment(form, base);
            case "notification/registerDevice" -> registerDevice(form);
            default -> null;
        };
    }

    // ---- accounts

    private Object login(Form form, String base) {
        Account account = byEmail(form.get("username"));
        if (account == null || account.password == null || !account.password.equals(form.get("password"))) {
            throw new AppError("Wrong e-mail address or password.", "Onjuist e-mailadres of wachtwoord.");
        }
        return loginReply(account, base);
    }

    /** Sign-in stand-in: trusts the Facebook token and keeps one client account per token. */
    private Object socialLogin(Form form, String base) {
        if (!"facebook".equals(form.get("service"))) {
            throw new AppError("This sign-in service is not supported.", "Deze inlogdienst wordt niet ondersteund.");
        }
        String token = required(form, "token");
        Long id = facebookAccounts.get(token);
        if (id == null) {
            Account account = newAccount(CLIENT);
            facebookAccounts.put(token, account.id);
            id = account.id;
        }
        return loginReply(accounts.get(id), base);
    }

    private Map<String, Object> loginReply(Account account, String base) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.id);
        return Json.obj("authToken", token, "userId", account.id, "accountType", Json.obj("name", account.type),
                "profile", profileJson(account, base), "paymentInfo", account.paid);
    }

    private Object register(Form form, String type, String base) {
        String email = required(form, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new AppError("Enter a valid e-mail address.", "Vul een geldig e-mailadres in.");
        }
        if (byEmail(email) != null) {
            throw new AppError("An account with this e-mail address already exists.", "Er bestaat al een account met dit e-mailadres.");
        }
        String password = required(form, "password");
        required(form, "name");
        required(form, "surName");
        required(form, "postalCode");
        Account account = newAccount(type);
        account.email = email;
        account.password = password;
        applyProfile(account, form);
        account.settings.put("emailUpdates", bool(form, "emailUpdates", true));
        return Json.obj("user", Json.obj("id", account.id, "email", account.email, "paymentInfo", account.paid),
                "type", Json.obj("name", account.type), "profile", profileJson(account, base));
    }

    private Account newAccount(String type) {
        Account account = new Account();
        account.id = nextId++;
        account.type = type;
        for (String key : SETTING_KEYS) {
            account.settings.put(key, true);
        }
        accounts.put(account.id, account);
        return account;
    }

    /** Sets each profile field that the request carries. */
    private void applyProfile(Account account, Form form) {
        if (form.get("postalCode") != null) {
            account.postcode = postcode(form.get("postalCode"));
        }
        if (form.get("dateOfBirth") != null && !form.get("dateOfBirth").isEmpty()) {
            Matcher date = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2}).*|(\\d{2}-\\d{2}-\\d{4})").matcher(form.get("dateOfBirth"));
            if (!date.matches()) {
                throw new AppError("Enter a valid date of birth.", "Vul een geldige geboortedatum in.");
            }
            account.birthday = date.group(4) != null ? date.group(4) : date.group(3) + "-" + date.group(2) + "-" + date.group(1);
        }
        account.name = text(form, "name", account.name);
        account.surName = text(form, "surName", account.surName);
        account.street = text(form, "addressStreet", account.street);
        account.number = text(form, "addressNumber", account.number);
        account.addition = text(form, "housenumberaddition", account.addition);
        account.city = text(form, "city", account.city);
        account.phone = text(form, "phoneNumber", account.phone);
        account.remarks = text(form, "remarks", account.remarks);
        account.pets = bool(form, "pets", account.pets);
        if (PROFESSIONAL.equals(account.type)) {
            account.acceptRecurring = bool(form, "acceptRecurring", account.acceptRecurring);
        }
    }

    private Object address(Form form) {
        String[] address = addresses.get(postcode(required(form, "postcode")) + "|" + required(form, "housenumber").trim());
        if (address == null) {
            throw new AppError("This postcode and house number are unknown.", "Deze postcode en dit huisnummer zijn onbekend.");
        }
        return Json.obj("address", Json.obj("city", address[1], "houseNumber", form.get("housenumber").trim(), "street", address[0]));
    }

    private Object resetRequest(Form form) {
        Account account = byEmail(form.get("email"));
        if (account == null) {
            throw new AppError("No account has this e-mail address.", "Er is geen account met dit e-mailadres.");
        }
        passwordResetRequests.add(account.email);
        return Json.obj("message", message("We have sent you an e-mail to reset your password.",
                "We hebben u een e-mail gestuurd om uw wachtwoord opnieuw in te stellen."));
    }

    private Object changePassword(Form form, Account me) {
        if (me.password == null || !me.password.equals(form.get("oldPassword"))) {
            throw new AppError("The current password is wrong.", "Het huidige wachtwoord is onjuist.");
        }
        me.password = required(form, "newPassword");
        return Json.obj();
    }

    private Object profile(Form form, boolean post, Account me, String base) {
        if (post) {
            applyProfile(me, form);
        }
        return Json.obj("profile", profileJson(me, base), "paymentInfo", me.paid);
    }

    private Object uploadPhoto(Form form, Account me, String base) {
        me.photo = file(form);
        me.photoType = form.fileTypes.get("file");
        return Json.obj("imageUrl", photoUrl(me, base));
    }

    private Object uploadVog(Form form, Account me) {
        me.vogFile = file(form);
        me.vog = true;
        return Json.obj("vog", true);
    }

    private Object professional(Form form, String base) {
        Account professional = accounts.get(longParam(form, "professionalId"));
        if (professional == null || !PROFESSIONAL.equals(professional.type)) {
            throw new AppError("This cleaner is unknown.", "Deze schoonmaker is onbekend.");
        }
        List<Map<String, Object>> last = new ArrayList<>();
        for (Review review : reviewsOf(professional.id)) {
            if (last.size() < 5) {
                last.add(reviewJson(review));
            }
        }
        return Json.obj("professional", Json.obj("id", professional.id, "name", professional.name,
                "surName", professional.surName, "rating", (int) Math.round(averageRating(professional.id)),
                "numberOfReviews", reviewsOf(professional.id).size(), "remarks", professional.remarks,
                "imageUrl", photoUrl(professional, base), "lastReviews", last));
    }

    private Object settings(Form form, boolean post, Account me) {
        if (post) {
            for (String key : SETTING_KEYS) {
                me.settings.put(key, bool(form, key, (Boolean) me.settings.get(key)));
            }
        }
        return Json.obj("settings", me.settings);
    }

    // ---- availability of professionals

    private Object availability(Account me) {
        List<Map<String, Object>> list = new ArrayList<>();
        unavailable.stream().filter(u -> u.userId == me.id).sorted(Comparator.comparingLong(u -> u.start)).forEach(u -> {
            Map<String, Object> entry = Json.obj("id", u.id, "start", format(u.start), "end", format(u.end), "title", u.title);
            if (u.seriesId != 0) {
                entry.put("recursiveNotAvailableCalendar", Json.obj("id", u.seriesId));
            }
            list.add(entry);
        });
        return Json.obj("notAvailableCalendars", list);
    }

    /** A recurring entry is stored as weekly copies over UNAVAILABLE_WEEKS weeks. */
    private Object addAvailability(Form form, Account me) {
        if (!PROFESSIONAL.equals(me.type)) {
            throw new AppError("Only cleaners keep a calendar.", "Alleen schoonmakers houden een agenda bij.");
        }
        long start = time(form, "start");
        long end = endAfter(form, start);
        boolean recursive = bool(form, "recursive", false);
        long seriesId = recursive ? nextId++ : 0;
        long firstId = 0;
        for (long occurrence : weekly(start, recursive ? UNAVAILABLE_WEEKS : 1, 1)) {
            Unavailable entry = new Unavailable();
            entry.id = nextId++;
            entry.seriesId = seriesId;
            entry.userId = me.id;
            entry.start = occurrence;
            entry.end = occurrence + end - start;
            entry.title = text(form, "title", "");
            unavailable.add(entry);
            firstId = firstId == 0 ? entry.id : firstId;
        }
        return Json.obj("notAvailableCalendar", Json.obj("id", firstId));
    }

    /** A series keeps its days and takes the new title, time of day and length. */
    private Object updateAvailability(Form form, Account me) {
        long start = time(form, "start");
        long end = endAfter(form, start);
        Calendar newStart = calendar(start);
        for (Unavailable entry : availabilityEntries(form, me, "notAvailableId", "recursiveNotAvailableId")) {
            if (entry.seriesId == 0 || form.get("recursiveNotAvailableId") == null) {
                entry.start = start;
            } else {
                Calendar day = calendar(entry.start);
                day.set(Calendar.HOUR_OF_DAY, newStart.get(Calendar.HOUR_OF_DAY));
                day.set(Calendar.MINUTE, newStart.get(Calendar.MINUTE));
                entry.start = day.getTimeInMillis();
            }
            entry.end = entry.start + end - start;
            entry.title = text(form, "title", entry.title);
        }
        return Json.obj();
    }

    private Object deleteAvailability(Form form, Account me) {
        unavailable.removeAll(availabilityEntries(form, me, "notAvailableId", "notAvailableSeriesId"));
        return Json.obj();
    }

    private List<Unavailable> availabilityEntries(Form form, Account me, String idParam, String seriesParam) {
        boolean series = form.get(seriesParam) != null;
        long id = longParam(form, series ? seriesParam : idParam);
        List<Unavailable> found = new ArrayList<>();
        for (Unavailable entry : unavailable) {
            if (entry.userId == me.id && (series ? entry.seriesId : entry.id) == id) {
                found.add(entry);
            }
        }
        if (found.isEmpty()) {
            throw new AppError("This calendar entry is unknown.", "Deze agenda-afspraak is onbekend.");
        }
        return found;
    }

    // ---- prices and professionals

    private Object frequencies() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id = 1; id < FREQUENCY_PRICE.length; id++) {
            list.add(Json.obj("id", id, "eng", FREQUENCY_EN[id], "nl", FREQUENCY_NL[id], "priceClient", FREQUENCY_PRICE[id]));
        }
        return Json.obj("frequencies", list);
    }

    /** Price of one cleaning in cents: the frequency's hourly price times the minutes. */
    private int price(Form form, String frequencyParam) {
        return price(frequency(form, frequencyParam), minutes(form, "minutes"));
    }

    private static int price(int frequencyId, int minutes) {
        return (int) Math.round(FREQUENCY_PRICE[frequencyId] * minutes / 60.0);
    }

    private Object calculateCode(Form form) {
        int price = price(form, "frequency");
        return Json.obj("price", Json.obj("priceClient", price, "priceAfterReduction", price - price * discount(required(form, "codeId")) / 100));
    }

    private int discount(String code) {
        Integer percent = DISCOUNT_CODES.get(code.trim().toUpperCase());
        if (percent == null) {
            throw new AppError("This discount code is unknown.", "Deze kortingscode is onbekend.");
        }
        return percent;
    }

    /** Professionals of the postcode's region (first two digits) who are free for every cleaning of the frequency. */
    private Object searchProfessionals(Form form, String base) {
        String postcode;
        if (form.get("postalCode") != null) {
            postcode = postcode(form.get("postalCode"));
        } else {
            Account account = accounts.get(longParam(form, "userId"));
            postcode = account == null ? null : account.postcode;
        }
        if (postcode == null) {
            throw new AppError("Enter a postcode.", "Vul een postcode in.");
        }
        int frequencyId = frequency(form, "frequencyId");
        List<long[]> slots = slots(time(form, "start"), minutes(form, "duration"), frequencyId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Account professional : accounts.values()) {
            if (eligible(professional, postcode, frequencyId) && isFree(professional, slots)) {
                List<Map<String, Object>> last = new ArrayList<>();
                for (Review review : reviewsOf(professional.id)) {
                    if (last.size() < 3) {
                        // Here the app takes both names as first names.
                        Map<String, Object> json = reviewJson(review);
                        json.put("professionalName", professional.name);
                        json.put("clientName", accounts.get(review.clientId).name);
                        last.add(json);
                    }
                }
                list.add(Json.obj("id", professional.id, "name", professional.name, "surName", professional.surName,
                        "rating", averageRating(professional.id), "numberOfReviews", reviewsOf(professional.id).size(),
                        "remarks", professional.remarks, "imageUrl", photoUrl(professional, base), "lastReviews", last));
            }
        }
        return Json.obj("professionals", list);
    }

    private boolean eligible(Account account, String postcode, int frequencyId) {
        return PROFESSIONAL.equals(account.type) && account.postcode != null
                && account.postcode.regionMatches(0, postcode, 0, 2) && (frequencyId == 1 || account.acceptRecurring);
    }

    /** Free when no pending or accepted booking and no unavailability overlaps any slot. */
    private boolean isFree(Account professional, List<long[]> slots) {
        for (long[] slot : slots) {
            for (Booking booking : bookings.values()) {
                if (booking.professionalId == professional.id && active(booking)
                        && booking.start < slot[1] && slot[0] < end(booking)) {
                    return false;
                }
            }
            for (Unavailable entry : unavailable) {
                if (entry.userId == professional.id && entry.start < slot[1] && slot[0] < entry.end) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The [start, end) of each cleaning: one, or a series over SERIES_WEEKS weeks. */
    private List<long[]> slots(long start, int minutes, int frequencyId) {
        List<long[]> slots = new ArrayList<>();
        int weeks = FREQUENCY_WEEKS[frequencyId];
        for (long occurrence : weekly(start, weeks == 0 ? 1 : SERIES_WEEKS / weeks, weeks)) {
            slots.add(new long[]{occurrence, occurrence + minutes * 60000L});
        }
        return slots;
    }

    private List<long[]> slots(List<Booking> group) {
        List<long[]> slots = new ArrayList<>();
        for (Booking booking : group) {
            slots.add(new long[]{booking.start, end(booking)});
        }
        return slots;
    }

    // ---- bookings

    private Object order(Form form, Account me) {
        if (!CLIENT.equals(me.type)) {
            throw new AppError("Only clients can book a cleaning.", "Alleen klanten kunnen een schoonmaak boeken.");
        }
        int frequencyId = frequency(form, "frequencyId");
        int minutes = minutes(form, "minutes");
        int percent = form.get("code") == null || form.get("code").isEmpty() ? 0 : discount(form.get("code"));
        String postcode = form.get("postalCodeReceiver") != null ? postcode(form.get("postalCodeReceiver")) : me.postcode;
        List<long[]> slots = slots(time(form, "start"), minutes, frequencyId);
        Account professional = null;
        for (long id : ids(form.get("professionalSelected"))) {
            Account selected = accounts.get(id);
            if (professional == null && selected != null && eligible(selected, postcode, frequencyId) && isFree(selected, slots)) {
                professional = selected;
            }
        }
        if (professional == null) {
            professional = findProfessional(postcode, frequencyId, slots, ids(form.get("professionalDeselected")));
        }
        if (professional == null) {
            throw new AppError("No cleaner is available at this time.", "Er is op dit moment geen schoonmaker beschikbaar.");
        }
        lastBookingOrder = new LinkedHashMap<>(form.values);
        long seriesId = frequencyId == 1 ? 0 : nextId++;
        long firstId = 0;
        for (long[] slot : slots) {
            Booking booking = new Booking();
            booking.id = nextId++;
            booking.seriesId = seriesId;
            booking.clientId = me.id;
            booking.professionalId = professional.id;
            booking.frequencyId = frequencyId;
            booking.start = slot[0];
            booking.minutes = minutes;
            booking.priceClient = price(frequencyId, minutes) - price(frequencyId, minutes) * percent / 100;
            booking.priceProfessional = PROFESSIONAL_PRICE * minutes / 60;
            booking.remarks = text(form, "remarks", "");
            booking.pets = bool(form, "pets", me.pets);
            booking.postcode = postcode;
            booking.address = text(form, "addressReceiver", me.street + " " + me.number + me.addition);
            booking.city = text(form, "cityReceiver", me.city);
            booking.nameReceiver = text(form, "nameReceiver", fullName(me));
            bookings.put(booking.id, booking);
            firstId = firstId == 0 ? booking.id : firstId;
        }
        return seriesId == 0 ? Json.obj("booking", Json.obj("id", firstId)) : Json.obj("bookingSeries", Json.obj("id", seriesId));
    }

    private Account findProfessional(String postcode, int frequencyId, List<long[]> slots, Set<Long> excluded) {
        for (Account account : accounts.values()) {
            if (!excluded.contains(account.id) && eligible(account, postcode, frequencyId) && isFree(account, slots)) {
                return account;
            }
        }
        return null;
    }

    private Object overview(Form form, Account me) {
        String status = form.get("status");
        List<Map<String, Object>> list = new ArrayList<>();
        bookings.values().stream().filter(b -> (b.clientId == me.id || b.professionalId == me.id)
                        && (status == null || status.isEmpty() || status.equals(b.status)))
                .sorted(Comparator.comparingLong(b -> b.start)).forEach(b -> list.add(bookingJson(b, me)));
        return Json.obj("bookings", list);
    }

    /** Accepts the booking and the later pending ones of its series that wait for the same professional. */
    private Object accept(Form form, Account me) {
        Booking booking = myBooking(form, me);
        if (booking.professionalId != me.id || !"pending".equals(booking.status)) {
            throw new AppError("This booking cannot be accepted.", "Deze boeking kan niet worden geaccepteerd.");
        }
        for (Booking b : seriesFrom(booking, true)) {
            if (b.professionalId == me.id && "pending".equals(b.status)) {
                b.status = "accepted";
            }
        }
        return Json.obj();
    }

    /** Passes the booking (and the rest of its series) to another free professional, else marks it declined. */
    private Object decline(Form form, Account me) {
        Booking booking = myBooking(form, me);
        if (booking.professionalId != me.id || !active(booking)) {
            throw new AppError("This booking cannot be declined.", "Deze boeking kan niet worden afgewezen.");
        }
        List<Booking> group = new ArrayList<>();
        for (Booking b : seriesFrom(booking, true)) {
            if (b.professionalId == me.id && active(b)) {
                group.add(b);
            }
        }
        if (!reassign(group)) {
            group.forEach(b -> b.status = "declined");
        }
        return Json.obj();
    }

    private Object cancel(Form form, Account me) {
        Booking booking = myBooking(form, me);
        if (!active(booking)) {
            throw new AppError("This booking is no longer active.", "Deze boeking is niet meer actief.");
        }
        for (Booking b : seriesFrom(booking, form.get("bookingSeriesId") != null)) {
            if (active(b)) {
                b.status = "cancelled";
            }
        }
        return Json.obj("message", message("The booking is cancelled.", "De boeking is geannuleerd."));
    }

    private Object requestOtherProfessional(Form form, Account me) {
        Booking booking = myBooking(form, me);
        if (booking.clientId != me.id || !active(booking)) {
            throw new AppError("This booking cannot be changed.", "Deze boeking kan niet worden gewijzigd.");
        }
        List<Booking> group = new ArrayList<>();
        for (Booking b : seriesFrom(booking, form.get("bookingSeriesId") != null)) {
            if (active(b) && b.professionalId == booking.professionalId) {
                group.add(b);
            }
        }
        if (!reassign(group)) {
            throw new AppError("No other cleaner is available at this time.", "Er is op dit moment geen andere schoonmaker beschikbaar.");
        }
        return Json.obj("message", message("We have asked another cleaner.", "We hebben een andere schoonmaker gevraagd."));
    }

    /** Gives the bookings to a professional who did not have them before and is free for all of them. */
    private boolean reassign(List<Booking> group) {
        Booking first = group.get(0);
        Set<Long> excluded = new HashSet<>();
        for (Booking b : group) {
            excluded.addAll(b.excluded);
            excluded.add(b.professionalId);
        }
        Account professional = findProfessional(first.postcode, first.frequencyId, slots(group), excluded);
        if (professional == null) {
            return false;
        }
        for (Booking b : group) {
            b.excluded.add(b.professionalId);
            b.professionalId = professional.id;
            b.status = "pending";
            b.replacement = true;
        }
        return true;
    }

    /** The booking itself, plus with wholeSeries the later bookings of its series. */
    private List<Booking> seriesFrom(Booking booking, boolean wholeSeries) {
        List<Booking> group = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b == booking || (wholeSeries && booking.seriesId != 0 && b.seriesId == booking.seriesId && b.start > booking.start)) {
                group.add(b);
            }
        }
        return group;
    }

    private Booking myBooking(Form form, Account me) {
        Booking booking = bookings.get(longParam(form, "bookingId"));
        if (booking == null || (booking.clientId != me.id && booking.professionalId != me.id)) {
            throw new AppError("This booking is unknown.", "Deze boeking is onbekend.");
        }
        return booking;
    }

    private static boolean active(Booking booking) {
        return "pending".equals(booking.status) || "accepted".equals(booking.status);
    }

    private static long end(Booking booking) {
        return booking.start + booking.minutes * 60000L;
    }

    private Map<String, Object> bookingJson(Booking booking, Account viewer) {
        Account client = accounts.get(booking.clientId);
        Account professional = accounts.get(booking.professionalId);
        Account other = viewer.id == client.id ? professional : client;
        Map<String, Object> json = Json.obj("id", booking.id, "status", booking.status, "startTime", format(booking.start),
                "endTime", format(end(booking)), "totalMinutes", booking.minutes, "replacement", booking.replacement,
                "latitude", 0.0, "longitude", 0.0, "remarks", booking.remarks, "cityReceiver", booking.city,
                "postalCodeReceiver", booking.postcode, "addressReceiver", booking.address,
                "nameReceiver", booking.nameReceiver, "paidClient", false, "paidService", false,
                "priceClient", booking.priceClient, "priceProfessional", booking.priceProfessional, "pets", booking.pets,
                "email", other.email, "frequency", Json.obj("id", booking.frequencyId),
                "professional", party(professional), "client", party(client));
        if (booking.seriesId != 0) {
            json.put("bookingSeries", Json.obj("id", booking.seriesId));
        }
        return json;
    }

    private static Map<String, Object> party(Account account) {
        return Json.obj("id", account.id, "type", Json.obj("name", account.type), "phoneNumber", account.phone,
                "profile", Json.obj("name", account.name, "surName", account.surName, "addressStreet", account.street,
                        "addressNumber", account.number, "postalCodeLetters", postcodeLetters(account),
                        "postalCodeNumber", postcodeNumber(account), "city", account.city, "phoneNumber", account.phone,
                        "bankAccount", "", "pets", account.pets));
    }

    // ---- reviews

    private Object reviews(Account me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            Review review = reviews.get(i);
            if (review.professionalId == me.id || review.clientId == me.id) {
                list.add(reviewJson(review));
            }
        }
        return Json.obj("reviews", list);
    }

    private Object addReview(Form form, Account me) {
        Booking booking = myBooking(form, me);
        double rating = number(form, "rating");
        if (booking.clientId != me.id || booking.professionalId != longParam(form, "professionalId")
                || !"accepted".equals(booking.status) || end(booking) > System.currentTimeMillis() || reviewed(booking)) {
            throw new AppError("This cleaning cannot be reviewed.", "Voor deze schoonmaak kunt u geen review geven.");
        }
        if (rating < 1 || rating > 5) {
            throw new AppError("Give a rating from 1 to 5.", "Geef een waardering van 1 tot 5.");
        }
        Review review = new Review();
        review.id = nextId++;
        review.bookingId = booking.id;
        review.clientId = me.id;
        review.professionalId = booking.professionalId;
        review.rating = (int) Math.round(rating);
        review.minutes = booking.minutes;
        review.text = text(form, "reviewText", "");
        reviews.add(review);
        return Json.obj();
    }

    /** A client's accepted bookings that have ended and have no review yet. */
    private Object pendingReviews(Account me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Booking booking : bookings.values()) {
            if (booking.clientId == me.id && "accepted".equals(booking.status)
                    && end(booking) <= System.currentTimeMillis() && !reviewed(booking)) {
                list.add(bookingJson(booking, me));
            }
        }
        return Json.obj("reviewsPending", list);
    }

    private boolean reviewed(Booking booking) {
        return reviews.stream().anyMatch(r -> r.bookingId == booking.id);
    }

    /** Newest first. */
    private List<Review> reviewsOf(long professionalId) {
        List<Review> list = new ArrayList<>();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            if (reviews.get(i).professionalId == professionalId) {
                list.add(reviews.get(i));
            }
        }
        return list;
    }

    private double averageRating(long professionalId) {
        return reviewsOf(professionalId).stream().mapToInt(r -> r.rating).average().orElse(0);
    }

    private Map<String, Object> reviewJson(Review review) {
        return Json.obj("id", review.id, "professionalId", review.professionalId, "clientId", review.clientId,
                "professionalName", fullName(accounts.get(review.professionalId)), "rating", review.rating,
                "reviewText", review.text, "duration", review.minutes, "clientName", fullName(accounts.get(review.clientId)));
    }

    // ---- messages

    private Object sendMessage(Form form, Account me) {
        Account receiver = accounts.get(longParam(form, "receiverId"));
        if (receiver == null || receiver == me) {
            throw new AppError("This receiver is unknown.", "Deze ontvanger is onbekend.");
        }
        Long conversationId = null;
        for (Map.Entry<Long, long[]> entry : conversations.entrySet()) {
            long[] pair = entry.getValue();
            if ((pair[0] == me.id && pair[1] == receiver.id) || (pair[1] == me.id && pair[0] == receiver.id)) {
                conversationId = entry.getKey();
            }
        }
        if (conversationId == null) {
            conversationId = nextId++;
            conversations.put(conversationId, new long[]{me.id, receiver.id});
        }
        Message message = new Message();
        message.id = nextId++;
        message.conversationId = conversationId;
        message.senderId = me.id;
        message.receiverId = receiver.id;
        message.text = required(form, "messagetext");
        message.sent = System.currentTimeMillis();
        messages.add(message);
        return Json.obj("messageId", message.id, "conversationId", conversationId);
    }

    /** The user's conversations, latest message first. */
    private Object conversationList(Account me, String base) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message last = messages.get(i);
            long[] pair = conversations.get(last.conversationId);
            if ((pair[0] == me.id || pair[1] == me.id) && list.stream().noneMatch(c -> c.get("id").equals(last.conversationId))) {
                Account other = accounts.get(pair[0] == me.id ? pair[1] : pair[0]);
                List<Message> all = messagesOf(last.conversationId);
                list.add(Json.obj("id", last.conversationId, "receiverId", other.id, "receiver", fullName(other),
                        "lastMessage", last.text, "nrOfMessages", all.size(),
                        "nrOfUnread", all.stream().filter(m -> m.receiverId == me.id && !m.read).count(),
                        "imageUrl", photoUrl(other, base)));
            }
        }
        return Json.obj("conversations", list);
    }

    /** Newest first; "sender" is true for the requesting user's own messages. */
    private Object conversationMessages(Form form, Account me) {
        long conversationId = longParam(form, "conversationId");
        long[] pair = conversations.get(conversationId);
        if (pair == null || (pair[0] != me.id && pair[1] != me.id)) {
            throw new AppError("This conversation is unknown.", "Dit gesprek is onbekend.");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<Message> all = messagesOf(conversationId);
        for (int i = all.size() - 1; i >= 0; i--) {
            Message message = all.get(i);
            list.add(Json.obj("id", message.id, "text", message.text, "alreadyRead", message.read,
                    "dateSent", format(message.sent), "sender", message.senderId == me.id));
        }
        return Json.obj("messages", list);
    }

    /** Marks the listed messages addressed to the user as read (or unread with read=false). */
    private Object setMessageStatus(Form form, Account me) {
        boolean read = bool(form, "read", true);
        for (String id : text(form, "messageIds", "").split(",")) {
            for (Message message : messages) {
                if (!id.isBlank() && String.valueOf(message.id).equals(id.trim()) && message.receiverId == me.id) {
                    message.read = read;
                }
            }
        }
        return Json.obj();
    }

    private List<Message> messagesOf(long conversationId) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (message.conversationId == conversationId) {
                list.add(message);
            }
        }
        return list;
    }

    // ---- payment stand-in, devices

    private Object banks() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < BANKS.length; i++) {
            list.add(Json.obj("id", i + 1, "bankId", BANKS[i][0], "bic", BANKS[i][0], "name", BANKS[i][1], "icon", ""));
        }
        return Json.obj("bankInfo", list);
    }

    /** Billing stand-in: hands out a page that only returns to returnUrl; the user stays unpaid. */
    private Object verificationPayment(Form form, String base) {
        String method = required(form, "paymentMethod");
        if (!method.equals("IDEAL") && !method.equals("CREDIT_CARD")) {
            throw new AppError("This payment method is not supported.", "Deze betaalmethode wordt niet ondersteund.");
        }
        if (form.get("bankInfoId") != null && (longParam(form, "bankInfoId") < 1 || longParam(form, "bankInfoId") > BANKS.length)) {
            throw new AppError("This bank is unknown.", "Deze bank is onbekend.");
        }
        long id = nextId++;
        paymentReturnUrls.put(id, required(form, "returnUrl"));
        paymentRequests.add(new LinkedHashMap<>(form.values));
        return Json.obj("payment", Json.obj("paymentURL", base + "payment/page/" + id));
    }

    private Object registerDevice(Form form) {
        devices.put(required(form, "deviceId"), new LinkedHashMap<>(form.values));
        return Json.obj();
    }

    /** GET account/image/{id} (the uploaded photo) and payment/page/{id} (redirect to the return URL), without a token. */
    private void serveOpenPage(HttpExchange exchange, String path) throws IOException {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("payment/page/")) {
            String returnUrl = id.matches("\\d+") ? paymentReturnUrls.get(Long.parseLong(id)) : null;
            if (returnUrl != null) {
                exchange.getResponseHeaders().set("Location", returnUrl);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
        } else {
            Account account = id.matches("\\d+") ? accounts.get(Long.parseLong(id)) : null;
            if (account != null && account.photo != null) {
                exchange.getResponseHeaders().set("Content-Type", account.photoType);
                exchange.sendResponseHeaders(200, account.photo.length);
                exchange.getResponseBody().write(account.photo);
                return;
            }
        }
        send(exchange, 404, Json.obj("error", 404));
    }

    // ---- helpers

    private static void send(HttpExchange exchange, int code, Object reply) throws IOException {
        byte[] body = Json.write(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> message(String en, String nl) {
        return Json.obj("show", true, "en", en, "nl", nl);
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && !email.isBlank() && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Map<String, Object> profileJson(Account account, String base) {
        Map<String, Object> profile = Json.obj("name", account.name, "surName", account.surName,
                "addressStreet", account.street, "addressNumber", account.number, "addressNumberAddition", account.addition,
                "acceptRecurring", account.acceptRecurring, "postalCodeLetters", postcodeLetters(account),
                "postalCodeNumber", postcodeNumber(account), "city", account.city, "phoneNumber", account.phone,
                "bankAccount", "", "pets", account.pets, "imageUrl", photoUrl(account, base), "vog", account.vog,
                "remarks", account.remarks);
        if (account.birthday != null) {
            profile.put("dateOfBirth", account.birthday);
        }
        return profile;
    }

    private static String photoUrl(Account account, String base) {
        return account.photo == null ? "" : base + "account/image/" + account.id;
    }

    private static String fullName(Account account) {
        return (account.name + " " + account.surName).trim();
    }

    private static String postcodeLetters(Account account) {
        return account.postcode == null ? "" : account.postcode.substring(4);
    }

    private static int postcodeNumber(Account account) {
        return account.postcode == null ? 0 : Integer.parseInt(account.postcode.substring(0, 4));
    }

    /** "1234 ab" becomes "1234AB". */
    private static String postcode(String text) {
        Matcher matcher = POSTCODE.matcher(text);
        if (!matcher.matches()) {
            throw new AppError("Enter a valid postcode.", "Vul een geldige postcode in.");
        }
        return matcher.group(1) + matcher.group(2).toUpperCase();
    }

    private static String required(Form form, String name) {
        String value = form.get(name);
        if (value == null || value.isBlank()) {
            throw new AppError("Please fill in: " + name, "Vul in: " + name);
        }
        return value;
    }

    private static String text(Form form, String name, String fallback) {
        String value = form.get(name);
        return value == null ? fallback : value;
    }

    /** The multipart file field "file". */
    private static byte[] file(Form form) {
        byte[] file = form.files.get("file");
        if (file == null || file.length == 0) {
            throw new AppError("Choose a file.", "Kies een bestand.");
        }
        return file;
    }

    private static boolean bool(Form form, String name, boolean fallback) {
        String value = form.get(name);
        return value == null || value.isEmpty() ? fallback : value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static long longParam(Form form, String name) {
        double value = number(form, name);
        if (value != Math.rint(value)) {
            throw new AppError("Invalid value for " + name, "Ongeldige waarde voor " + name);
        }
        return (long) value;
    }

    private static double number(Form form, String name) {
        try {
            return Double.parseDouble(required(form, name).trim());
        } catch (NumberFormatException e) {
            throw new AppError("Invalid value for " + name, "Ongeldige waarde voor " + name);
        }
    }

    private static int frequency(Form form, String name) {
        long id = longParam(form, name);
        if (id < 1 || id >= FREQUENCY_PRICE.length) {
            throw new AppError("This frequency is unknown.", "Deze frequentie is onbekend.");
        }
        return (int) id;
    }

    private static int minutes(Form form, String name) {
        long minutes = longParam(form, name);
        if (minutes <= 0 || minutes > 24 * 60) {
            throw new AppError("Choose a duration.", "Kies een duur.");
        }
        return (int) minutes;
    }

    private static long time(Form form, String name) {
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(required(form, name)).getTime();
        } catch (ParseException e) {
            throw new AppError("Invalid date: " + name, "Ongeldige datum: " + name);
        }
    }

    private static long endAfter(Form form, long start) {
        long end = time(form, "end");
        if (end <= start) {
            throw new AppError("The end must be after the start.", "Het einde moet na het begin liggen.");
        }
        return end;
    }

    private static String format(long millis) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(millis));
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** count dates, everyWeeks weeks apart in the local time zone (same wall-clock time). */
    private static List<Long> weekly(long start, int count, int everyWeeks) {
        List<Long> dates = new ArrayList<>();
        Calendar calendar = calendar(start);
        for (int i = 0; i < count; i++) {
            dates.add(calendar.getTimeInMillis());
            calendar.add(Calendar.WEEK_OF_YEAR, everyWeeks);
        }
        return dates;
    }

    private static Set<Long> ids(String csv) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String id : csv == null ? new String[0] : csv.split(",")) {
            if (id.trim().matches("\\d+")) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }
}
