// Stands in for the app's real backend: the domain (accounts, OTPs, parking, vehicles, bookings, payments, cards,
// notifications, help, content, settings), kept in memory and seeded from seed.json next to this file.
//
// Account state machine (read from LoginActivity, SplashActivity, NumberVerificationActivity, MyProfileFragment):
//   tiAccountStatus 1 = no mobile number yet -> add-mobile-number stores it unverified (pending) and sends an OTP;
//   2 = number added but never verified (tiIsMobileVerified 0) or verified but no vehicle yet;
//   3 = number verified once and at least one vehicle. tiUserType is the same step (Splash and verify-otp treat 3 as
//   a finished customer account). A changed number in edit-profile stays pending (vNewMobileNumber,
//   tiIsMobileVerified 0) until verify-otp; the account stays at 3 meanwhile.
// Booking: tiBookingStatus 0 unpaid (holds its lot 15 min), 1 paid and running, 2 paid and ended, 3 cancelled unpaid.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.BackendServer.Upload;

import java.nio.charset.StandardCharsets;
import java.util.*;

final class Backend {
    static final int HOLD = 15 * 60, SOON = 60 * 60, OTP_LIFE = 10 * 60, PAGE = 10;
    static final String SUPPORT = "support@example.com";

    static class User {
        int id, loginType, mobileVerifiedOnce; long created, otpAt;
        String name, email, password, tempPassword, isd, mobile, pendIsd, pendMobile, otp, image;
    }
    static class Vehicle { int id, userId, typeId; Integer stateId; String stateName, plate, name, model, front, back; }
    static class LotSeed {
        int type, slots = 1, parkingType = 1, forHour = 1, forDay = 1, forMonth = 1;
        double hour, day, month; Double nightHour; String nightStart, nightEnd, pin, pinInstruction;
    }
    static class Spot {
        int id, halfHour; double lat, lng; String title, venue, address, owner, instruction, prefix, closeStart, closeEnd;
        List<String> images = new ArrayList<>(); List<LotSeed> lots = new ArrayList<>();
    }
    static class Lot { int id; String no; Spot spot; LotSeed g; }
    static class Booking {
        int id, userId, unit, status; long created, from, to; double time, rate, amount, fee, total, quoteTime; Double quote;
        Lot lot; Vehicle vehicle;
        final List<Map<String, Object>> payments = new ArrayList<>(), cancels = new ArrayList<>();
    }
    static class Seed {
        List<Map<String, Object>> vehicleTypes, states, helpSubjects; Map<String, String> parkingTypes;
        Map<String, Object> settings; Map<String, Map<String, String>> pages; List<Spot> spots;
    }

    final BackendServer server;
    final Seed seed;
    final Random rnd = new Random();
    final Map<String, Integer> ids = new HashMap<>(), keys = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    final Map<Integer, Lot> lots = new LinkedHashMap<>();
    final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    final List<Map<String, Object>> cards = new ArrayList<>(), notes = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();

    Backend(BackendServer server) {
        this.server = server;
        byte[] json = BackendServer.resource("seed.json");
        if (json == null) throw new IllegalStateException("seed.json not found (run from the project root or set -Dbackend.dir)");
        seed = BackendServer.GSON.fromJson(new String(json, StandardCharsets.UTF_8), Seed.class);
        for (List<Map<String, Object>> l : Arrays.asList(seed.vehicleTypes, seed.states, seed.helpSubjects)) for (Map<String, Object> m : l) ints(m);
        ints(seed.settings);
        for (Spot s : seed.spots) {
            s.id = next("spot");
            for (LotSeed g : s.lots)
                for (int k = 1; k <= g.slots; k++) {
                    Lot l = new Lot();
                    l.id = next("lot"); l.spot = s; l.g = g; l.no = String.valueOf(g.type * 100 + k);
                    lots.put(l.id, l);
                }
        }
    }

    /** Gson reads every seed number as a double: whole ones become Integers so the JSON shows 3, not 3.0. */
    static void ints(Map<String, Object> m) {
        for (Map.Entry<String, Object> e : m.entrySet())
            if (e.getValue() instanceof Double && (Double) e.getValue() % 1 == 0) e.setValue(((Double) e.getValue()).intValue());
    }

    int next(String kind) { int n = ids.getOrDefault(kind, 0) + 1; ids.put(kind, n); return n; }
    static long now() { return System.currentTimeMillis() / 1000; }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Object[] ok(String message, Object data) { return new Object[]{message, data}; }
    static Fail fail(String message) { return new Fail(201, message); }
    static int num(Object o) { return ((Number) o).intValue(); }
    Object setting(String k) { return seed.settings.get(k); }

