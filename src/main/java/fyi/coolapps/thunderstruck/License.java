/*
 * Decides whether a license key grants the Pro tier by asking Polar's customer-portal license-key
 * endpoints, and caches the answer in license.properties in a home folder. load restores a cached
 * verdict without any network call. check activates the key, or validates the stored activation,
 * turns the JSON answer into a Tier through verdict, and falls back to unknown when Polar gives no
 * usable answer. Each outcome of check and deactivate passes through set or unknown, which update
 * the volatile tier and why fields and persist them through save. The mutating methods are
 * synchronized, while the getters read the volatile fields without the lock.
 */
package fyi.coolapps.thunderstruck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class License {

    /**
     * id is the value written to the tier property of license.properties and read back by tierOf;
     * label is the name placed into the checked reasons.
     */
    enum Tier {
        FREE("free", "Free"),
        PRO("pro", "Pro"),
        PRO_LIFETIME("pro_lifetime", "Pro Lifetime");

        final String id;
        final String label;

        Tier(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Default root for the activate, validate and deactivate calls; the constructor replaces it
     * with the thunderstruck.polarBase system property when that is set.
     */
    static final String BASE =
            "https://api.polar.sh/v1/customer-portal/license-keys";
    /**
     * Shown to the user in the not-a-key reason as the shape a key must have.
     */
    static final String KEY_EXAMPLE = "TSPRO-XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";

    /**
     * How long a Pro verdict outlives its last granted answer, both in load and in unknown when
     * Polar cannot answer.
     */
    static final long GRACE = TimeUnit.DAYS.toMillis(7);
    static final long EVERY = TimeUnit.HOURS.toMillis(12);

    /**
     * Matched against the normalized key, so a key typed with lower-case hex still passes.
     */
    private static final Pattern KEY = Pattern.compile(
            "TSPRO-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");

    /**
     * Empty means configured() is false, and check then stays Free without calling Polar.
     */
    String orgId;
    /**
     * Benefit ids that pick the tier in verdict; when both are empty, any key of the organization
     * counts as PRO.
     */
    String proBenefit;
    String lifetimeBenefit;
    String base = BASE;
    /**
     * Replaceable transport; the constructor points it at the static post, carrying the version
     * string.
     */
    Http http;

    /**
     * Lookup for translated reasons keyed license.why.<name>; a null answer makes t use its
     * English default.
     */
    private volatile Words words = key -> null;

    interface Words {
        String text(String key);
    }

    private final File state;
    private final Logger log;

    /**
     * activation is Polar's activation id for this server, lastValid the epoch millis of the last
     * granted answer, and expires the key's expiry in epoch millis, where 0 means none.
     */
    private volatile Tier tier = Tier.FREE;
    private volatile String key = "";
    private volatile String activation = "";
    private volatile String why = "No key: Free.";
    private volatile long lastValid;
    private volatile long expires;
    /**
     * Set on every check call, including those that end locally, so it records the attempt rather
     * than a success.
     */
    private volatile long lastCheck;

    /**
     * The bundled /license.properties supplies defaults, and a system property of the matching
     * thunderstruck.* name overrides each one; a missing or unreadable resource leaves them empty,
     * so configured() is false.
     */
    License(File home, Logger log, String version) {
        this.state = new File(home, "license.properties");
        this.log = log;
        Properties p = new Properties();
        try (InputStream in = License.class.getResourceAsStream("/license.properties")) {
            if (in != null) p.load(in);
        } catch (IOException ignored) {
        }
        this.orgId = System.getProperty("thunderstruck.polarOrg",
                p.getProperty("polar.organization-id", "")).trim();
        this.proBenefit = System.getProperty("thunderstruck.polarProBenefit",
                p.getProperty("polar.pro-benefit-id", "")).trim();
        this.lifetimeBenefit = System.getProperty("thunderstruck.polarLifetimeBenefit",
                p.getProperty("polar.lifetime-benefit-id", "")).trim();
        this.base = System.getProperty("thunderstruck.polarBase", BASE);
        this.http = (url, json, timeout) -> post(url, json, timeout, version);
    }

    /**
     * Passing null goes back to English only.
     */
    void words(Words w) {
        this.words = (w == null) ? (key -> null) : w;
    }

    /**
     * Falls back to english when no translation exists, then replaces each {name} with its value
     * from pairs given as name, value, name, value; an odd trailing entry is ignored. Example:
     * t("status", "The key is {status}.", "status", "disabled") gives "The key is disabled.".
     */
    private String t(String key, String english, String... pairs) {
        String s = words.text("license.why." + key);
        if (s == null) s = english;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            s = s.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return s;
    }

    boolean pro() {
        return tier != Tier.FREE;
    }

    Tier tier() {
        return tier;
    }

    String why() {
        return why;
    }

    long lastCheck() {
        return lastCheck;
    }

    boolean configured() {
        return !orgId.isEmpty();
    }

    /**
     * Null becomes empty; Locale.ROOT keeps the upper-casing independent of the default locale.
     */
    static String normalize(String k) {
        return k == null ? "" : k.trim().toUpperCase(Locale.ROOT);
    }

    static boolean wellFormed(String k) {
        return KEY.matcher(normalize(k)).matches();
    }

    /**
     * Keys shorter than 12 characters come back whole; longer ones keep the first 7 and last 4.
     * The 42-character KEY_EXAMPLE shows as TSPRO-X...XXXX.
     */
    static String mask(String k) {
        String n = normalize(k);
        return n.length() < 12
                ? n
                : n.substring(0, 7) + "..." + n.substring(n.length() - 4);
    }

    /**
     * The cached tier counts only when license.properties belongs to the same normalized key, the
     * last granted answer is younger than GRACE, and the key has not expired. Otherwise the tier
     * stays Free. Example: lastValid 8 days ago against a 7-day GRACE gives Not checked.
     */
    synchronized void load(String configKey) {
        key = normalize(configKey);
        tier = Tier.FREE;
        Properties p = stored();
        // A cache for another key supplies nothing, so the activation is cleared and the next
        // check activates afresh.
        if (key.isEmpty() || !key.equals(normalize(p.getProperty("key", "")))) {
            activation = "";
            lastValid = 0;
            expires = 0;
            why = key.isEmpty() ? t("no-key", "No key: Free.") : t("not-checked", "Not checked with Polar yet.");
            return;
        }
        activation = p.getProperty("activation", "");
        lastValid = parseLong(p.getProperty("last-valid"));
        expires = parseLong(p.getProperty("expires"));
        Tier t = tierOf(p.getProperty("tier", "free"));
        long now = System.currentTimeMillis();
        if (t != Tier.FREE && now - lastValid < GRACE
                && (expires == 0 || expires > now)) {
            tier = t;
            why = t("last-checked", "Last checked with Polar on {when}.",
                    "when", Instant.ofEpochMilli(lastValid).toString());
        } else {
            why = t("not-checked", "Not checked with Polar yet.");
        }
    }

    /**
     * Returns the reason text and updates tier. When the key changed, it first releases the old
     * activation and adopts any stored activation of the new key. An empty, malformed or
     * unconfigured key ends Free without any network call.
     */
    synchronized String check(String configKey, String label, int timeoutSeconds) {
        String k = normalize(configKey);
        if (!k.equals(key)) {
            // release reads the old key and activation, so it must run before key is replaced.
            release(timeoutSeconds);
            key = k;
            activation = "";
            lastValid = 0;
            expires = 0;
            adopt();
        }
        lastCheck = System.currentTimeMillis();
        if (k.isEmpty()) {
            return set(Tier.FREE, t("no-key", "No key: Free."));
        }
        if (!wellFormed(k)) {
            return set(Tier.FREE, t("not-a-key",
                    "The key in config.yml is not a Thunderstruck Pro key: they look like {example}.",
                    "example", KEY_EXAMPLE));
        }
        if (!configured()) {
            return set(Tier.FREE, t("not-on-sale",
                    "This build of Thunderstruck cannot check keys yet: Pro is not on sale. Free until it is."));
        }
        // A second round only happens when Polar no longer knows the stored activation.
        for (int round = 0; round < 2; round++) {
            // Decides both the endpoint and the body: a new activation sends the label, a
            // validation sends activation_id.
            boolean activating = activation.isEmpty();
            // q escapes each value, so a quote or backslash in the label cannot break the JSON.
            String body = "{\"key\":" + q(k)
                    + ",\"organization_id\":" + q(orgId)
                    + (activating ? ",\"label\":" + q(label)
                        : ",\"activation_id\":" + q(activation))
                    + "}";
            Answer a;
            try {
                a = http.post(base + (activating ? "/activate" : "/validate"),
                        body, timeoutSeconds);
            } catch (IOException e) {
                return unknown(t("unreachable", "Polar could not be reached ({error})",
                        "error", String.valueOf(e.getMessage())));
            }
            Map<String, Object> o = object(a.body);
            // Server errors, rate limiting, redirects (post does not follow them) and non-object
            // bodies say nothing about the key. They go through unknown, which can keep a recent
            // Pro within GRACE instead of dropping to Free.
            if (a.status >= 500 || a.status == 429 || a.status / 100 == 3 || o == null) {
                return unknown(t("no-answer", "Polar did not answer (HTTP {status})",
                        "status", String.valueOf(a.status)));
            }
            if (a.status / 100 != 2) {
                String detail = detail(o);
                // On validate, a 404 whose detail mentions the activation means Polar lost the
                // stored id, so it is cleared and the next round activates anew.
                if (!activating && a.status == 404
                        && detail.toLowerCase(Locale.ROOT).contains("activation")
                        && !atLimit(detail)) {
                    activation = "";
                    continue;
                }
                if (atLimit(detail)) {
                    return set(Tier.FREE, t("elsewhere",
                            "This key is already active on another server. Run /thunderstruck license deactivate there first."));
                }
                return set(Tier.FREE, detail.isEmpty()
                        ? t("refused", "Polar refused the key.")
                        : t("refused-detail", "Polar refused the key: {detail}.",
                                "detail", detail));
            }
            // validate answers with the license key object itself, while activate puts the
            // activation id at the top and the key object under license_key.
            Map<String, Object> lk = o;
            if (activating) {
                Object id = o.get("id");
                if (!(id instanceof String) || ((String) id).isEmpty()) {
                    return unknown(t("no-activation", "Polar's answer had no activation"));
                }
                activation = (String) id;
                lk = o.get("license_key") instanceof Map ? cast(o.get("license_key")) : null;
            }
            return verdict(lk);
        }
        // Reached only when both rounds took the lost-activation branch.
        return unknown(t("lost-twice", "Polar lost this server's activation twice"));
    }

    /**
     * Returns null when release succeeded or had nothing to do, else a reason text. key is cleared
     * before set, so save writes nothing before forget deletes the file.
     */
    synchronized String deactivate(int timeoutSeconds) {
        String result = release(timeoutSeconds);
        key = "";
        set(Tier.FREE, t("no-key", "No key: Free."));
        forget();
        return result;
    }

    /**
     * When license.properties belongs to the new key, its activation and dates are reused, so
     * returning to a previously activated key validates instead of taking another activation.
     */
    private void adopt() {
        if (key.isEmpty()) return;
        Properties p = stored();
        if (!key.equals(normalize(p.getProperty("key", "")))) return;
        activation = p.getProperty("activation", "");
        lastValid = parseLong(p.getProperty("last-valid"));
        expires = parseLong(p.getProperty("expires"));
    }

    /**
     * A missing file gives empty properties; a read error or malformed escape is logged and
     * whatever was read before it is returned.
     */
    private Properties stored() {
        Properties p = new Properties();
        if (state.exists()) {
            try (InputStream in = new FileInputStream(state)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                log.warning("license.properties: " + e.getMessage());
            }
        }
        return p;
    }

    private void forget() {
        if (state.exists() && !state.delete()) {
            log.warning("Could not delete license.properties; its activation is gone, "
                    + "and the next check takes a new one.");
        }
    }

    /**
     * Returns null on success, when Polar no longer knows the activation (404), or when there is
     * nothing to release; otherwise it returns a reason text. activation is cleared on every path.
     */
    private String release(int timeoutSeconds) {
        if (key.isEmpty() || activation.isEmpty() || !configured()) {
            activation = "";
            return null;
        }
        String body = "{\"key\":" + q(key)
                + ",\"organization_id\":" + q(orgId)
                + ",\"activation_id\":" + q(activation) + "}";
        try {
            Answer a = http.post(base + "/deactivate", body, timeoutSeconds);
            activation = "";
            return (a.status / 100 == 2 || a.status == 404) ? null : t("deactivate-http", "Polar answered HTTP {status}",
                    "status", String.valueOf(a.status));
        } catch (IOException e) {
            activation = "";
            return t("deactivate-unreachable", "Polar could not be reached ({error}); "
                    + "the seat frees itself when the key is used elsewhere and you deactivate it from your Polar account",
                    "error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * The organization must match, the benefit id picks the tier, the status must be granted, and
     * a non-lifetime expiry must lie ahead. Only this success path updates lastValid and expires.
     */
    private String verdict(Map<String, Object> lk) {
        if (lk == null || !(lk.get("status") instanceof String)) {
            return unknown(t("unreadable", "Polar's answer could not be read"));
        }
        Object org = lk.get("organization_id");
        // An absent organization_id is accepted; only a different string is refused.
        if (org instanceof String && !org.equals(orgId)) {
            return set(Tier.FREE, t("other-product", "That key is not for Thunderstruck Pro."));
        }
        String benefit = lk.get("benefit_id") instanceof String ? (String) lk.get("benefit_id") : "";
        Tier t;
        if (!lifetimeBenefit.isEmpty() && benefit.equals(lifetimeBenefit)) {
            t = Tier.PRO_LIFETIME;
        } else if (!proBenefit.isEmpty() && benefit.equals(proBenefit)) {
            t = Tier.PRO;
        } else if (proBenefit.isEmpty() && lifetimeBenefit.isEmpty()) {
            t = Tier.PRO;
        } else {
            return set(Tier.FREE, t("other-product", "That key is not for Thunderstruck Pro."));
        }
        String status = ((String) lk.get("status")).toLowerCase(Locale.ROOT);
        if (!status.equals("granted")) {
            return set(Tier.FREE, status.equals("revoked")
                    ? t("revoked", "The key was revoked (a subscription that ended, or a refund).")
                    : t("status", "The key is {status}.", "status", status));
        }
        // Lifetime keys ignore expires_at; an absent or unparsable expires_at gives 0, meaning no
        // expiry.
        long exp = t == Tier.PRO_LIFETIME ? 0 : instant(lk.get("expires_at"));
        long now = System.currentTimeMillis();
        if (exp != 0 && exp <= now) {
            return set(Tier.FREE, t("expired", "The key expired on {when}.",
                    "when", Instant.ofEpochMilli(exp).toString()));
        }
        expires = exp;
        lastValid = now;
        return set(t, exp != 0
                ? t("checked-until", "Checked with Polar: {tier}, until {when}.",
                        "tier", t.label, "when", Instant.ofEpochMilli(exp).toString())
                : t("checked", "Checked with Polar: {tier}.", "tier", t.label));
    }

    /**
     * A Pro tier still within GRACE of lastValid and not expired is kept, and the reason names the
     * end of the grace period; for example, lastValid 3 days ago leaves 4 more days. Otherwise the
     * key drops to Free.
     */
    private String unknown(String what) {
        long now = System.currentTimeMillis();
        if (tier != Tier.FREE && now - lastValid < GRACE
                && (expires == 0 || expires > now)) {
            why = t("holds", "{what}; Pro holds until {until}, or until Polar answers.",
                    "what", what,
                    "until", Instant.ofEpochMilli(lastValid + GRACE).toString());
            save();
            return why;
        }
        return set(Tier.FREE, t("free-until", "{what}. Free until Polar answers.", "what", what));
    }

    private String set(Tier t, String reason) {
        tier = t;
        why = reason;
        save();
        return reason;
    }

    /**
     * Writes nothing without a key, so deactivate and an empty config leave no file behind.
     */
    private void save() {
        if (key.isEmpty()) return;
        if (activation.isEmpty()) {
            // Keep another key's stored activation rather than overwrite it with nothing.
            Properties kept = stored();
            String other = normalize(kept.getProperty("key", ""));
            if (!other.isEmpty() && !other.equals(key)
                    && !kept.getProperty("activation", "").isEmpty()) {
                return;
            }
        }
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("activation", activation);
        p.setProperty("tier", tier.id);
        p.setProperty("last-valid", String.valueOf(lastValid));
        p.setProperty("expires", String.valueOf(expires));
        File dir = state.getParentFile();
        // When the folder cannot be created, the save is skipped without a warning.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        try (OutputStream out = new FileOutputStream(state)) {
            p.store(out, "Thunderstruck Pro: what Polar last said about the key in config.yml, "
                    + "with this server's activation. It is kept outside plugins/Thunderstruck/ "
                    + "so that a reset keeps the license; /thunderstruck license deactivate removes it.");
        } catch (IOException e) {
            log.warning("Could not save license.properties: " + e.getMessage());
        }
    }

    /**
     * Case-insensitive text match on Polar's detail for activation-limit messages.
     */
    static boolean atLimit(String detail) {
        String d = detail.toLowerCase(Locale.ROOT);
        return d.contains("limit") || d.contains("only allows");
    }

    /**
     * An unknown or corrupted id falls back to FREE.
     */
    private static Tier tierOf(String id) {
        for (Tier t : Tier.values()) {
            if (t.id.equals(id)) return t;
        }
        return Tier.FREE;
    }

    /**
     * Null or non-numeric text gives 0, which load treats as never validated or no expiry.
     */
    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Tries an instant ending in Z, then a timestamp with an offset, then a zone-less
     * yyyy-MM-ddTHH:mm:ss read as UTC by appending Z; nothing parsable gives 0.
     */
    private static long instant(Object iso) {
        if (!(iso instanceof String) || ((String) iso).trim().isEmpty()) return 0;
        String s = ((String) iso).trim();
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Instant.parse(s + "Z").toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        try {
            Object o = Json.parse(body == null ? "" : body);
            return (o instanceof Map) ? (Map<String, Object>) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private String detail(Map<String, Object> o) {
        Object d = o.get("detail");
        String text = d instanceof String ? (String) d : "";
        if (d instanceof List && !((List<Object>) d).isEmpty()
                && ((List<Object>) d).get(0) instanceof Map) {
            Object m = ((Map<String, Object>) ((List<Object>) d).get(0)).get("msg");
            text = m instanceof String ? (String) m : "";
        }
        text = text.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (!key.isEmpty()) text = text.replace(key, mask(key));
        return text.length() > 160 ? text.substring(0, 160) + "..." : text;
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * For status 400 and above the body comes from the error stream, so Polar's detail can be
     * read. Reading stops once 256 KiB are buffered, with at most one 4 KiB chunk past that.
     * Connection failures and timeouts surface as IOException, which check reports as unreachable.
     */
    private static Answer post(String url, String json, int timeoutSeconds, String version)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutSeconds * 1000);
        c.setReadTimeout(timeoutSeconds * 1000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent",
                "Thunderstruck/" + version + " (Minecraft plugin; +https://plugins.example/thunderstruck)");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream r = in) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = r.read(buf)) > 0 && all.size() < 256 * 1024) {
                    all.write(buf, 0, n);
                }
            }
        }
        c.disconnect();
        return new Answer(status, new String(all.toByteArray(), StandardCharsets.UTF_8));
    }

    interface Http {
        Answer post(String url, String json, int timeoutSeconds) throws IOException;
    }

    static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