    /** Routes one request; returns {message, data} or throws Fail. */
    synchronized Object[] handle(Req r) {
        if (empty(r.header("nonce")) || empty(r.header("timestamp")) || empty(r.header("token")))
            throw fail("Missing nonce, timestamp or token header");
        if (r.auth != null) {
            Integer uid = keys.get(r.auth);
            if (uid == null) throw new Fail(203, "Your session has expired. Please sign in again.");
            r.user = users.get(uid);
        }
        String route = r.method + " " + r.path;
        if (r.path.matches("(user-booking|user-card|parking-spot)/\\d+")) {
            r.id = Integer.parseInt(r.path.substring(r.path.indexOf('/') + 1));
            route = r.method + " " + r.path.substring(0, r.path.indexOf('/')) + "/{id}";
        } else if (r.path.startsWith("static-pages/")) route = r.method + " static-pages/{slug}";
        switch (route) {
            case "POST oauth/signup": return signUp(r);
            case "POST oauth/signin": return signIn(r);
            case "POST oauth/social-signin": return socialSignIn(r);
            case "POST oauth/forgot-password": return forgotPassword(r);
            case "POST user/verify-otp": return verifyOtp(r);
            case "POST user/resend-otp": return resendOtp(r);
            case "GET app-setting": return appSettings(r);
            case "GET static-pages/{slug}": return staticPage(r.path.substring(13));
            case "GET vehicles/dropdown-data": return ok("Dropdown data", map("vehicleTypes", seed.vehicleTypes, "states", seed.states));
        }
        if (!r.path.matches("(user|vehicles|parking-spot|user-booking|cancellation-request|user-card|notification|user-help-request)(/[\\w-]+)?"))
            throw new Fail(404, "Unknown endpoint " + route);
        User u = me(r);
        switch (route) {
            case "GET user/profile": return ok("Profile fetched", userJson(u, r.auth));
            case "POST user/edit-profile": return editProfile(r, u);
            case "POST user/change-password": return changePassword(r, u);
            case "POST user/contact-us": return contactUs(r, u);
            case "POST user/add-mobile-number": return addMobile(r, u);
            case "POST user/sign-out": keys.remove(r.auth); return ok("Signed out successfully", null);
            case "GET vehicles": return listVehicles(r, u);
            case "POST vehicles/create": return saveVehicle(r, u, null);
            case "POST vehicles/update": return saveVehicle(r, u, myVehicle(u, r.i("iVehicleId")));
            case "POST vehicles/delete": return deleteVehicle(r, u);
            case "GET parking-spot/filter": return filterSpots(r);
            case "GET parking-spot/{id}": return spotDetail(r);
            case "POST user-booking": return createBooking(r, u);
            case "POST user-booking/payment": return payBooking(r, u);
            // No Braintree server is asked: the client token is a random string, and charge never
            // compares the nonce it later gets against it.
            case "GET user-booking/braintree-token": return ok("Client token generated", "sandbox_" + Long.toHexString(rnd.nextLong()) + "_" + u.id);
            case "GET user-booking": return listBookings(r, u);
            case "GET user-booking/{id}": return getBooking(r, u);
            case "DELETE user-booking/{id}": return cancelUnpaid(r, u);
            case "POST user-booking/send-receipt": return sendReceipt(r, u);
            case "GET user-booking/extend-quotation": return quotation(r, u);
            case "POST user-booking/extend": return extend(r, u);
            case "POST cancellation-request/create": return requestCancellation(r, u);
            case "GET user-card": return ok(mine(cards, u).isEmpty() ? "No cards found" : "Cards fetched", mine(cards, u));
            case "POST user-card": return addCard(r, u);
            case "POST user-card/set-default-card": return setDefaultCard(r, u);
            case "DELETE user-card/{id}": return deleteCard(r, u);
            case "GET notification": return listNotifications(r, u);
            case "POST notification/read": return touchNotifications(r, u, false);
            case "POST notification/delete": return touchNotifications(r, u, true);
            case "GET user-help-request/dropdown-data": return helpDropdown(u);
            case "POST user-help-request/create": return createHelpRequest(r, u);
        }
        throw new Fail(404, "Unknown endpoint " + route);
    }

    User me(Req r) {
        if (r.user == null) throw new Fail(203, "Your session has expired. Please sign in again.");
        return r.user;
    }


    int accountStatus(User u) {
        if (u.mobile == null) return 1;
        return u.mobileVerifiedOnce == 1 && vehiclesOf(u, null).size() > 0 ? 3 : 2;
    }

    Map<String, Object> userJson(User u, String key) {
        int status = accountStatus(u);
        return map("iUserId", u.id, "vName", u.name, "vEmail", u.email, "vISDCode", u.isd, "vMobileNumber", u.mobile,
                "vCountryCode", u.pendIsd != null ? u.pendIsd : u.isd, "tiIsMobileVerified", u.mobile != null && u.pendMobile == null ? 1 : 0,
                "vNewMobileNumber", u.pendMobile, "vNewISDCode", u.pendIsd, "tiUserType", status,
                "tiAccountStatus", status, "tiLoginType", u.loginType, "vAuthKey", key, "iNotificationCount", unread(u),
                "vProfileImage", u.image == null ? null : server.url() + "uploads/users/" + u.image, "iCreatedAt", (int) u.created);
    }

    String newKey(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, u.id);
        return key;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    static String email(Req r) {
        String e = r.need("vEmail", "Please enter email address");
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("Please enter valid email address");
        return e;
    }

    static String password(String p) {
        if (p.length() < 8 || p.length() > 15) throw fail("Password should be between 8 to 15 characters");
        return p;
    }

    User newUser(String name, String email) {
        User u = new User();
        u.id = next("user"); u.name = name; u.email = email; u.created = now();
        users.put(u.id, u);
        notify(u, 1, "Welcome", "Welcome " + name + "! Add your mobile number and vehicle to start booking parking.", null);
        return u;
    }

    Object[] signUp(Req r) {
        String name = r.need("vName", "Please enter full name"), email = email(r), pass = password(r.need("vPassword", "Please enter password"));
        if (byEmail(email) != null) throw fail("This email address is already registered");
        User u = newUser(name, email);
        u.password = pass; u.loginType = 1;
        image(r, u);
        return ok("Registered successfully", userJson(u, newKey(u)));
    }

    Object[] signIn(Req r) {
        User u = byEmail(email(r));
        String pass = r.need("vPassword", "Please enter password");
        if (u == null || !(pass.equals(u.password) || pass.equals(u.tempPassword))) throw fail("Invalid email or password");
        if (pass.equals(u.tempPassword)) { u.password = pass; u.tempPassword = null; }
        return ok("Signed in successfully", userJson(u, newKey(u)));
    }

    Object[] socialSignIn(Req r) {
        String service = r.need("service", "Please select a sign-in service"), token = r.need("accessToken", "Missing access token");
        String prefix = service + "-token:";
        // No provider is asked: the access token only has to read facebook-token: or google-token:
        // followed by an address with @, and that text after the prefix becomes the sign-in email.
        if (!(service.equals("facebook") || service.equals("google")) || !token.startsWith(prefix) || !token.substring(prefix.length()).contains("@"))
            throw fail("Invalid " + service + " sign-in");
        String email = token.substring(prefix.length()).trim();
        User u = byEmail(email);
        if (u == null) u = newUser(email.substring(0, email.indexOf('@')), email);
        return ok("Signed in successfully", userJson(u, newKey(u)));
    }

    Object[] forgotPassword(Req r) {
        User u = byEmail(email(r));
        if (u == null) throw fail("No account is registered with this email address");
        u.tempPassword = "Reset" + (100000 + rnd.nextInt(900000));
        // The temporary password is only written to the server log, though the reply says it was
        // emailed; signIn accepts it once and then makes it the password.
        server.log("EMAIL to " + u.email + ": Password reset: your temporary password is " + u.tempPassword);
        return ok("A temporary password has been sent to your email address", null);
    }

    void image(Req r, User u) {
        if (r.files.get("vImage") != null) u.image = store("users", r.files.get("vImage"));
    }

    void sendOtp(User u) {
        u.otp = String.format("%04d", rnd.nextInt(10000));
        u.otpAt = now();
        // The code only goes to the server log and no SMS is sent, though addMobile, editProfile
        // and resendOtp reply as if it had been.
        server.log("SMS to " + u.pendIsd + " " + u.pendMobile + ": Your verification code is " + u.otp);
    }

    /** Makes isd+number the user's pending number (and sends an OTP) unless it is already the verified one. */
    boolean setNumber(User u, String isd, String number) {
        number = number.replaceAll("[^0-9]", "");
        if (number.length() < 6) throw fail("Please enter valid mobile number");
        for (User o : users.values())
            if (o != u && number.equals(o.mobile) && isd.equals(o.isd) && o.mobileVerifiedOnce == 1) throw fail("This mobile number is already registered");
        if (u.mobileVerifiedOnce == 1 && number.equals(u.mobile) && isd.equals(u.isd)) { u.pendIsd = u.pendMobile = null; return false; }
        if (number.equals(u.pendMobile) && isd.equals(u.pendIsd)) return true;
        if (u.mobileVerifiedOnce == 0) { u.isd = isd; u.mobile = number; }
        u.pendIsd = isd; u.pendMobile = number;
        sendOtp(u);
        return true;
    }

    Object[] addMobile(Req r, User u) {
        setNumber(u, r.need("vISDCode", "Please select country code"), r.need("vMobileNumber", "Please enter mobile number"));
        return ok("OTP has been sent to your mobile number", null);
    }

    User pendingFor(Req r) {
        String number = r.need("vMobileNumber", "Please enter mobile number").replaceAll("[^0-9]", "");
        User found = null;
        for (User u : users.values()) if (number.equals(u.pendMobile) && (found == null || u.otpAt >= found.otpAt)) found = u;
        if (found == null) throw fail("No verification is pending for this mobile number");
        return found;
    }

    Object[] verifyOtp(Req r) {
        User u = pendingFor(r);
        if (!r.need("vOTP", "Please enter OTP").equals(u.otp)) throw fail("Invalid OTP");
        if (now() - u.otpAt > OTP_LIFE) throw fail("OTP has expired, please resend it");
        u.isd = u.pendIsd; u.mobile = u.pendMobile; u.pendIsd = u.pendMobile = u.otp = null; u.mobileVerifiedOnce = 1;
        return ok("Mobile number verified successfully", userJson(u, newKey(u)));
    }

    Object[] resendOtp(Req r) {
        sendOtp(pendingFor(r));
        return ok("OTP has been resent to your mobile number", null);
    }

    Object[] editProfile(Req r, User u) {
        String name = r.need("vName", "Please enter full name"), email = email(r);
        User other = byEmail(email);
        if (other != null && other != u) throw fail("This email address is already registered");
        boolean pending = setNumber(u, r.need("vNewISDCode", "Please select country code"), r.need("vNewMobileNumber", "Please enter mobile number"));
        u.name = name; u.email = email;
        image(r, u);
        return ok(pending ? "Profile updated successfully. Please verify your mobile number." : "Profile updated successfully", userJson(u, r.auth));
    }

    Object[] changePassword(Req r, User u) {
        String current = r.need("currentPassword", "Please enter current password");
        if (u.password == null && u.tempPassword == null) throw fail("Password cannot be changed for a social sign-in account");
        if (!(current.equals(u.password) || current.equals(u.tempPassword))) throw fail("Current password is incorrect");
        String pass = password(r.need("vNewPassword", "Please enter new password"));
        if (!pass.equals(r.s("confirmPassword"))) throw fail("New password and confirm password do not match");
        u.password = pass; u.tempPassword = null;
        return ok("Password changed successfully", null);
    }

    Object[] contactUs(Req r, User u) {
        String name = r.need("vName", "Please enter full name"), email = email(r),
                subject = r.need("vSubject", "Please enter subject"), message = r.need("vMessage", "Please enter message");
        // This is only logged; nothing reaches the support address, though the reply thanks the
        // user for contacting.
        server.log("EMAIL to " + SUPPORT + ": Contact us from " + name + " <" + email + "> (user " + u.id + "): " + subject + ": " + message);
        return ok("Thank you for contacting us, we will get back to you soon", null);
    }

    Object[] appSettings(Req r) {
        Map<String, Object> m = new LinkedHashMap<>(seed.settings);
        if (r.user != null) m.put("NOTIFICATION_BADGE_COUNT", unread(r.user));
        return ok("App settings", m);
    }

    Object[] staticPage(String slug) {
        Map<String, String> p = seed.pages.get(slug);
        if (p == null) throw fail("Page not found");
        return ok(p.get("title"), map("vPageSlug", slug, "vPageTitle", p.get("title"), "txContent", p.get("content")));
    }

    /** Uploaded images and the seed's spot images, served by URL. */
    synchronized Upload file(String path) {
        Upload u = uploads.get(path.substring(8));
        if (u == null && path.startsWith("uploads/parking-spots/") && !path.contains("..")) {
            byte[] b = BackendServer.resource("images/" + path.substring(22));
            if (b != null) uploads.put(path.substring(8), u = new Upload(path, "image/png", b));
        }
        return u;
    }

    String store(String dir, Upload up) {
        int dot = up.filename.lastIndexOf('.');
        String name = dir.charAt(0) + "" + next("upload") + (dot >= 0 ? up.filename.substring(dot).toLowerCase(Locale.ROOT) : ".jpg");
        uploads.put(dir + "/" + name, new Upload(name, up.type.startsWith("image/") ? up.type : "image/jpeg", up.data));
        return name;
    }


    String typeName(int typeId) {
        for (Map<String, Object> t : seed.vehicleTypes) if (num(t.get("iVehicleTypeId")) == typeId) return (String) t.get("vVehicleTypeName");
        return null;
    }

    List<Vehicle> vehiclesOf(User u, Integer typeId) {
        List<Vehicle> out = new ArrayList<>();
        for (Vehicle v : vehicles.values()) if (v.userId == u.id && (typeId == null || v.typeId == typeId)) out.add(v);
        return out;
    }

    Vehicle myVehicle(User u, Integer id) {
        Vehicle v = id == null ? null : vehicles.get(id);
        if (v == null || v.userId != u.id) throw fail("Vehicle not found");
        return v;
    }

    Map<String, Object> vehicleJson(Vehicle v) {
        return map("iVehicleId", v.id, "iUserId", v.userId, "iVehicleTypeId", v.typeId, "iStateId", v.stateId, "vStateName", v.stateName,
                "vPlateNumber", v.plate, "vVehicleName", v.name, "vVehicleModelName", v.model, "vVehicleTypeName", typeName(v.typeId),
                "vVehicleImageUrl", server.url() + "uploads/vehicles/", "vVehicleFrontImage", v.front, "vVehicleBackImage", v.back);
    }

    Object[] listVehicles(Req r, User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Vehicle v : vehiclesOf(u, r.i("iVehicleTypeId"))) out.add(vehicleJson(v));
        return ok(out.isEmpty() ? "No vehicles found" : "Vehicles fetched", out);
    }

    Object[] saveVehicle(Req r, User u, Vehicle v) {
        Integer type = r.i("iVehicleTypeId");
        if (type == null || typeName(type) == null) throw fail("Please select vehicle type");
        String plate = r.need("vPlateNumber", "Please enter vehicle number"), name = r.need("vVehicleName", "Please enter vehicle name");
        for (Vehicle o : vehiclesOf(u, null)) if (o != v && o.plate.equalsIgnoreCase(plate)) throw fail("A vehicle with this number is already added");
        if (v == null && vehiclesOf(u, null).size() >= num(setting("USER_MAX_VEHICLES")))
            throw fail("You can add maximum " + setting("USER_MAX_VEHICLES") + " vehicles");
        Integer stateId = r.i("iStateId"); String stateName = r.s("vStateName");
        for (Map<String, Object> s : seed.states)
            if (stateId != null && num(s.get("iStateId")) == stateId || stateName != null && stateName.trim().equalsIgnoreCase((String) s.get("vStateName"))) {
                stateId = num(s.get("iStateId")); stateName = (String) s.get("vStateName");
            }
        if (empty(stateName)) throw fail("Please enter state or province");
        boolean created = v == null;
        if (created) { v = new Vehicle(); v.id = next("vehicle"); v.userId = u.id; vehicles.put(v.id, v); }
        v.typeId = type; v.plate = plate; v.name = name; v.model = r.s("vVehicleModelName"); v.stateId = stateId; v.stateName = stateName.trim();
        if (r.files.get("vVehicleFrontImage") != null) v.front = store("vehicles", r.files.get("vVehicleFrontImage"));
        if (r.files.get("vVehicleBackImage") != null) v.back = store("vehicles", r.files.get("vVehicleBackImage"));
        return ok(created ? "Vehicle added successfully" : "Vehicle updated successfully", vehicleJson(v));
    }

    Object[] deleteVehicle(Req r, User u) {
        Vehicle v = myVehicle(u, r.i("iVehicleId"));
        for (Booking b : bookings.values()) if (b.vehicle == v && holds(b)) throw fail("This vehicle has an active booking");
        int min = num(setting("USER_MIN_VEHICLES"));
        if (vehiclesOf(u, null).size() <= min) throw fail("At least " + min + " vehicle is required");
        vehicles.remove(v.id);
        return ok("Vehicle deleted successfully", null);
    }


    static int secs(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
    }

    /** Whether epoch second t falls in a daily UTC window "HH:mm:ss".."HH:mm:ss" (which may pass midnight). */
    static boolean inWindow(String start, String end, long t) {
        if (start == null || end == null) return false;
        long s = secs(start), e = secs(end), x = t % 86400;
        return s <= e ? x >= s && x < e : x >= s || x < e;
    }

    /** Whether the booking holds its lot now: unpaid within the hold time, or paid and not ended. */
    boolean holds(Booking b) {
        return b.status == 0 && now() - b.created < HOLD || b.status == 1 && now() < b.to;
    }

    Booking holder(Lot l) {
        for (Booking b : bookings.values()) if (b.lot == l && holds(b)) return b;
        return null;
    }

    /** 0 vacant, 1 soon to be vacant (paid booking ends within an hour), 2 booked. */
    int lotStatus(Lot l) {
        Booking b = holder(l);
        return b == null ? 0 : b.status == 1 && b.to - now() <= SOON ? 1 : 2;
    }

    static String title(Lot l) { return l.spot.prefix + "-" + l.no; }
    static boolean offers(Lot l, int unit) { return (unit == 1 ? l.g.forHour : unit == 2 ? l.g.forDay : l.g.forMonth) == 1; }
    static double baseRate(Lot l, int unit) { return unit == 1 ? l.g.hour : unit == 2 ? l.g.day : l.g.month; }

    /** The rate charged for a stay starting at t: the night hourly rate inside the lot's night window. */
    static double rateAt(Lot l, int unit, long t) {
        return unit == 1 && l.g.nightHour != null && inWindow(l.g.nightStart, l.g.nightEnd, t) ? l.g.nightHour : baseRate(l, unit);
    }

    static long unitSeconds(int unit) { return unit == 1 ? 3600 : unit == 2 ? 86400 : 30 * 86400L; }

    /** The lot filters the app sends: vehicle types, book status, parking types, cost type (0 hour, 1 day, 2 month) and price range. */
    boolean lotMatches(Lot l, Req r) {
        List<Integer> types = r.ints("iVehicleTypeId"), book = r.ints("tiBookStatus"), ptypes = r.ints("tiParkingType");
        Integer cost = r.i("tiBookingCostType"), min = r.i("MinParkingCost"), max = r.i("MaxParkingCost");
        int unit = cost == null ? 1 : cost + 1;
        if (!types.isEmpty() && !types.contains(l.g.type) || !ptypes.isEmpty() && !ptypes.contains(l.g.parkingType)) return false;
        if (cost != null && !offers(l, unit)) return false;
        double rate = baseRate(l, unit);
        if (min != null && rate < min || max != null && rate > max) return false;
        return book.isEmpty() || book.contains(lotStatus(l));
    }

    List<Lot> lotsOf(Spot s, Req r) {
        List<Lot> out = new ArrayList<>();
        for (Lot l : lots.values()) if (l.spot == s && (r == null || lotMatches(l, r))) out.add(l);
        out.sort(Comparator.comparingInt(this::lotStatus));
        return out;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    Map<String, Object> lotJson(Lot l, boolean withPin) {
        return map("iParkingLotId", l.id, "iParkingSpotId", l.spot.id, "iVehicleTypeId", l.g.type, "vVehicleTypeName", typeName(l.g.type),
                "vParkingLotTitle", title(l), "vParkingSpotTitle", l.spot.title, "tiParkingType", l.g.parkingType,
                "ParkingTypeName", seed.parkingTypes.get(String.valueOf(l.g.parkingType)), "tiIsNightRateDifferent", l.g.nightHour != null ? 1 : 0,
                "tNightStartTime", l.g.nightStart, "tNightEndTime", l.g.nightEnd, "vPrefix", l.spot.prefix + "-", "vSuffix", "",
                "vParkingLotNo", l.no, "vParkingLotPin", withPin ? l.g.pin : null, "vPinInstruction", withPin ? l.g.pinInstruction : null,
                "fRatePerHour", l.g.hour, "fRatePerDay", l.g.day, "fRatePerHourNight", l.g.nightHour, "fRatePerMonth", l.g.month,
                "tiIsBooked", lotStatus(l) == 0 ? 0 : 1);
    }

    Map<String, Object> spotJson(Spot s, Double lat, Double lng) {
        int free = 0, status = 2;
        for (Lot l : lotsOf(s, null)) { int st = lotStatus(l); if (st == 0) free++; status = Math.min(status, st); }
        boolean close = s.closeStart != null && s.closeEnd != null;
        return map("iParkingSpotId", s.id, "vParkingSpotTitle", s.title, "vOwnerEmailId", s.owner, "txSpecialInstruction", s.instruction,
                "vAddress", s.address, "vVenueName", s.venue, "fLatitude", s.lat, "fLongitude", s.lng,
                "fDistance", lat == null || lng == null ? null : round(distanceKm(lat, lng, s.lat, s.lng)), "tiHasCloseTime", close ? 1 : 0,
                "tCloseStartTime", s.closeStart, "tCloseEndTime", s.closeEnd, "iCloseStartInSec", close ? secs(s.closeStart) : null,
                "iCloseEndInSec", close ? secs(s.closeEnd) : null, "parkingSpotImageUrl", server.url() + "uploads/parking-spots/",
                "parkingSpotImages", s.images, "totalAvailableSlots", free, "tiIsHalfHourParkingAvailable", s.halfHour, "tiBookStatus", status);
    }

    Object[] filterSpots(Req r) {
        final Double lat = r.d("fLatitude"), lng = r.d("fLongitude");
        String term = r.s("searchTerm") == null ? "" : r.s("searchTerm").trim().toLowerCase(Locale.ROOT);
        boolean byLot = "2".equals(r.s("tiSearchType"));
        double[] box = {90, -90, 180, -180};
        boolean boxed = false;
        for (String c : new String[]{"NE", "SE", "SW", "NW"}) {
            Double la = r.d(c + "Lat"), lo = r.d(c + "Long");
            if (la == null || lo == null) continue;
            boxed = true;
            box[0] = Math.min(box[0], la); box[1] = Math.max(box[1], la); box[2] = Math.min(box[2], lo); box[3] = Math.max(box[3], lo);
        }
        List<Spot> found = new ArrayList<>();
        for (Spot s : seed.spots) {
            if (boxed && (s.lat < box[0] || s.lat > box[1] || s.lng < box[2] || s.lng > box[3])) continue;
            if (!term.isEmpty()) {
                boolean hit = false;
                if (byLot) { for (Lot l : lotsOf(s, null)) hit |= title(l).toLowerCase(Locale.ROOT).contains(term); }
                else hit = (s.title + " " + s.venue + " " + s.address).toLowerCase(Locale.ROOT).contains(term);
                if (!hit) continue;
            }
            if (lotsOf(s, r).isEmpty()) continue;
            found.add(s);
        }
        if (lat != null && lng != null) found.sort(Comparator.comparingDouble(s -> distanceKm(lat, lng, s.lat, s.lng)));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Spot s : found) out.add(spotJson(s, lat, lng));
        return ok(out.isEmpty() ? "No parking spots found" : "Parking spots fetched", page(out, r.i("page")));
    }

    static Map<String, Object> page(List<?> all, Integer page) {
        int p = page == null ? 0 : page;
        List<?> data = p < 0 ? all : all.subList(Math.min(all.size(), p * PAGE), Math.min(all.size(), p * PAGE + PAGE));
        return map("page", p, "pageSize", PAGE, "totalCount", all.size(), "data", data);
    }

    Object[] spotDetail(Req r) {
        Spot spot = null;
        for (Spot s : seed.spots) if (s.id == r.id) spot = s;
        if (spot == null) throw fail("Parking spot not found");
        List<Lot> matching = lotsOf(spot, r);
        Map<Integer, int[]> byType = new TreeMap<>();
        List<Map<String, Object>> lotList = new ArrayList<>(), availability = new ArrayList<>();
        for (Lot l : matching) {
            lotList.add(lotJson(l, false));
            int[] c = byType.computeIfAbsent(l.g.type, k -> new int[3]);
            if (lotStatus(l) == 0) for (int unit = 1; unit <= 3; unit++) if (offers(l, unit)) c[unit - 1]++;
        }
        for (Map.Entry<Integer, int[]> e : byType.entrySet())
            availability.add(map("iVehicleTypeId", e.getKey(), "vVehicleTypeName", typeName(e.getKey()), "iAvailableForHour", e.getValue()[0],
                    "iAvailableForDay", e.getValue()[1], "iAvailableForMonth", e.getValue()[2]));
        Map<String, Object> m = spotJson(spot, r.d("fLatitude"), r.d("fLongitude"));
        m.put("ParkingLots", lotList);
        m.put("ParkingLotAvailibility", availability);
        return ok(lotList.isEmpty() ? "No parking lot matches your filter" : "Parking spot fetched", m);
    }


    Booking myBooking(User u, Integer id) {
        Booking b = id == null ? null : bookings.get(id);
        if (b == null || b.userId != u.id || b.status == 3) throw fail("Booking not found");
        return b;
    }

    int status(Booking b) { return b.status == 1 && now() >= b.to ? 2 : b.status; }

    boolean pendingCancel(Booking b) {
        for (Map<String, Object> c : b.cancels) if (num(c.get("tiRequestStatus")) == 0) return true;
        return false;
    }

    Map<String, Object> bookingJson(Booking b) {
        int st = status(b);
        return map("iUserBookingId", b.id, "iUserId", b.userId, "iParkingSpotId", b.lot.spot.id, "iParkingLotId", b.lot.id, "iVehicleId", b.vehicle.id,
                "tiParkingUnitType", b.unit, "fParkingForTime", b.time, "fParkingRate", b.rate, "fParkingAmount", b.amount, "fConvinienceFee", b.fee,
                "fTotalParkingAmount", b.total, "iParkingFromDatetime", (int) b.from, "iParkingToDatetime", (int) b.to, "tiBookingStatus", st,
                "tiIsActive", st == 1 ? 1 : 0, "iExpiredIn", st == 1 ? (int) (b.to - now()) : 0, "tiIsPendingCancellationRequest", pendingCancel(b) ? 1 : 0,
                "iCreatedAt", (int) b.created, "parkingSpotDetail", spotJson(b.lot.spot, null, null), "parkingLotDetail", lotJson(b.lot, true),
                "vehicleDetail", vehicleJson(b.vehicle), "paymentDetail", b.payments, "cancellationDetail", b.cancels);
    }

    static void checkTime(Spot s, int unit, double time, double already) {
        double total = time + already;
        String verb = already > 0 ? " cannot be extended for over " : " cannot be made for over ";
        if (time <= 0) throw fail("Please select a valid duration");
        if (unit == 1 && total > 23) throw fail("Hourly based booking" + verb + "23 hours");
        if (unit == 2 && total > 27) throw fail("Daily based booking" + verb + "27 days");
        if (unit == 3 && total != 1) throw fail("Monthly booking is for one month only");
        if ((time * (unit == 1 && s.halfHour == 1 ? 2 : 1)) % 1 != 0) throw fail("Please select a valid duration");
    }

    double fee() { return Double.parseDouble(String.valueOf(setting("CONVENIENCE_FEE_PER_TRANSACTION"))); }

    /** Prices the booking for a stay starting at t. */
    void price(Booking b, long t) {
        b.rate = rateAt(b.lot, b.unit, t);
        b.amount = round(b.rate * b.time);
        b.fee = fee();
        b.total = round(b.amount + b.fee);
    }

    Object[] createBooking(Req r, User u) {
        Vehicle v = vehicles.get(r.i("iVehicleId"));
        if (v == null || v.userId != u.id) throw fail("Please select a valid vehicle");
        Lot lot = lots.get(r.i("iParkingLotId"));
        Integer unit = r.i("tiParkingUnitType"), spotId = r.i("iParkingSpotId");
        Double time = r.d("fParkingForTime");
        if (lot == null || spotId == null || lot.spot.id != spotId) throw fail("Parking lot not found");
        if (unit == null || unit < 1 || unit > 3 || time == null) throw fail("Please select a valid duration");
        checkTime(lot.spot, unit, time, 0);
        if (v.typeId != lot.g.type) throw fail("The vehicle type does not match this parking lot");
        if (unit == 1 && lot.spot.closeStart != null && inWindow(lot.spot.closeStart, lot.spot.closeEnd, now())) throw fail("Parking spot is closed at the moment");
        if (lotStatus(lot) != 0 || !offers(lot, unit)) throw fail("Parking Spot not Available");
        Booking b = new Booking();
        b.id = next("booking"); b.userId = u.id; b.lot = lot; b.vehicle = v; b.unit = unit; b.time = time;
        b.created = b.from = now(); b.to = b.from + (long) (time * unitSeconds(unit));
        price(b, b.from);
        bookings.put(b.id, b);
        return ok("Booking created, please complete the payment", bookingJson(b));
    }

    /** Takes the payment of the given total: 1 = saved card (iUserCardId), 2 = PayPal (vBraintreePaymentToken nonce). */
    Map<String, Object> charge(Req r, User u, Booking b, double amount, double fee, double time) {
        Integer type = r.i("tiPaymentType");
        Map<String, Object> card = null;
        String txn;
        if (type != null && type == 1) {
            Integer cardId = r.i("iUserCardId");
            for (Map<String, Object> c : mine(cards, u)) if (cardId != null && num(c.get("iUserCardId")) == cardId) card = c;
            if (card == null) throw fail("Please select a valid card");
            if (expired(num(card.get("iExpiryMonth")), num(card.get("iExpiryYear")))) throw fail("Your card has expired");
            // No card is charged: the saved card only has to belong to the user and not be
            // expired, and the transaction id is random.
            txn = "ch_" + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
        } else if (type != null && type == 2) {
            String nonce = r.s("vBraintreePaymentToken");
            // No PayPal payment is made: any nonce with this prefix passes, and the transaction id
            // is made up here.
            if (nonce == null || !nonce.startsWith("paypal-nonce-")) throw fail("PayPal payment failed, please try again");
            txn = "PAYPAL-" + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ROOT);
        } else throw fail("Please select a payment method");
        return map("iUserBookingPaymentId", next("payment"), "iUserId", u.id, "iUserBookingId", b.id,
                "iUserCardId", card == null ? null : card.get("iUserCardId"), "vTransactionId", txn, "fPayAmount", amount, "fConvinienceFee", fee,
                "fTotalPayAmount", round(amount + fee), "fParkingForTime", time, "tiParkingUnitType", b.unit, "iPaymentDatetime", (int) now(),
                "tiPaymentType", type, "tiPaymentStatus", 1, "tiIsPaidByAdmin", 0, "cardDetail", card);
    }

    Object[] payBooking(Req r, User u) {
        Booking b = myBooking(u, r.i("iUserBookingId"));
        if (b.status != 0) throw fail("This booking is already paid");
        if (now() - b.created >= HOLD && holder(b.lot) != null) throw fail("Your booking has expired, please book again");
        double before = b.total;
        price(b, now());
        if (b.total != before) throw new Fail(202, "The parking amount has changed, please review it and pay again", bookingJson(b));
        Map<String, Object> payment = charge(r, u, b, b.amount, b.fee, b.time);
        b.payments.add(payment);
        b.status = 1; b.from = now(); b.to = b.from + (long) (b.time * unitSeconds(b.unit));
        notify(u, 2, "Booking confirmed", "Your booking #" + b.id + " at " + b.lot.spot.title + " is confirmed.", b);
        return ok("Payment successful, your parking is booked", bookingJson(b));
    }

    Object[] listBookings(Req r, User u) {
        Integer active = r.i("tiIsActive");
        List<Integer> statuses = r.ints("tiBookingStatus");
        String term = r.s("searchTerm") == null ? "" : r.s("searchTerm").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = new ArrayList<>();
        List<Booking> list = new ArrayList<>(bookings.values());
        Collections.reverse(list);
        for (Booking b : list) {
            int st = status(b);
            if (b.userId != u.id || !statuses.isEmpty() && !statuses.contains(st)) continue;
            if (active != null && (active == 1) != (st == 1)) continue;
            if (!term.isEmpty() && !(b.lot.spot.title + " " + b.lot.spot.address + " " + title(b.lot) + " " + b.vehicle.plate)
                    .toLowerCase(Locale.ROOT).contains(term)) continue;
            out.add(bookingJson(b));
        }
        return ok(out.isEmpty() ? "No bookings found" : "Bookings fetched", page(out, r.i("page")));
    }

    /** Test hook: the booking's stay ends now (its times move back), as if its time had passed. */
    void endBooking(int id) {
        Booking b = bookings.get(id);
        long d = b.to - now();
        b.from -= d; b.to -= d;
    }

    Object[] getBooking(Req r, User u) {
        Booking b = myBooking(u, r.id);
        Integer noteId = r.i("iUserNotificationId");
        for (Map<String, Object> n : mine(notes, u)) if (noteId != null && num(n.get("iUserNotificationId")) == noteId) n.put("tiIsRead", 1);
        return ok("Booking fetched", bookingJson(b));
    }

    Object[] cancelUnpaid(Req r, User u) {
        Booking b = myBooking(u, r.id);
        if (b.status != 0) throw fail("Only an unpaid booking can be cancelled here; please send a cancellation request");
        b.status = 3;
        return ok("Booking cancelled", null);
    }

    Object[] sendReceipt(Req r, User u) {
        Booking b = myBooking(u, r.i("iUserBookingId"));
        if (b.payments.isEmpty()) throw fail("A receipt is available only for paid bookings");
        // The receipt is only logged, though the reply says it was sent to the user's email
        // address.
        server.log("EMAIL to " + u.email + ": Receipt for booking #" + b.id + ": " + b.lot.spot.title + " " + title(b.lot) + ", vehicle " + b.vehicle.plate
                + ", " + b.time + " x " + (b.unit == 1 ? "hour" : b.unit == 2 ? "day" : "month") + ", total paid $" + b.total);
        return ok("The receipt has been sent to your email address", bookingJson(b));
    }

    Map<String, Object> quote(Booking b, double time) {
        if (status(b) != 1) throw fail("Only an active booking can be extended");
        if (pendingCancel(b)) throw fail("This booking has a pending cancellation request");
        if (b.unit == 3) throw fail("Monthly booking cannot be extended");
        checkTime(b.lot.spot, b.unit, time, b.time);
        double rate = rateAt(b.lot, b.unit, b.to), amount = round(rate * time), fee = fee();
        return map("iUserBookingId", b.id, "fExtendForTime", time, "fExtendRate", rate, "fExtendAmount", amount, "fConvinienceFee", fee,
                "fTotalExtendAmount", round(amount + fee), "tiExtendUnitType", b.unit, "tiExtendStatus", 0);
    }

    double extendTime(Req r) {
        Double t = r.d("fExtendForTime");
        if (t == null) throw fail("Please select a valid duration");
        return t;
    }

    Object[] quotation(Req r, User u) {
        Booking b = myBooking(u, r.i("iUserBookingId"));
        double time = extendTime(r);
        Map<String, Object> q = quote(b, time);
        b.quote = (Double) q.get("fTotalExtendAmount"); b.quoteTime = time;
        return ok("Extension quotation", q);
    }

    Object[] extend(Req r, User u) {
        Booking b = myBooking(u, r.i("iUserBookingId"));
        double time = extendTime(r);
        Map<String, Object> q = quote(b, time);
        double total = (Double) q.get("fTotalExtendAmount");
        if (b.quote != null && b.quoteTime == time && b.quote != total) { b.quote = total; throw new Fail(202, "The extension amount has changed, please review it and pay again", bookingJson(b)); }
        Map<String, Object> payment = charge(r, u, b, (Double) q.get("fExtendAmount"), (Double) q.get("fConvinienceFee"), time);
        int extendId = next("extend");
        q.put("iUserBookingExtendId", extendId);
        q.put("tiExtendStatus", 1);
        payment.put("iUserBookingExtendId", extendId);
        payment.put("extendDetail", q);
        b.payments.add(payment);
        b.time += time; b.to += (long) (time * unitSeconds(b.unit)); b.amount = round(b.amount + (Double) q.get("fExtendAmount")); b.total = round(b.total + total);
        b.quote = null;
        notify(u, 2, "Booking extended", "Your booking #" + b.id + " is extended by " + time + (b.unit == 1 ? " hour(s)." : " day(s)."), b);
        return ok("Booking extended successfully", bookingJson(b));
    }

    Object[] requestCancellation(Req r, User u) {
        Booking b = myBooking(u, r.i("iUserBookingId"));
        String desc = r.need("vCancellationRequestDesc", "Please enter the reason for cancellation");
        if (status(b) != 1 || b.unit == 1) throw fail("Only an active daily or monthly booking can be cancelled");
        if (pendingCancel(b)) throw fail("A cancellation request is already pending for this booking");
        Map<String, Object> c = map("iCancellationRequestId", next("cancel"), "iUserBookingId", b.id, "iUserId", u.id,
                "iCancellationReasonId", r.i("iCancellationReasonId"), "vCancellationRequestDesc", desc, "tiRequestStatus", 0, "iCreatedAt", (int) now());
        b.cancels.add(c);
        notify(u, 3, "Cancellation requested", "We received your cancellation request for booking #" + b.id + ".", b);
        // This is only logged; support receives nothing.
        server.log("EMAIL to " + SUPPORT + ": Cancellation request for booking #" + b.id + " from " + u.email + ": " + desc);
        return ok("Your cancellation request has been submitted", c);
    }


    static List<Map<String, Object>> mine(List<Map<String, Object>> all, User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : all) if (num(m.get("iUserId")) == u.id) out.add(m);
        return out;
    }

    static boolean expired(int month, int year) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return year < c.get(Calendar.YEAR) || year == c.get(Calendar.YEAR) && month < c.get(Calendar.MONTH) + 1;
    }

    Map<String, Object> myCard(User u, Integer id) {
        for (Map<String, Object> c : mine(cards, u)) if (id != null && num(c.get("iUserCardId")) == id) return c;
        throw fail("Card not found");
    }

    Object[] addCard(Req r, User u) {
        String token = r.need("vCardToken", "Invalid card");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("tok_(.+)_(\\d{4})_(\\d{1,2})_(\\d{4})").matcher(token);
        if (!m.matches() || Integer.parseInt(m.group(3)) < 1 || Integer.parseInt(m.group(3)) > 12) throw fail("Invalid card");
        String brand = m.group(1), last4 = m.group(2);
        int month = Integer.parseInt(m.group(3)), year = Integer.parseInt(m.group(4));
        if (expired(month, year)) throw fail("Your card has expired");
        List<Map<String, Object>> own = mine(cards, u);
        for (Map<String, Object> c : own) if (token.equals(c.get("vCardToken"))) throw fail("This card is already added");
        Map<String, Object> card = map("iUserCardId", next("card"), "iUserId", u.id, "vCardToken", token, "vCardHolderName", u.name, "vCardBrand", brand,
                "vCardNo", last4, "iExpiryMonth", month, "iExpiryYear", year, "tiIsDefault", own.isEmpty() ? 1 : 0);
        cards.add(card);
        return ok("Card added successfully", card);
    }

    Object[] setDefaultCard(Req r, User u) {
        Map<String, Object> card = myCard(u, r.i("iUserCardId"));
        for (Map<String, Object> c : mine(cards, u)) c.put("tiIsDefault", c == card ? 1 : 0);
        return ok("Default card updated", card);
    }

    Object[] deleteCard(Req r, User u) {
        Map<String, Object> card = myCard(u, r.id);
        if (num(card.get("tiIsDefault")) == 1) throw fail("You can not delete primary card");
        cards.remove(card);
        return ok("Card deleted successfully", null);
    }


    /** Types as NotificationsActivity reads them: 1 account, 2 booking, 3 cancellation (both open the booking), 4 help. */
    void notify(User u, int type, String title, String desc, Booking b) {
        notes.add(map("iUserNotificationId", next("note"), "iUserId", u.id, "iEntryId", b == null ? null : b.id, "iUserBookingId", b == null ? null : b.id, "vNotificationTitle", title, "vNotificationDesc", desc, "tiNotificationReceiver", 1,
                "tiNotificationType", type, "tiIsRead", 0, "iCreatedAt", (int) now()));
    }

    int unread(User u) {
        int n = 0;
        for (Map<String, Object> m : mine(notes, u)) if (num(m.get("tiIsRead")) == 0) n++;
        return n;
    }

    Object[] listNotifications(Req r, User u) {
        List<Map<String, Object>> own = mine(notes, u);
        Collections.reverse(own);
        return ok(own.isEmpty() ? "No notifications found" : "Notifications fetched", page(own, r.i("page")));
    }

    Object[] touchNotifications(Req r, User u, boolean delete) {
        List<Integer> ids = r.ints("iUserNotificationIds");
        if (!delete && ids.isEmpty()) throw fail("Please select a notification");
        for (Map<String, Object> n : mine(notes, u))
            if (ids.isEmpty() || ids.contains(num(n.get("iUserNotificationId")))) { if (delete) notes.remove(n); else n.put("tiIsRead", 1); }
        return ok(delete ? (ids.isEmpty() ? "All notifications cleared" : "Notification deleted") : "Notification marked as read", null);
    }

    Object[] helpDropdown(User u) {
        List<Map<String, Object>> lotList = new ArrayList<>();
        for (Booking b : bookings.values())
            if (b.userId == u.id && !b.payments.isEmpty()) { Map<String, Object> m = lotJson(b.lot, false); m.put("iUserBookingId", b.id); lotList.add(m); }
        return ok("Help dropdown data", map("helpSubject", seed.helpSubjects, "parkingLot", lotList));
    }

    Object[] createHelpRequest(Req r, User u) {
        Integer subjectId = r.i("iHelpSubjectId");
        Map<String, Object> subject = null;
        for (Map<String, Object> s : seed.helpSubjects) if (subjectId != null && num(s.get("iHelpSubjectId")) == subjectId) subject = s;
        if (subject == null) throw fail("Please select Help Reason");
        String message = r.need("vMessage", "Please enter your message");
        Booking b = r.i("iUserBookingId") == null ? null : myBooking(u, r.i("iUserBookingId"));
        Lot lot = r.i("iParkingLotId") == null ? (b == null ? null : b.lot) : lots.get(r.i("iParkingLotId"));
        if (r.i("iParkingLotId") != null && lot == null) throw fail("Parking lot not found");
        Map<String, Object> h = map("iUserHelpRequestId", next("help"), "iUserBookingId", b == null ? null : b.id, "iParkingLotId", lot == null ? null : lot.id,
                "iHelpSubjectId", subjectId, "vHelpSubject", subject.get("vHelpSubject"), "iUserId", u.id, "vMessage", message, "tiRequestStatus", 0,
                "iCreatedAt", (int) now(), "parkingLotDetail", lot == null ? null : lotJson(lot, false));
        // This is only logged; the team named in the reply receives nothing.
        server.log("EMAIL to " + SUPPORT + ": Help request #" + h.get("iUserHelpRequestId") + " (" + subject.get("vHelpSubject") + ") from " + u.email
                + (lot == null ? "" : " about " + title(lot)) + ": " + message);
        notify(u, 4, "Help request received", "We received your request about \"" + subject.get("vHelpSubject") + "\" and will contact you soon.", null);
        return ok("Your request has been submitted, our team will contact you soon", h);
    }
}
